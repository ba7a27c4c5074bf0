package app.callbacks;

import app.models.AnimeModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks for loading anime: each loaded model, messages, an empty result and a read failure
 * (code 101). The nested interfaces cover user lists, filters, grouped and search results.
 */
public interface AnimeListener {
    void onAnimeLoaded(AnimeModel result);

    public void onMessage(String message);

    public void onNoResults();

    public void onReadFailed(int code);

    interface UserListCallback {

        void onAnimeLoaded(AnimeModel result);

        void onMessage(String message);

        void onNoResults();

        void onReadFailed(int code);

        void onListCountLoaded(int count);
    }

    public interface AnimeListCallback {
        void onFiltered(ArrayList<AnimeModel> results);

        void onFilterFailed();
    }

    /**
     * Grouped results are keyed by an integer. The error path carries only a message.
     */
    public interface GroupedCallback {
        void onGrouped(HashMap<Integer, ArrayList<AnimeModel>> results);

        void onError(String error);
    }

    public interface SearchCallback {
        void onResults(ArrayList<AnimeModel> results);

        void onError(String error);
    }
}
