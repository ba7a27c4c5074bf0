/*
 * Holds one episode's number, display label and selection flag, plus its video source groups keyed
 * by group name joined with resolution. Adding a group whose key already exists merges its sources
 * into the stored group instead of adding a second entry.
 */
package com.dorteza.animex.android.episodes.list;

import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class Episode {
    public String number;
    public String label = "";
    public boolean selected = false;
    private final HashMap<String, VideoSourceGroup> sources;
    private VideoSourceGroup currentSource;

    public Episode(String number, String label) {
        this.number = number;
        sources = new HashMap<>();
        if (label != null) this.label = label;
    }

    public void addSource(VideoSourceGroup source) {
        String key = source.name + source.resolution;
        if (!sources.containsKey(key)) {
            sources.put(key, source);
        } else {
            VideoSourceGroup s = sources.get(key);
            if (s != null && s.sources != null)
                s.sources.addAll(source.sources);
        }
        // Set to the argument even when it was merged, so it may be a different object from the
        // group stored under its key.
        currentSource = source;
    }

    public VideoSourceGroup getCurrentSource() {
        return currentSource;
    }

    public ArrayList<VideoSourceGroup> getSources() {
        ArrayList<VideoSourceGroup> list = new ArrayList<>();
        for (String key : sources.keySet()) {
            list.add(sources.get(key));
        }
        return list;
    }
}
