/*
 * Turns the play response's array of direct video files into source groups on an episode and
 * returns the episode's current source. Each server entry becomes one group. Its "dlinks" may be a
 * single object or an array of objects, each giving a link and a quality.
 */
package com.dorteza.animex.android.episodes.list.servers;

import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.episodes.list.models.StreamSource;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonServerParser {

    public VideoSourceGroup parse(JSONArray servers, Episode episode) throws JSONException {

        // Default name used until an entry has a "server" key. A name set by one entry carries
        // over to later entries that lack the key.
        String server_name = "AnimeX";

        for (int i = 0; i < servers.length(); i++) {

            JSONObject server = servers.getJSONObject(i);

            ArrayList<StreamSource> sources = new ArrayList<>();
            int server_level = server.optInt("server_level", -1);

            // The subtitle field is required, so a missing one throws JSONException out of parse.
            String subtitle = server.getString("subtitle");
            if (server.has("server"))
                server_name = server.optString("server");

            JSONArray links = server.optJSONArray("dlinks");

            // optJSONArray returns null when dlinks is not an array, so it is then read as a
            // single object. If dlinks is missing altogether, getJSONObject throws.
            if (links == null) {

                JSONObject video = server.getJSONObject("dlinks");

                /******************** Video **********************/
                String link = video.getString("link");

                // In the single-object form, a missing or empty quality becomes "unknown". In the
                // array form, quality is required.
                String quality = video.optString("quality", "");
                if (quality.isEmpty())
                    quality = "unknown";

                sources.add(new StreamSource(link, link, quality, null));

                VideoSourceGroup videoSourceGroup = new VideoSourceGroup(server_name, subtitle, sources, server_level);

                episode.addSource(videoSourceGroup);

                /******************** End Video **********************/

            } else {

                for (int y = 0; y < links.length(); y++) {

                    JSONObject video = links.getJSONObject(y);

                    /******************** Video **********************/
                    String link = video.getString("link");

                    sources.add(new StreamSource(link, link, video.getString("quality"), null));

                    /******************** End Video **********************/
                }

                VideoSourceGroup videoSourceGroup = new VideoSourceGroup(server_name, subtitle, sources, server_level);

                episode.addSource(videoSourceGroup);
            }

        }
        // Returns what the episode reports as current after all groups are added. An empty array
        // adds nothing.
        return episode.getCurrentSource();

    }

}
