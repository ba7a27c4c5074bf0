/*
 * Parses one episode from a JSON object whose nested "content" object holds the name, slug and
 * poster; every field is final.
 */
package app.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeModel {
    private final String number;
    private final boolean filler;
    private final boolean last;
    private final String slug;
    private final String name;
    private final String poster;

    public EpisodeModel(JSONObject episode) throws JSONException {
        this.number = episode.getString("number");
        // optInt gives 0 for an absent key, so only an explicit 1 marks a filler; the same holds
        // for last.
        filler = episode.optInt("filler") == 1;
        last = episode.optInt("last") == 1;
        JSONObject content = episode.getJSONObject("content");
        this.name = content.getString("name");
        this.slug = content.optString("slug");
        this.poster = content.getString("poster");
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        // The last-episode label wins when both flags are set; null means no label, and the
        // adapter then leaves it out.
        return last ? "الأخيرة" : filler ? "فلر" : null;
    }

    public String getPoster() {
        return poster;
    }
}
