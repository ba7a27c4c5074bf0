package com.dorteza.animex.android.downloadmanager.listeners;

/**
 * Lifecycle callbacks for a single download, each keyed by the item's id.
 */
public interface DownloadStatusListener {

    void onStart(int itemId);

    void onCancel(int itemId);

    void onComplete(int itemId);

    void onPause2(int itemId);
}
