/*
 * Handles the play response for the servers dialog. On a message it closes the dialog and shows a
 * toast. On success it parses the direct files into the episode, shows them, then hands any
 * external links to a DialogExternalServersLoader, which finishes the dialog later. With no
 * external links the dialog is finished here. Parse errors close the dialog with a failure toast.
 */
package com.dorteza.animex.android.episodes.list.servers;

import app.net.json.JsonRequest;

import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LinksCallback extends JsonRequest.JsonCallback {
    final ServersDialog dialog;
    final Episode episode;

    LinksCallback(ServersDialog dialog, Episode episode) {
        this.dialog = dialog;
        this.episode = episode;
    }

    @Override
    public void onMessage(String message) {

        // A null message falls back to generic error text. The toast needs the activity, so it is
        // skipped when that is null.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (dialog.activity != null) {
            ToastUtils.normal(dialog.activity, message == null ? dialog.activity.getString(R.string.error_happened) : message).show();
        }

    }

    @Override
    public void onSuccess(JSONObject result) {

        // A result that arrives after the dialog has closed is ignored, so nothing is parsed into
        // the episode.
        if (!dialog.isShowing())
            return;

        try {
            JSONObject data = result.getJSONObject("data");

            // Both arrays are required, and a missing one jumps to the catch.
            JSONArray files = data.getJSONArray("video_files");
            JSONArray wLinks = data.getJSONArray("wlinks");

            // When both lists are empty, the dialog closes with a url-does-not-work toast.
            if (files.length() < 1 && wLinks.length() < 1) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.normal(dialog.activity, dialog.activity.getString(R.string.url_does_not_work)).show();
                return;
            }


            new JsonServerParser().parse(files, episode);


            // Direct servers appear at once, before external links resolve. The progress bar stays
            // visible until loading ends.
            dialog.showServers(episode.getSources());

            if (wLinks.length() > 0) {

                ExternalServersLoader externalServersLoader = new DialogExternalServersLoader(LinksCallback.this, dialog.activity, episode);
                externalServersLoader.setPendingArray(wLinks);
                // The count equals the array length, so onLoadComplete runs once every external
                // entry has resolved.
                externalServersLoader.setPendingCount(wLinks.length());
                externalServersLoader.start();
            } else {

                // This ending mirrors DialogExternalServersLoader.onLoadComplete and covers the
                // case with no external links.
                if (episode.getSources().size() < 1) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtils.normal(dialog.activity, dialog.activity.getString(R.string.no_servers_available)).show();
                    return;
                }

                if (dialog.isShowing()) {
                    dialog.hideProgress();
                    dialog.showServers(episode.getSources());
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (dialog.activity != null) {
                ToastUtils.normal(dialog.activity, dialog.activity.getString(R.string.failed_in_reading_data)).show();
            }

        }
    }
}
