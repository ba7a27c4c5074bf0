/*
 * Callbacks for episode items: a click with its index, a menu click with the clicked view, and a
 * completion change by episode number.
 */
package com.dorteza.animex.android.episodes.list.listeners;

import android.view.View;

import com.dorteza.animex.android.episodes.list.Episode;

public interface EpisodeItemListener {
    void onEpisodeClicked(final Episode episode, int index);
    void onEpisodeMenuClicked(View v, final Episode episode);
    void onStateChanged(boolean completed, String episodeNumber);
}
