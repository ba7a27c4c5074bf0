/*
 * Links the external-server loader to the servers dialog held by a LinksCallback. Each added
 * server refreshes the dialog's list while it is open. When loading ends, the dialog either closes
 * with a no-servers toast or hides its progress bar and shows the final list.
 */
package com.dorteza.animex.android.episodes.list.servers;

import android.app.Activity;

import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

class DialogExternalServersLoader extends ExternalServersLoader {
    final LinksCallback callback;

    DialogExternalServersLoader(LinksCallback callback, Activity context, Episode episode) {
        super(context, episode);
        this.callback = callback;
    }

    /**
     * This runs once the shared pending count reaches zero. An empty source list here means
     * neither the direct files nor any external link produced a server.
     */
    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();

        if (callback.episode.getSources().size() < 1) {
            if (callback.dialog.isShowing()) {
                callback.dialog.dismiss();
            }
            ToastUtils.normal(callback.dialog.activity, callback.dialog.activity.getString(R.string.no_servers_available)).show();
            return;
        }

        if (callback.dialog.isShowing()) {
            callback.dialog.hideProgress();
            callback.dialog.showServers(callback.episode.getSources());
        }
    }

    @Override
    protected void onServerAdded(VideoSourceGroup group) {
        if (callback.dialog.isShowing()) {
            callback.dialog.showServers(callback.episode.getSources());
        }
    }
}
