/*
 * Resolves a JSON array of external server entries into source groups on an episode, partly
 * asynchronously through a link extractor. A caller sets the array and a pending count, then calls
 * start. Each entry is either added at once or fetched, and each finished entry decrements the
 * shared count. Subclasses override onServerAdded, called after a group is added, and
 * onLoadComplete, called when the count reaches zero. The only caller shown sets the count to the
 * array length, so completion fires after the last entry resolves.
 */
package com.dorteza.animex.android.episodes.list.servers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import lib.support.extractor.LinkExtractor;
import lib.support.extractor.model.VideoLink;

import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.episodes.list.models.StreamSource;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalServersLoader {


    private Context context;
    private Episode episode;

    /**
     * Holds the number of entries not yet resolved. Each finishing path decrements it, and isDone
     * compares it with zero.
     */
    private int pendingCount = 0;
    private JSONArray pendingArray;

    public ExternalServersLoader(Activity context, Episode episode) {
        this.context = context;
        this.episode = episode;
    }

    public ExternalServersLoader(Context context, Episode episode) {
        this.context = context;
        this.episode = episode;
    }

    /**
     * The server, link and fansub fields are required, so a missing one throws and stops the loop,
     * leaving later entries unstarted. Optional fields have defaults: server_level -1, embed
     * false, xgetter true, block_ads true.
     */
    private void loadLinks(JSONArray serversLinks) throws JSONException {

        for (int i = 0; i < serversLinks.length(); i++) {

            JSONObject serverLink = serversLinks.getJSONObject(i);
            final int server_level = serverLink.optInt("server_level", -1);
            final String server = serverLink.getString("server");

            final String link = serverLink.getString("link");
            final String fansub = serverLink.getString("fansub");
            final String quality = serverLink.optString("quality");
            final boolean embed = serverLink.optBoolean("embed", false);
            final boolean useExtractor = serverLink.optBoolean("xgetter", true);

            final boolean block_ads = serverLink.optBoolean("block_ads", true);


            // When xgetter is false, the raw link becomes a single source with no resolved url.
            // The entry completes synchronously inside the loop.
            if (!useExtractor) {
                ArrayList<StreamSource> sources = new ArrayList<>();
                StreamSource videoSource = new StreamSource(link, null, quality, null, embed, true, block_ads);
                sources.add(videoSource);

                VideoSourceGroup videoSourceGroup = new VideoSourceGroup(server, fansub, sources, server_level);

                episode.addSource(videoSourceGroup);

                pendingCount--;

                onServerAdded(getCurrentSource());

                if (isDone()) {
                    onLoadComplete();
                }
                continue;
            }


            // Otherwise each entry gets its own extractor, and whichever callback it receives
            // finishes this entry.
            LinkExtractor linkExtractor = new LinkExtractor(context);
            linkExtractor.setCallback(new LinkExtractor.Callback() {
                @Override
                public void onLinks(ArrayList<VideoLink> linkResults, boolean multipleQualities) {

                    ArrayList<StreamSource> sources = new ArrayList<>();

                    // A null result adds no group but still counts the entry as finished.
                    if (linkResults != null) {

                        for (VideoLink linkResult : linkResults) {

                            // Results labelled 144p or 0p are dropped. If all results are dropped,
                            // the group is still added with an empty source list.
                            if (!linkResult.getQuality().equals("144p") && !linkResult.getQuality().equals("0p")) {

                                String linkQuality = linkResult.getQuality();

                                // A "normal" label, in any case, is replaced by the entry's own
                                // quality unless that is empty or the literal text "null". For
                                // example, extractor "Normal" with entry quality "720p" gives
                                // "720p".
                                if (linkResult.getQuality().toLowerCase().equals("normal") && !TextUtils.isEmpty(quality)  && !quality.equals("null")) {
                                    linkQuality = quality;
                                }

                                sources.add(new StreamSource(link, linkResult.getUrl(), linkQuality, linkResult.getExtra(), embed, false, block_ads));
                            }
                        }

                        VideoSourceGroup videoSourceGroup = new VideoSourceGroup(server, fansub, sources, server_level);

                        episode.addSource(videoSourceGroup);

                    }

                    pendingCount--;

                    onServerAdded(getCurrentSource());

                    if (isDone()) {
                        onLoadComplete();
                    }

                }

                @Override
                public void onError() {

                    Log.e("ExternalServersLinks", link);
                    // When extraction fails, an embeddable entry falls back to one embedded source
                    // using the raw link, labelled with the entry quality or "Normal". A
                    // non-embeddable entry is dropped without a group, but it is still counted.
                    if (embed) {

                        ArrayList<StreamSource> sources = new ArrayList<>();

                        StreamSource videoSource;

                        if (!TextUtils.isEmpty(quality) && !quality.equals("null")) {
                            videoSource = new StreamSource(link, null, quality, null, true, true, block_ads);
                        } else {
                            videoSource = new StreamSource(link, null, "Normal", null, true, true, block_ads);
                        }

                        sources.add(videoSource);

                        VideoSourceGroup videoSourceGroup = new VideoSourceGroup(server, fansub, sources, server_level);

                        episode.addSource(videoSourceGroup);

                        pendingCount--;

                        onServerAdded(getCurrentSource());

                    } else {
                        pendingCount--;
                    }

                    if (isDone()) {
                        onLoadComplete();
                    }
                }

                @Override
                public void onHttpError(int httpCode) {
                    Log.e("ExternalServersLinks", "HTTP Response code:" + httpCode);
                    // Non-embeddable entries and any 404 are dropped. Other HTTP errors on
                    // embeddable entries take the onError fallback, which does its own decrement
                    // and completion check.
                    if (!embed || httpCode == 404) {

                        pendingCount--;

                        if (isDone())
                            onLoadComplete();

                    } else {
                        onError();
                    }
                }
            });
            linkExtractor.fetch(link);
        }
    }

    /**
     * Because this tests equality, completion fires on the decrement that brings the count to
     * zero.
     */
    private boolean isDone() {
        return pendingCount == 0;
    }

    /**
     * Hook for subclasses that runs once every pending entry has resolved.
     */
    protected void onLoadComplete() {
    }

    /**
     * Hook for subclasses that runs after each group is added to the episode.
     */
    protected void onServerAdded(VideoSourceGroup group) {

    }

    /**
     * Does nothing when no array has been set. A JSONException from a malformed entry propagates
     * to the caller.
     */
    public void start() throws JSONException {
        if (pendingArray != null)
            loadLinks(pendingArray);
    }

    /**
     * onServerAdded receives this value, which is whatever the episode reports as current, not
     * necessarily the group just added.
     */
    public VideoSourceGroup getCurrentSource() {
        return episode.getCurrentSource();
    }

    public void setPendingArray(JSONArray pendingArray) {
        this.pendingArray = pendingArray;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }
}
