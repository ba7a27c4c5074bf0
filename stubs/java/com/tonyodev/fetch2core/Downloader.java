// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2core.Downloader): the kind of HTTP client Fetch uses.
package com.tonyodev.fetch2core;

public interface Downloader {

    /** PARALLEL splits a download into byte ranges fetched at the same time when the server allows ranges. */
    enum FileDownloaderType {
        /**
         * Fetch's enum also has SEQUENTIAL.
         */
        PARALLEL
    }
}
