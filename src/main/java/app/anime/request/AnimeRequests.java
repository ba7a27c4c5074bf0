/*
 * Wraps the app's v3 server endpoints as Android network calls built on JsonRequest, with every
 * URL starting from ApiConfig.BASE_URL. Read methods parse a JSON array, usually under "data",
 * into AnimeModel, FilterItem or NewsModel objects. They hand these either one at a time or as one
 * list to callbacks held in the PagedAnimeLoader base class or passed in by the caller. Paging and
 * list state (list type, next page, total count, filter query and category) also live in the base
 * class. loadByType, reload and the refresh methods dispatch on the stored list type, and the
 * filter methods set it to 106 so that a refresh repeats the filter. Write methods POST and report
 * back as an OperationResult or only to the log, and nested services cover user registration,
 * tokens and profiles.
 */
package app.anime.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.config.ApiConfig;
import app.net.json.JsonRequest;
import app.callbacks.AnimeListener;
import app.callbacks.FilterItemsCallback;
import app.callbacks.FilterListCallback;
import app.callbacks.ItemCallback;
import app.callbacks.ProfileCallback;
import app.callbacks.SelectionCallback;
import app.models.AnimeModel;
import app.models.FilterItem;
import app.models.NewsModel;
import app.models.OperationResult;
import app.models.PagedAnimeLoader;

import com.android.volley.Request;
import com.dorteza.animex.android.profile.UserProfile;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.KeyHistoryDatabase;
import com.dorteza.animex.android.utils.SubscriptionDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context, listener, listCallback and searchCallback fields and the paging getters and setters
 * used throughout come from PagedAnimeLoader; this class adds only the cached sign-in flag.
 */
public class AnimeRequests extends PagedAnimeLoader {
    /**
     * Sign-in state taken once at construction and passed into every AnimeModel these handlers
     * build, except in loadAnimeList, which reads the session again for each response.
     */
    private final boolean signedIn;

    /**
     * Keeps the context used by every later request and snapshots AuthSession's sign-in flag, so a
     * later sign-in or sign-out is not seen by handlers that use signedIn.
     */
    public AnimeRequests(Context context) {
        this.context = context;
        AuthSession authSession = new AuthSession();
        signedIn = authSession.isSignedIn();
    }

    /**
     * Requests one page of the anime list, with getNextPage appended as the final path segment,
     * and passes each parsed item to listener as its own callback.
     */
    private void loadAnimeList() {
        String url = ApiConfig.BASE_URL + "/v3/anime-list/" + getNextPage();

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String errorMessage) {
                // Transport or server error text goes straight to listener.onMessage without being
                // changed.
                listener.onMessage(errorMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray animeList = response.getJSONArray("data");
                    // An empty data array is reported as onNoResults and no onAnimeLoaded calls
                    // follow for that page.
                    if (animeList.length() < 1) {
                        listener.onNoResults();
                        return;
                    }
                    // Unlike the other loaders, the sign-in flag is read here when the response
                    // arrives instead of coming from the signedIn snapshot.
                    AuthSession authSession = new AuthSession();
                    boolean isUserSignedIn = authSession.isSignedIn();
                    for (int i = 0; i < animeList.length(); i++) {
                        JSONObject animeObj = animeList.getJSONObject(i);
                        AnimeModel anime = new AnimeModel(animeObj, isUserSignedIn, context);
                        listener.onAnimeLoaded(anime);
                    }
                }catch (Exception exception) {
                    exception.printStackTrace();
                    listener.onReadFailed(101);
                }
            }
        });
        request.send();
    }

    /**
     * Streams one page of the movies list like loadAnimeList, but sets the cache flags explicitly
     * from clearCache.
     */
    private void loadMoviesList(boolean clearCache) {
        final String url = ApiConfig.BASE_URL + "/v3/movies-list/" + getNextPage();
        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {

            @Override
            public void onMessage(String errorMessage) {
                listener.onMessage(errorMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    if (array.length() < 1) {
                        listener.onNoResults();
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject animeObj = array.getJSONObject(i);
                        AnimeModel anime = new AnimeModel(animeObj, signedIn, context);
                        listener.onAnimeLoaded(anime);
                    }
                } catch (Exception e) {
                    listener.onReadFailed(101);
                }
            }
        });
        // skipCache is the inverse of clearCache; loadByType always passes false, so calls from
        // there set skipCache to true.
        request.setShouldCache(true);
        request.setSkipCache(!clearCache);
        request.send();
    }

    /**
     * Fetches a single list with no page segment in the URL, so repeated calls ask for the same
     * resource and nothing here advances paging.
     */
    private void loadMostWatched() {
        final String url = ApiConfig.BASE_URL + "/v3/most-watched";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");

                    if (array.length() < 1) {
                        listener.onNoResults();
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject animeObj = array.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(animeObj, signedIn, context);
                        listener.onAnimeLoaded(animeModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onReadFailed(101);
                }
            }
        });
        // These are the same cache flags used by loadRecommendations, loadSchedule and search:
        // shouldCache true together with skipCache true.
        request.setShouldCache(true);
        request.setSkipCache(true);
        request.send();
    }

    /**
     * Like loadMostWatched, this list is unpaged and its items go to listener one at a time in
     * response order.
     */
    private void loadRecommendations() {
        final String url = ApiConfig.BASE_URL + "/v3/recommendation";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");

                    if (array.length() < 1) {
                        listener.onNoResults();
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject animeObj = array.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(animeObj, signedIn, context);
                        listener.onAnimeLoaded(animeModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onReadFailed(101);
                }
            }
        });
        request.setShouldCache(true);
        request.setSkipCache(true);
        request.send();
    }

    /**
     * Loads one page of a user's completed list and reports through getUserListCallback rather
     * than listener. The offset goes in the start_from query parameter instead of a path segment.
     */
    private void loadCompletedList(String uid) {
        // A null uid falls back to AuthSession. The early exit, which signals with
        // onMessage(null), happens only when the session is signed out and also has no uid.
        if (uid == null) {
            AuthSession session = new AuthSession();
            if (!session.isSignedIn() && session.getUid() == null) {
                Log.e("ErrorRequest", "error in get uid");
                getUserListCallback().onMessage(null);
                return;
            }
            uid = session.getUid();
        }
        String url = ApiConfig.BASE_URL +"/v3/myanimelist/completed/request";
        JsonRequest jsonRequest = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                getUserListCallback().onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    JSONObject info = response.getJSONObject("info");
                    final int totalCount = info.getInt("list_count");

                    // Here the empty check runs before onListCountLoaded, so an empty page gives
                    // onNoResults without a count. The currently-watching and on-hold loaders
                    // report the count first.
                    if (data.length() < 1) {
                        getUserListCallback().onNoResults();
                        return;
                    }
                    getUserListCallback().onListCountLoaded(totalCount); //initial length of whole data set for the user

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(
                                item,
                                signedIn,
                                context
                        );
                        getUserListCallback().onAnimeLoaded(animeModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a missing info object or list_count, ends in
                    // onReadFailed(101); items sent before the failure stay delivered.
                    getUserListCallback().onReadFailed(101);

                }
            }
        });
        // Parameters are attached after the callback is built and before send. For example, if
        // getTotalCount returns 20, the request carries start_from=20 along with the resolved uid.
        jsonRequest.putQueryParam("uid", uid);
        jsonRequest.putQueryParam("start_from", getTotalCount());
        jsonRequest.send();
    }

    /**
     * Same uid fallback, paging parameters and item streaming as loadCompletedList, but for the
     * currently-watching endpoint.
     */
    private void loadCurrentlyWatching(String uid) {
        if (uid == null) {
            AuthSession authSession = new AuthSession();
            if (!authSession.isSignedIn() && authSession.getUid() == null) {
                Log.e("DCC.Error", "Error happened in get uid");
                getUserListCallback().onMessage(null);
                return;
            }
            uid = authSession.getUid();
        }
        String url = ApiConfig.BASE_URL +"/v3/myanimelist/currently-watching/request";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                getUserListCallback().onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    JSONObject info = response.getJSONObject("info");
                    final int totalCount = info.getInt("list_count");

                    // The total count is reported before the empty check, so the user-list
                    // callback gets it even when this page holds no items.
                    getUserListCallback().onListCountLoaded(totalCount);

                    if (data.length() < 1) {
                        getUserListCallback().onNoResults();
                        return;
                    }

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(
                                item,
                                signedIn,
                                context
                        );
                        getUserListCallback().onAnimeLoaded(animeModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getUserListCallback().onReadFailed(101);
                }
            }
        });
        // start_from comes from getTotalCount at the moment the request is sent, not when the
        // response arrives.
        request.putQueryParam("uid", uid);
        request.putQueryParam("start_from", getTotalCount());
        request.send();
    }

    /**
     * Same flow as loadCurrentlyWatching, including count-before-empty ordering, for the on-hold
     * endpoint.
     */
    private void loadOnHoldList(String uid) {
        if (uid == null) {
            AuthSession authSession = new AuthSession();
            if (!authSession.isSignedIn() && authSession.getUid() == null) {
                Log.e("ErrorRequest", "error in get uid");
                getUserListCallback().onMessage(null);
                return;
            }
            uid = authSession.getUid();
        }
        String url = ApiConfig.BASE_URL +"/v3/myanimelist/on-hold/request";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                getUserListCallback().onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    JSONObject info = response.getJSONObject("info");
                    final int totalCount = info.getInt("list_count");

                    getUserListCallback().onListCountLoaded(totalCount);

                    if (data.length() < 1) {
                        getUserListCallback().onNoResults();
                        return;
                    }

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(
                                item,
                                signedIn,
                                context
                        );
                        getUserListCallback().onAnimeLoaded(animeModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getUserListCallback().onReadFailed(101);
                }
            }
        });

        // uid is never null past this point unless the session itself returned null while signed
        // in.
        request.putQueryParam("uid", uid);
        request.putQueryParam("start_from", getTotalCount());
        request.send();
    }

    /**
     * Syncs push-topic subscriptions for airing titles. It is meant to run through
     * loadAiringAnimesInBackground and returns at once when AppSettings.isRnfEnabled is true.
     */
    private void loadAiringAnimes() {
        if (AppSettings.isRnfEnabled(context))
            return;

        // The stored id goes out as the id query parameter, and the response's last_id value
        // replaces it below, so the next call sends the value this response returned.
        String id = AppSettings.getUserId(context);
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);

        String url = ApiConfig.BASE_URL + "/v3/airing-animes";

        JsonRequest request = JsonRequest.newCachedRequest(
                context,
                url,
                new JsonRequest.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Both last_id and titles are read before anything is saved, so if
                            // either is missing, the JSONException is printed and neither the
                            // stored id nor any subscription changes.
                            JSONObject lastId = response.getJSONObject("last_id");
                            JSONArray titles = response.getJSONArray("titles");
                            String lastIdValue = lastId.optString("id");

                            AppSettings.setUserId(context, lastIdValue);

                            // Each topic is recorded in SubscriptionDatabase and then passed to
                            // TopicUtils.subscribeToTopic. A JSONException on one entry stops the
                            // loop, and earlier titles stay subscribed.
                            for (int i = 0; i < titles.length(); i++) {
                                JSONObject animeTitle = titles.getJSONObject(i);
                                String fcmTopic = animeTitle.optString("fcm_topic");
                                subscriptionDatabase.subscribe(fcmTopic);
                                TopicUtils.subscribeToTopic(fcmTopic);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        // No onMessage override is given here, so request errors get whatever JsonCallback does by
        // default.
        request.putQueryParam("id", id);
        request.send();
    }
    /**
     * Repeats the load for the stored list type. A stored 106 has no case in loadByType, which is
     * why refreshMovies and refreshAnime check for 106 first.
     */
    public void reload() {
        loadByType(getListType());
    }

    /**
     * Builds a movie filter URL from getQuery and getCategory, sets list type 106 so refreshMovies
     * repeats the filter, and delivers a whole page at once to listCallback.onFiltered.
     */
    public void filterMovies() {
        // Both the query and listCallback must be set; otherwise it logs and returns before the
        // list type is touched.
        if (getQuery() == null) {
            Log.e("Filter", "Filter type is null");
            return;
        }
        if (getListCallback() == null) {
            Log.e("Filter", "on filtering listener is null");

            return;
        }
        // The list type changes before the request goes out, so a refresh started while this is
        // loading already takes the filter path.
        setListType(106);
        String url = ApiConfig.BASE_URL +"/v3/movies-list/filter/";
        // Query keys map to path segments; for example, filter_by_studio becomes studios and
        // filter_by_highest_rated becomes highest-rated.
        switch (getQuery()) {
            case "filter_by_highest_rated":
                url += "highest-rated";
                break;
            case "filter_by_genres":
                url += "genres";
                break;
            case "filter_by_years":
                url += "years";
                break;
            case "filter_by_studio":
                url += "studios";
                break;
        }
        // Only the highest-rated filter has no category segment. For example, filter_by_genres
        // with category Slice of Life and next page 2 gives
        // .../movies-list/filter/genres/Slice+of+Life/2, because URLEncoder turns spaces into plus
        // signs.
        if (getQuery().equals("filter_by_years") || getQuery().equals("filter_by_genres") || getQuery().equals("filter_by_studio")) {
            try {
                url += "/" + URLEncoder.encode(getCategory(), "UTF-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
                url += "/" + getCategory();
            }
        }
        url += "/" + getNextPage();
        // The request object is not kept, so its cache flags stay at whatever newCachedRequest
        // sets.
        JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String errorMessage) {
                // Every failure path, including a transport error, collapses into onFilterFailed
                // with no message passed along.
                listCallback.onFilterFailed();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    // An empty page is also reported through onFilterFailed; this method has no
                    // separate no-results signal.
                    if (array.length() < 1) {
                        listCallback.onFilterFailed();
                        return;
                    }
                    // Items are collected first so the callback gets the page in one call. A parse
                    // error anywhere discards the whole page in favour of onFilterFailed.
                    ArrayList<AnimeModel> tempList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        AnimeModel anime = new AnimeModel(object, signedIn, context);
                        tempList.add(anime);
                    }
                    listCallback.onFiltered(tempList);
                } catch (Exception e) {
                    e.printStackTrace();
                    listCallback.onFilterFailed();
                }
            }
        }).send();
    }

    /**
     * Type 106 re-runs the last movie filter with the current query, category and next page; any
     * other type goes through loadByType.
     */
    public void refreshMovies() {
        if (getListType() == 106) {
            filterMovies();
        } else {
            loadByType(getListType());
        }
    }

    /**
     * Dispatches on the numeric type and, for most cases, records it through setListType so reload
     * and refresh can repeat it. Unknown types, including 106, send no request.
     */
    public void loadByType(int type) {
        // Proceeds if either callback is set, because types 111 to 113 report through
        // getUserListCallback and the others through listener.
        if(getListener() == null && getUserListCallback() == null) {
            Log.e("DCC.request", "onLoadAnimeDataListener is null");
            return;
        }
        switch (type) {
            case 101:
                setListType(101);
                loadAnimeList();
                break;
            case 102:
                setListType(102);
                loadMoviesList(false);
                break;
            // Type 110 is loaded without calling setListType, so the stored type keeps its
            // previous value.
            case 110:
                loadMostWatched();
                break;
            // For type 108, setListType runs after loadRecommendations is called, unlike types 101
            // and 102, where it runs first.
            case 108:
                loadRecommendations();
                setListType(108);
                break;
            // User list types pass a null uid, so the list loaders take the uid from AuthSession.
            case 111:
            case 112:
            case 113:
                loadUserAnimeList(type, null);
                break;
        }
    }
    /**
     * Runs loadAiringAnimes on AsyncTask's default serial executor, so the database and
     * subscription work runs off the calling thread, one task after another.
     */
    public void loadAiringAnimesInBackground() {
        AsyncTask.execute(
                () -> loadAiringAnimes()
        );
    }

    /**
     * Fetches items similar to a MAL id placed directly in the query string. A null id, or the
     * literal text null, answers onNoResults without sending a request.
     */
    public void loadSimilar(String malId) {
        if (malId == null || malId.equals("null")) {
            getListener().onNoResults();
            return;
        }
        String url = ApiConfig.BASE_URL +"/v3/similar/?mal_id=" + malId;

        JsonRequest jsonRequest = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                getListener().onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    // When data is empty, onNoResults fires and the loop below runs zero times.
                    if (data.length() < 1) {
                        getListener().onNoResults();
                    }
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(object, signedIn, context);
                        getListener().onAnimeLoaded(animeModel);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    getListener().onReadFailed(101);
                }
            }
        });
        jsonRequest.send();
    }

    /**
     * Replaces the local completed-episode marks with the server's ECM array for uid; failures are
     * only logged.
     */
    public void loadEpisodesCompletedMarks(String uid) {
        String url = ApiConfig.BASE_URL +"/v3/users/episodes-completed-marks-status/request";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                Log.e("EpisodesCompletedMarks", message == null ? "null" : message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("ECM");
                    // An empty array returns before the delete, so existing local marks survive
                    // when the server reports none.
                    if (data.length() < 1) {
                        return;
                    }
                    // The local store is cleared before keys are added again, so afterwards it
                    // holds exactly this response's marks, unless parsing stops partway.
                    KeyHistoryDatabase db = new KeyHistoryDatabase(context,"mark_is_completed.db");
                    db.deleteDatabase("mark_is_completed.db");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        // Keys join the primary key and episode number with an underscore; for
                        // example, primary_key abc and episode_number 12 give abc_12.
                        // updateEpisodeMark changes the same pair on the server.
                        db.addKey(object.getString("primary_key") + "_"+ object.getString("episode_number"));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
        request.putQueryParam("uid", uid);
        request.send();
    }

    /**
     * Groups schedule entries by their integer airing_day and hands the whole map to the callback
     * in one call; a null callback is logged and nothing is requested.
     */
    public void loadSchedule(AnimeListener.GroupedCallback callback) {

        if (callback == null) {
            Log.e("EpisodesSchedule", "can't request data, onLoadEpisodesScheduleListener is null ");
            return;
        }

        String url = ApiConfig.BASE_URL + "/v3/schedule";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    if (data.length() < 1) {
                        // An empty response still calls onGrouped, with an empty map, rather than
                        // onError.
                        callback.onGrouped(new HashMap<>());
                        return;
                    }
                    // For example, entries with airing_day 2, 5, 2 produce {2: [first, third], 5:
                    // [second]}, and each list keeps response order.
                    HashMap<Integer, ArrayList<AnimeModel>>  groupedAnime = new HashMap<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        int airingDay = object.getInt("airing_day");
                        AnimeModel animeModel = new AnimeModel(object, signedIn, context);
                        // tempArray is stored only when airing_day is new; otherwise the entry is
                        // appended to the list already in the map.
                        ArrayList<AnimeModel> tempArray = new ArrayList<>();
                        if (groupedAnime.get(airingDay) == null) {
                            tempArray.add(animeModel);
                            groupedAnime.put(airingDay, tempArray);
                        } else {
                            Objects.requireNonNull(groupedAnime.get(airingDay)).add(animeModel);
                        }
                    }
                    callback.onGrouped(groupedAnime);
                } catch (Exception unknownException) {
                    unknownException.printStackTrace();
                    callback.onError("unknown error");
                }
            }
        });
        request.setShouldCache(true);
        request.setSkipCache(true);
        request.send();
    }

    /**
     * Reads genre names from name_ar into FilterItem objects and delivers them in one
     * onItemsLoaded call. An empty list or a parse error calls onError(null).
     */
    public void loadGenres(FilterItemsCallback callback) {
        String url = ApiConfig.BASE_URL +"/v3/genres/";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    if (array.length() < 1) {
                        callback.onError(null);
                        return;
                    }
                    ArrayList<FilterItem> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String name = object.getString("name_ar");
                        FilterItem item = new FilterItem();
                        item.setName(name);
                        items.add(item);
                    }
                    callback.onItemsLoaded(items);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onError(null);
                }
            }
        });
        // Unlike loadStudios, this sets skipCache to false while still setting shouldCache.
        request.setSkipCache(false);
        request.setShouldCache(true);
        request.send();
    }

    /**
     * Routes list types 111, 112 and 113 to the currently-watching, on-hold and completed loaders.
     * uid may be null to mean the signed-in user, and other types do nothing.
     */
    public void loadUserAnimeList(int animeType, String uid) {
        if (getUserListCallback() == null) {
            Log.e("DCC.requestMyAnimeList", "getOnLoadUserAnimeList is null");
            return;
        }
        switch (animeType) {
            case 111:
                loadCurrentlyWatching(uid);
                // setListType follows each load call, so reload afterwards repeats the same user
                // list.
                setListType(111);
                break;
            case 112:
                loadOnHoldList(uid);
                setListType(112);
                break;
            case 113:
                loadCompletedList(uid);
                setListType(113);
                break;
        }
    }

    /**
     * Each news item is delivered through its own onSelected call, and limit is appended to the
     * URL exactly as given.
     */
    public void loadNews(SelectionCallback callback, int limit) {
        String url = ApiConfig.BASE_URL +"/v3/news/request?limit=" + limit;

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("news");

                    // No news is signalled by onSelected(null), so callers must handle a null
                    // item.
                    if (data.length() < 1) {
                        callback.onSelected(null);
                        return;
                    }

                    // All five fields are required. A missing one stops delivery at that item,
                    // after earlier items were already passed on, and then calls onError(null).
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        NewsModel news = new NewsModel();
                        news.setId(object.getString("id"));
                        news.setPublishDate(object.getString("publish_date"));
                        news.setBody(object.getString("htmlContentBody"));
                        news.setImageUrl(object.getString("imageUrl"));
                        news.setTitle(object.getString("title"));
                        callback.onSelected(news);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    callback.onError(null);
                }
            }
        });
        request.send();
    }

    /**
     * Streams items related to an anime slug to the callback passed in, not to the shared
     * listener. A null or empty slug answers onNoResults at once.
     */
    public void loadRelated(String animeSlug, AnimeListener callback) {
        if (animeSlug == null || animeSlug.isEmpty()) {
            callback.onNoResults();
            return;
        }
        String url = ApiConfig.BASE_URL +"/v3/anime/" + animeSlug + "/related/";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");

                    if (data.length() < 1) {
                        callback.onNoResults();
                        return;
                    }
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        AnimeModel animeModel = new AnimeModel(object, signedIn, context);
                        callback.onAnimeLoaded(animeModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onReadFailed(101);
                }
            }
        });
        request.send();
    }

    /**
     * Works like loadGenres but reads the name key, delivers through onFiltersLoaded and sets
     * skipCache to true.
     */
    public void loadStudios(FilterListCallback callback) {
        String url = ApiConfig.BASE_URL +"/v3/studios/";

        JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    if (array.length() < 1) {
                        callback.onError(null);
                        return;
                    }
                    ArrayList<FilterItem> filterItems = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String studioName = object.getString("name");
                        FilterItem filterItem = new FilterItem();
                        filterItem.setName(studioName);
                        filterItems.add(filterItem);
                    }
                    callback.onFiltersLoaded(filterItems);

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onError(null);
                }
            }
        });
        request.setSkipCache(true);
        request.setShouldCache(true);
        request.send();
    }

    /**
     * Searches the movies list when searchType is 102 and the anime list for any other value, then
     * returns all matches in one onResults call.
     */
    public void search(final String animeTitle, int searchType) {
        // A blank or whitespace-only title answers onResults(null) without a request, which is the
        // same signal as an empty response.
        if (animeTitle.trim().isEmpty()) {
           searchCallback.onResults(null);
           return;
        }
        final StringBuilder url = new StringBuilder(ApiConfig.BASE_URL)
                .append("/v3");
        if (searchType == 102) {
            url.append("/movies-list/search/");
        } else {
            url.append("/anime-list/search").append("/");
        }
        // The title is encoded by JsonRequest.urlEncode before it becomes the last path segment.
        url.append(JsonRequest.urlEncode(animeTitle));

        JsonRequest jsonRequest = JsonRequest.newCachedRequest(context, url.toString(), new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String errorMessage) {
                searchCallback.onError(errorMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray animeArray = response.getJSONArray("data");

                    if (animeArray.length() < 1) {
                        searchCallback.onResults(null);
                        return;
                    }
                    ArrayList<AnimeModel> tempArray = new ArrayList<>();

                    for (int i = 0; i < animeArray.length(); i++) {
                        JSONObject animeObject = animeArray.getJSONObject(i);

                        AnimeModel animeModel = new AnimeModel(animeObject, signedIn, context);

                        // TV entries are inserted at index 0, so they come before all others but
                        // in reverse response order; for example, results TV a, OVA b, TV c become
                        // c, a, b.
                        if (animeModel.getType()!= null && animeModel.getType().equals("TV")) {
                            tempArray.add(0, animeModel);
                        } else {
                            tempArray.add(animeModel);
                        }
                    }
                    searchCallback.onResults(tempArray);

                } catch (Exception exception) {
                    exception.printStackTrace();
                    // The raw response is logged before the generic Failed reading data error is
                    // reported.
                    Log.e("Error.Search", "Response:" + response);
                    searchCallback.onError("Failed reading data");
                }
            }
        });

        jsonRequest.setShouldCache(true);
        jsonRequest.setSkipCache(true);
        jsonRequest.send();
    }
    /**
     * Inserts or removes one completed-episode mark on the server by POST. No callback is
     * attached, so the caller never learns the outcome.
     */
    public void updateEpisodeMark(String uid, boolean isInsert, String primaryKey, String number) {

        final StringBuilder url = new StringBuilder(ApiConfig.BASE_URL).append("/v3/users/episodes-completed-marks-status/");

        if (isInsert) {
         url.append("insert");
        } else {
            url.append("remove");
        }
        url.append("?uid="+uid);
        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url.toString(), null);
        jsonRequest.putQueryParam("uid", uid);
        // primary_key and episode go in the body. Together they name the same mark that
        // loadEpisodesCompletedMarks stores locally as primary_key_episode.
        jsonRequest.putBodyParam("primary_key", primaryKey);
        jsonRequest.putBodyParam("episode", number);
        jsonRequest.send();
    }

    /**
     * Sends a POST with the news id as a query parameter and attaches no callback, so the reply is
     * not read.
     */
    public void updateNewsHits(String id) {

        String url = ApiConfig.BASE_URL + "/v3/news/update-hits";
        JsonRequest request = JsonRequest.newRequest(context, Request.Method.POST, url, null);
        request.putQueryParam("id", id);
        request.send();
    }

    /**
     * Mirrors filterMovies against the anime-list filter endpoint. It sets the same list type 106,
     * which refreshAnime checks to repeat this filter.
     */
    public void filterAnime() {
        if (getQuery() == null) {
            Log.e("Filter", "Filter type is null");
            return;

        }
        if (getListCallback() == null) {
            Log.e("Filter", "on filtering listener is null");
            return;
        }
        setListType(106);
        String url = ApiConfig.BASE_URL + "/v3/anime-list/filter/";

        switch (getQuery()) {
            case "filter_by_highest_rated":
                url += "highest-rated";
                break;
            case "filter_by_genres":
                url += "genres";
                break;
            case "filter_by_years":
                url += "years";
                break;
            case "filter_by_studio":
                url += "studios";
                break;
        }

        // For example, filter_by_highest_rated with next page 3 gives
        // .../anime-list/filter/highest-rated/3, since that query adds no category segment.
        if (getQuery().equals("filter_by_years") ||
                getQuery().equals("filter_by_genres") ||
                getQuery().equals("filter_by_studio")) {
            try {
                url += "/" + URLEncoder.encode(getCategory(), "UTF-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
                url += "/" + getCategory();
            }
        }
        url += "/" + getNextPage();
        // As in filterMovies, every outcome other than a non-empty parsed page goes to
        // listCallback.onFilterFailed.
        JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String errorMessage) {
                listCallback.onFilterFailed();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    if (array.length() < 1) {
                        listCallback.onFilterFailed();
                        return;
                    }
                    ArrayList<AnimeModel> tempList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        AnimeModel anime = new AnimeModel(object, signedIn, context);
                        tempList.add(anime);
                    }
                    listCallback.onFiltered(tempList);
                } catch (Exception e) {
                    e.printStackTrace();
                    listCallback.onFilterFailed();
                }
            }
        }).send();
    }

    /**
     * Type 106 re-runs the last anime filter; any other stored type goes through loadByType.
     */
    public void refreshAnime() {
        if (getListType() == 106) {
            filterAnime();
        } else {
            loadByType(getListType());
        }
    }

    /**
     * POSTs a removal from the completed list and maps the reply to an OperationResult for the
     * callback. The same animeId is sent as both slug and primary_key.
     */
    public void deleteCompleted(String uid, String animeId, ItemCallback callback) {
        String url = ApiConfig.BASE_URL +"/v3/myanimelist/completed/delete";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Both message and success are required here. If either is missing, the result
                    // is OperationResult(false, "Failed in reading response") instead of the
                    // server text.
                    String message = response.getString("message");
                    if (response.getBoolean("success")) {
                        callback.onItem(new OperationResult(true, message));
                    } else {
                        callback.onItem(new OperationResult(false, message));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onItem(new OperationResult(false, "Failed in reading response"));
                }
            }
        });
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.putBodyParam("slug", animeId);
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.send();
    }
    /**
     * Same parameters and strict reply handling as deleteCompleted, for the currently-watching
     * list.
     */
    public void deleteCurrentlyWatching(String uid, String animeId, ItemCallback callback) {

        String url = ApiConfig.BASE_URL + "/v3/myanimelist/currently-watching/delete";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String message = response.getString("message");
                    if (response.getBoolean("success")) {
                        callback.onItem(new OperationResult(true, message));
                    } else {
                        callback.onItem(new OperationResult(false, message));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onItem(new OperationResult(false, "Failed in reading response"));
                }
            }
        });
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.putBodyParam("slug", animeId);
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.send();
    }
    /**
     * Same parameters and strict reply handling as deleteCompleted, for the on-hold list.
     */
    public void deleteOnHold(String uid, String animeId, ItemCallback callback) {

        final String url = ApiConfig.BASE_URL + "/v3/myanimelist/on-hold/delete";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    final String message = response.getString("message");
                    if (response.getBoolean("success")) {
                        callback.onItem(new OperationResult(true, message));
                    } else {
                        callback.onItem(new OperationResult(false, message));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onItem(new OperationResult(false, "Failed in reading response"));
                }
            }
        });
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.putBodyParam("slug", animeId);
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.send();
    }

    /**
     * Removes a favorite with no caller callback; both the reply and any error are only written to
     * the debug log.
     */
    public void deleteFavorite(String uid, String animeId) {
        String url = ApiConfig.BASE_URL + "/v3/favorite/delete";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String errorMessage) {
                Log.d("Error.Response", "Delete from favorite E:" + errorMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.d("Response.Favorite", "R:" + response.toString());
            }
        });
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.putBodyParam("slug", animeId);
        jsonRequest.send();
    }

    /**
     * Reads the reply with opt getters, so a reply lacking success or message still reaches the
     * callback, as false with an empty message, rather than failing.
     */
    public void checkEpisodeMarkFormat(String uid, ItemCallback callback) {
        final String url = ApiConfig.BASE_URL + "/v3/users/episodes-completed-marks-status/format";
        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                boolean isSuccess = response.optBoolean("success", false);
                final String message = response.optString("message", "");
                callback.onItem(new OperationResult(isSuccess, message));
            }
        });
        jsonRequest.putQueryParam("uid", uid);
        jsonRequest.send();
    }

    /**
     * Sends animeId only as slug together with uid, and uses the same strict reply handling as the
     * delete methods.
     */
    public void insertCompleted(String uid, String animeId, ItemCallback callback) {
        String url = ApiConfig.BASE_URL + "/v3/myanimelist/completed/insert";
        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String message = response.getString("message");
                    if (response.getBoolean("success")) {
                        callback.onItem(new OperationResult(true, message));
                    } else {
                        callback.onItem(new OperationResult(false, message));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onItem(new OperationResult(false, "Failed in reading response"));
                }
            }
        });
        jsonRequest.putBodyParam("slug", animeId);
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.send();
    }

    /**
     * Sends animeId only as primary_key. The reply is read with defaults, so a missing message
     * becomes none and a missing success counts as failure.
     */
    public void insertCurrentlyWatching(String uid, String animeId, final ItemCallback callback) {
        String url = ApiConfig.BASE_URL +"/v3/myanimelist/currently-watching/insert";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                String message = response.optString("message", "none");
                if (response.optBoolean("success", false)) {
                    callback.onItem(new OperationResult(true, message));
                } else {
                    callback.onItem(new OperationResult(false, message));
                }
            }
        });
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.send();
    }

    /**
     * Adds a favorite with animeId as primary_key; as in deleteFavorite, the outcome is only
     * logged.
     */
    public void insertFavorite(String uid, String animeId) {
        String url = ApiConfig.BASE_URL + "/v3/favorite/insert";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String errorMessage) {
                Log.d("Error.Response", "InsertToFavorite E:" + errorMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.d("Response.Favorite", "R:" + response.toString());
            }
        });
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.send();
    }

    /**
     * Same request and lenient reply handling as insertCurrentlyWatching, for the on-hold list.
     */
    public void insertOnHold(String uid, String animeId, final ItemCallback callback) {

        String url = ApiConfig.BASE_URL +"/v3/myanimelist/on-hold/insert";

        JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                callback.onItem(new OperationResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                String message = response.optString("message", "none");
                if (response.optBoolean("success", false)) {
                    callback.onItem(new OperationResult(true, message));
                } else {
                    callback.onItem(new OperationResult(false, message));
                }
            }
        });
        jsonRequest.putBodyParam("primary_key", animeId);
        jsonRequest.putBodyParam("uid", uid);
        jsonRequest.send();


    }

    /**
     * Static nested helper for account calls that need only a Context; it shares no state with the
     * outer loader.
     */
    public static class UserService {
        private final Context context;

        public UserService(Context context) {
            this.context = context;
        }
        /**
         * Puts the four fields into a POST parameter map and sends it through
         * newRequestWithParams; success and failure are only logged.
         */
        public void registerUser(String uid, String username, String email, String iconUrl) {

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("uid", uid);
            postParams.put("username", username);
            postParams.put("email",email);
            postParams.put("icon_url", iconUrl);

            String url = ApiConfig.BASE_URL + "/v3/users/register-new-user";

            JsonRequest jsonRequest = JsonRequest.newRequestWithParams(context, Request.Method.POST, url, null, postParams, new JsonRequest.JsonCallback() {
                @Override
                public void onMessage(String message) {
                    Log.e("DCC.Users", "" + message);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    Log.d("DCC.Users", "" + response.toString());
                }
            });
            jsonRequest.send();
        }

        /**
         * Sends the token and uid as body parameters; the reply is only logged.
         */
        public void updateTokenId(String uid, String tokenId) {
            String url = ApiConfig.BASE_URL +"/v3/users/update-token-id";

            JsonRequest jsonRequest = JsonRequest.newRequest(context, Request.Method.POST, url, new JsonRequest.JsonCallback() {
                @Override
                public void onMessage(String errorMessage) {
                    Log.e("DCC.Users", "UpdateToken:" + errorMessage);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    Log.d("DCC.Users", "UpdateToken:" + response.toString());

                }
            });
            jsonRequest.putBodyParam("token_id", tokenId);
            jsonRequest.putBodyParam("uid", uid);
            jsonRequest.send();
        }

        /**
         * Nested inside UserService but independent of it; it keeps its own Context for reading
         * and editing profiles.
         */
        public static class ProfileService {
            private final Context context;

            public ProfileService(Context context) {
                this.context = context;
            }

            /**
             * Reads only the first element of data. Counts and points stay as strings from
             * getString, and verified_account must be readable by getBoolean.
             */
            public void getProfile(String username, ProfileCallback callback) {
                String url = ApiConfig.BASE_URL+ "/v3/profile/u/" + username;
                JsonRequest request = JsonRequest.newCachedRequest(context, url, new JsonRequest.JsonCallback() {
                    @Override
                    public void onMessage(String message) {
                        callback.onError(message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray array = response.getJSONArray("data");
                            // An empty data array reports onError with the fixed text Error.
                            if (array.length() < 1) {
                                callback.onError("Error");
                                return;
                            }
                            JSONObject object = array.getJSONObject(0);
                            String username = object.getString("username");
                            String face = object.getString("icon");
                            String headerImage = object.getString("headerImage");
                            String currentlyWatchingListCount = object.getString("currentlyWatchingListCount");
                            String onHoldListCount = object.getString("onHoldListCount");
                            String completedListCount = object.getString("animeCompletedListCount");
                            String totalPoints = object.getString("total");
                            boolean isVerifiedAccount = object.getBoolean("verified_account");


                            UserProfile userProfile = new UserProfile(username, face, headerImage, currentlyWatchingListCount, onHoldListCount, completedListCount, totalPoints, isVerifiedAccount);

                            callback.onProfileLoaded(userProfile);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
                request.send();
            }
            /**
             * Only non-null arguments become POST parameters, so passing null for username leaves
             * the key out instead of sending an empty value.
             */
            public void updateUserInfo(String uid, String username) {
                final HashMap<String, String> postParams = new HashMap<>();

                if (uid != null) {
                    postParams.put("uid", uid);
                }
                if (username != null) {
                    postParams.put("username", username);
                }
                String url = ApiConfig.BASE_URL + "/v3/users/update-user-info";

                JsonRequest jsonRequest = JsonRequest.newRequestWithParams(context, Request.Method.POST, url, null, postParams, new JsonRequest.JsonCallback() {
                    @Override
                    public void onMessage(String message) {

                        // The server's message is dropped here, and only a fixed failure line is
                        // logged.
                        Log.e("DCC.Users", "Failed in update user info");
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                        Log.d("DCC.Users", "UpdateUserInfo:" + response.toString());
                    }
                });
                jsonRequest.send();
            }
        }
    }
}
