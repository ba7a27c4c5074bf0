package com.dorteza.animex.android.downloadmanager.listeners;

/**
 * Row actions on a single download, each keyed by the download's id.
 */
public interface DownloadStatusListener {

    void onDeleteDownload(int downloadId);

    void onResumeDownload(int downloadId);

    void onRetryDownload(int downloadId);

    void onPauseDownload(int downloadId);
}
