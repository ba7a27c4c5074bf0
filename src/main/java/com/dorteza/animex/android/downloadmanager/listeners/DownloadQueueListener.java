/*
 * Callback fired when a whole download group finishes, receiving that group's helper.
 */
package com.dorteza.animex.android.downloadmanager.listeners;

import com.dorteza.animex.android.downloadmanager.group.DownloadGroupHelper;

public interface DownloadQueueListener {

    void onGroupFinished(DownloadGroupHelper item);
}
