/*
 * Single callback reporting which stream source was picked, along with the download action to
 * apply to it.
 */
package com.dorteza.animex.android.episodes.list.listeners;

import app.callbacks.DownloadAction;

import com.dorteza.animex.android.episodes.list.models.StreamSource;

public interface SourceSelectionListener {
    void onSourceSelected(DownloadAction action, StreamSource source);
}
