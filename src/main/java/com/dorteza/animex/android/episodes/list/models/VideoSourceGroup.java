/*
 * Holds a named group of stream sources with a resolution and a priority, and turns numeric
 * quality strings into short labels. getBestResolution reorders the shared sources list so the
 * highest numeric quality comes first, then labels that first entry through toQualityLabel.
 */
package com.dorteza.animex.android.episodes.list.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VideoSourceGroup {
    public String name;
    public String resolution;
    public ArrayList<StreamSource> sources;
    public int priority;

    public VideoSourceGroup(String name, String resolution, ArrayList<StreamSource> sources, int priority) {
        this.name = name;
        this.resolution = resolution;
        this.sources = sources;
        this.priority = priority;
    }

    /**
     * Lowercases and drops every "p" when one is present, then looks the rest up, e.g. "720p"
     * becomes "720" and then "HD", and "1080P" gives "FHD"; null or an unmapped value such as
     * "144" yields null.
     */
    public static String toQualityLabel(String quality){
        if(quality == null){
            return null;
        }
        Map<String, String> mapping = new HashMap<>();
        mapping.put("2160", "4K");
        mapping.put("1080", "FHD");
        mapping.put("720", "HD");
        mapping.put("480", "SD");
        mapping.put("360", "360p");
        mapping.put("240", "240p");

        quality = (quality.toLowerCase().contains("p") ? quality
                .toLowerCase()
                .replace("p", "")
                : quality);
        if(mapping.containsKey(quality)){
            return mapping.get(quality);
        }
        return null;
    }

    /**
     * Sorts sources in place, highest first, so any caller holding the same list sees the new
     * order; qualities that are null or not numeric once "p" is removed compare as equal. E.g.
     * ["480p", "1080p"] becomes ["1080p", "480p"] and the method returns "FHD"; a null or empty
     * list returns null.
     */
    public String getBestResolution(){
        if(sources != null && sources.size() > 0){
            // Highest resolution first
            Collections.sort(sources ,(o1, o2) -> {
                if(o1.quality != null && o2.quality != null){
                    try{
                        int quality2 = Integer.parseInt(o2.quality.toLowerCase().replace("p", ""));
                        int quality1 = Integer.parseInt(o1.quality.toLowerCase().replace("p", ""));
                        return quality2 - quality1;
                    }catch (Exception ignored){}
                }
                return 0;
            });
            return toQualityLabel(sources.get(0).quality);
        }

        return null;
    }
}
