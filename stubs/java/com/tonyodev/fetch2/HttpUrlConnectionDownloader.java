// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.HttpUrlConnectionDownloader): opens the HTTP connections
// for downloads with java.net.HttpURLConnection.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fetch's class implements the Downloader request and response methods; this stub offers only
 * open, which returns the connected HttpURLConnection itself.
 */
public class HttpUrlConnectionDownloader implements Downloader {

    private static final int TIMEOUT_MILLIS = 20000;

    final FileDownloaderType fileDownloaderType;

    public HttpUrlConnectionDownloader(FileDownloaderType fileDownloaderType) {
        this.fileDownloaderType = fileDownloaderType;
    }

    /**
     * Sends a GET with the request headers. A rangeStart above 0 or a rangeEnd of 0 or more asks
     * for "bytes=rangeStart-rangeEnd" (an open end when rangeEnd is negative).
     */
    HttpURLConnection open(String url, Map<String, String> headers, long rangeStart, long rangeEnd) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept-Encoding", "identity");
        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        if (rangeStart > 0 || rangeEnd >= 0)
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd >= 0 ? rangeEnd : ""));
        connection.connect();
        return connection;
    }
}
