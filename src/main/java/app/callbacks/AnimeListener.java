package app.callbacks;

import app.models.AnimeModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks for loading one anime: start, progress, messages, then the loaded model. The nested
 * interfaces cover download, list, grouped and search results.
 */
public interface AnimeListener {
    void onAnimeLoaded(AnimeModel result);

    public void onMessage(String message);

    public void onStarted();

    public void onProgress(int progress);

    interface DownloadCallback {

        void onAnimeLoaded(AnimeModel result);

        void onMessage(String message);

        void onStarted();

        void onProgress(int progress2);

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
