/*
 * Handles the foreground notification's exit action by stopping DownloadManagerService, whatever
 * the intent's action.
 */
package com.dorteza.animex.android.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManagerService.stopDownloadService(context);
    }
}
