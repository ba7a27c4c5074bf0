// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.FetchConfiguration): the settings of a Fetch namespace.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

public class FetchConfiguration {

    final Context appContext;
    final String namespace;
    final int concurrentLimit;
    final PrioritySort prioritySort;
    final HttpUrlConnectionDownloader httpDownloader;
    final boolean autoStart;
    final boolean logging;
    final long progressReportingInterval;
    /** Recorded only: this stand-in does not watch the device's connection. */
    final boolean retryOnNetworkGain;

    private FetchConfiguration(Builder builder) {
        appContext = builder.appContext;
        namespace = builder.namespace;
        concurrentLimit = builder.concurrentLimit;
        prioritySort = builder.prioritySort;
        httpDownloader = builder.httpDownloader;
        autoStart = builder.autoStart;
        logging = builder.logging;
        progressReportingInterval = builder.progressReportingInterval;
        retryOnNetworkGain = builder.retryOnNetworkGain;
    }

    public static class Builder {

        private final Context appContext;
        /**
         * When setNamespace is never called, this stub's namespace is "default", unlike Fetch,
         * whose default instance namespace is "LibGlobalFetchLib".
         */
        private String namespace = "default";
        private int concurrentLimit = 1;
        private PrioritySort prioritySort = PrioritySort.ASC;
        /**
         * This stub's default downloader is PARALLEL, so large files are split into ranges fetched
         * at the same time. Fetch's default HttpUrlConnectionDownloader is built with
         * FileDownloaderType.SEQUENTIAL and fetches on one connection.
         */
        private HttpUrlConnectionDownloader httpDownloader =
                new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL);
        private boolean autoStart = true;
        private boolean logging;
        private long progressReportingInterval = 2000;
        private boolean retryOnNetworkGain;

        public Builder(Context context) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** How many downloads run at the same time; 0 keeps every download waiting. */
        public Builder setDownloadConcurrentLimit(int limit) {
            if (limit < 0)
                throw new IllegalArgumentException("Concurrent limit cannot be less than 0");
            concurrentLimit = limit;
            return this;
        }

        public Builder setPrioritySort(PrioritySort prioritySort) {
            this.prioritySort = prioritySort;
            return this;
        }

        /**
         * This stub accepts only HttpUrlConnectionDownloader and throws for any other Downloader,
         * unlike Fetch, which takes any Downloader implementation.
         */
        public Builder setHttpDownloader(Downloader downloader) {
            if (!(downloader instanceof HttpUrlConnectionDownloader))
                throw new IllegalArgumentException("Only HttpUrlConnectionDownloader is supported");
            httpDownloader = (HttpUrlConnectionDownloader) downloader;
            return this;
        }

        /** Instances with the same namespace share their downloads. */
        public Builder setNamespace(String namespace) {
            if (namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("Namespace cannot be empty");
            this.namespace = namespace;
            return this;
        }

        /** When true, a new instance starts the downloads left queued by an earlier one. */
        public Builder enableAutoStart(boolean enabled) {
            autoStart = enabled;
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            logging = enabled;
            return this;
        }

        /** How often onProgress is called for a running download, in milliseconds. */
        public Builder setProgressReportingInterval(long intervalMillis) {
            if (intervalMillis < 0)
                throw new IllegalArgumentException("Progress reporting interval cannot be less than 0");
            progressReportingInterval = intervalMillis;
            return this;
        }

        public Builder enableRetryOnNetworkGain(boolean enabled) {
            retryOnNetworkGain = enabled;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
