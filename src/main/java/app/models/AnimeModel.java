/*
 * Holds one anime's details, either built empty and filled through setters or parsed from a server
 * JSON object. The JSON constructor needs slug, name, rate, state, type, released_at and posters,
 * while studios, the MAL link and genres are optional. Being Serializable, a model moves between
 * screens in a Bundle under the key "AnimeModel" through toBundle, fromBundle and fromIntent. Most
 * setters return the model so calls can be chained.
 */
package app.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorteza.animex.android.utils.FavoritesManager;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimeModel implements Serializable {
    private String slug;
    private String title;
    private String poster;
    private String type;
    private String status;
    private String ageRating;
    private float rating;
    /**
     * Stays 0 when the JSON has no usable MAL link.
     */
    private int malId;
    private int releaseYear;
    private String synopsis;
    private String[] studios;
    private String[] genres;
    /**
     * Filled in the JSON constructor from the server's user object or the local favorites store.
     */
    private boolean favorite = false;
    private int rowType = 0;
    private boolean subscribed = false;

    public AnimeModel() {

    }

    /**
     * signedIn and context only decide how favorite is filled. A missing required key throws
     * JSONException; a non-numeric rate or released_at throws NumberFormatException instead.
     */
    public AnimeModel(JSONObject serverObject, boolean signedIn, Context context) throws JSONException {
        setSlug(serverObject.getString("slug"));
        setTitle(serverObject.getString("name"));
        // The rate arrives as a string, e.g. "8.5" becomes 8.5f.
        setRating(Float.parseFloat(serverObject.getString("rate")));
        setSynopsis(serverObject.optString("story"));
        setStatus(serverObject.getString("state"));
        setType(serverObject.getString("type"));
        setReleaseYear(Integer.parseInt(serverObject.getString("released_at")));
        setAgeRating(serverObject.optString("age"));
        // Only the first poster is kept; an empty posters array throws JSONException.
        setPoster(serverObject.getJSONArray("posters").getString(0));

        // Saved state
        if (!signedIn && !serverObject.has("user")) {
            // The local favorites store is consulted only when not signed in and without a "user"
            // object. Otherwise the value comes from user.is_favorite, defaulting to false. A null
            // context leaves favorite false.
            if (context != null) {
                FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                setFavorite(favoritesManager.isFavorite(slug));
            }
        } else {
            JSONObject userObj = serverObject.optJSONObject("user");
            if (userObj != null)
                setFavorite(userObj.optBoolean("is_favorite", false));
        }
        // Each studio entry must be an object with a name; a missing or empty array leaves studios
        // null.
        if (serverObject.has("studios") && serverObject.getJSONArray("studios").length() > 0) {
            JSONArray array = serverObject.getJSONArray("studios");
            String[] studios = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                studios[i] = array.getJSONObject(i).getString("name");
            }
            setStudios(studios);
        }
        try {
            // optString gives "" for an absent key, and a JSON null comes back as the text "null",
            // so both are skipped.
            String mal = serverObject.optString("mal");
            if (!mal.isEmpty() && !mal.equals("null")) {
                String malPath = new URI(mal).getPath();

                // Example: path "/anime/5114/Name" or "/anime/5114" splits to ["", "anime",
                // "5114", ...], giving 5114. Too few segments, or a non-numeric one, leaves the id
                // unset.
                String[] segments = malPath.split("/");
                // the id is the segment after "anime"
                setMalId(Integer.parseInt(segments[2]));
            }
        } catch (URISyntaxException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
        }
        // The array keeps the server's length; a blank name leaves null at its index, so callers
        // of getGenres may meet null entries.
        JSONArray genres = serverObject.optJSONArray("genres");
        if (genres != null) {
            int length = genres.length();
            String[] temp = new String[length];
            for (int i = 0; i < length; i++) {
                String genre = genres.getJSONObject(i).getString("name");
                if (!genre.trim().isEmpty())
                    temp[i] = genre;
            }
            setGenres(temp);
        }
    }

    /**
     * Returns null when the extras hold no "AnimeModel" entry; an intent with no extras passes
     * null on, and calling getSerializable on it throws NullPointerException.
     */
    public static AnimeModel fromIntent(Intent intent) {
        return fromBundle(intent.getExtras());
    }

    public static AnimeModel fromBundle(Bundle data) {
        // Throws ClassCastException if a different Serializable was stored under this key.
        return (AnimeModel) data.getSerializable("AnimeModel");
    }

    /**
     * Pairs with fromBundle; both use the same key.
     */
    public static Bundle toBundle(AnimeModel result) {
        Bundle data = new Bundle();
        data.putSerializable("AnimeModel", result);
        return data;
    }

    public AnimeModel setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
        return this;
    }

    public AnimeModel setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public AnimeModel setGenres(String[] genres) {
        this.genres = genres;
        return this;
    }

    public AnimeModel setPoster(String poster) {
        this.poster = poster;
        return this;
    }

    public AnimeModel setSlug(String slug) {
        this.slug = slug;
        return this;
    }

    /**
     * Returns void, so unlike most setters here it can't be chained. The same holds for setSubscribed
     * and setRowType.
     */
    public void setMalId(int malId) {
        this.malId = malId;
    }

    public AnimeModel setAgeRating(String ageRating) {
        this.ageRating = ageRating;
        return this;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public AnimeModel setRating(float rating) {
        this.rating = rating;
        return this;
    }

    public AnimeModel setStatus(String status) {
        this.status = status;
        return this;
    }

    public AnimeModel setSynopsis(String synopsis) {
        this.synopsis = synopsis;
        return this;
    }

    public AnimeModel setStudios(String[] studios) {
        this.studios = studios;
        return this;
    }

    public AnimeModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public AnimeModel setType(String type) {
        this.type = type;
        return this;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public String[] getGenres() {
        return genres;
    }

    public String getPoster() {
        return poster;
    }

    public String getSlug() {
        return slug;
    }

    public int getMalId() {
        return malId;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public float getRating() {
        return rating;
    }

    public String getStatus() {
        return status;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String[] getStudios() {
        return studios;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getRowType() {
        return rowType;
    }

    /**
     * True only for an exact match with one of the two listed status strings, the non-English one
     * or "airing"; any difference in case or spacing gives false.
     */
    public boolean isAiring(){
        return status != null && !status.isEmpty() && (status.equals("مستمر") || status.equals("airing"));
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
