// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.Download): a snapshot of one managed download.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

/**
 * Lacks many of the library's getters, such as getUrl, getPriority and getHeaders.
 */
public interface Download {

    int getId();

    String getFile();

    int getGroup();

    long getDownloaded();

    /** -1 while the size is unknown. */
    long getTotal();

    Status getStatus();

    Error getError();

    NetworkType getNetworkType();

    /** 0..100, or -1 while the size is unknown. */
    int getProgress();

    /** When the download was enqueued, in milliseconds since the epoch. */
    long getCreated();

    String getTag();

    EnqueueAction getEnqueueAction();

    long getIdentifier();

    boolean getDownloadOnEnqueue();

    Extras getExtras();

    long getDownloadedBytesPerSecond();

    int getAutoRetryMaxAttempts();
}
