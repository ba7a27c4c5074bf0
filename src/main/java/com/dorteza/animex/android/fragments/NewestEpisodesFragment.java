package com.dorteza.animex.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiConfig;
import app.adapters.NewestEpisodesAdapter;
import app.models.AnimeModel;
import app.models.EpisodeModel;
import app.net.json.JsonRequest;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.episodes.list.EpisodesListActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.FavoritesManager;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the newest episodes page by page, starting at page 0. Each response is appended to the
 * same list, and the paging flags, refresh spinner and adapter loading row are all reset through
 * finishLoading().
 */
public class NewestEpisodesFragment extends BaseRecyclerFragment {

    private final ArrayList<EpisodeModel> episodes = new ArrayList<>();
    private JsonRequest episodesLoader;
    private NewestEpisodesAdapter adapter;

    /**
     * Shared by the first load, onRefresh() and onLoadMore(), so every successful page lands in the
     * same episodes list.
     */
    private final JsonRequest.JsonCallback loadListener = new JsonRequest.JsonCallback() {

        /*
         * Runs 2 seconds after a failed load:
         * load more is enabled again only when there is more than one item.
         */
        private void updateHasMoreAfterDelay() {
            loadMoreEnabled = episodes.size() > 1;
        }

        private void updateHasMore() {
            // Same rule as after an API error: with zero or one episode, load more stays off.
            loadMoreEnabled = episodes.size() > 1;
        }

        private void retryLoad(ThemedSweetAlert alert, SweetAlertDialog sweetAlertDialog) {
            // Ignore the dismissal event trigger since we're
            // dismissing and reloading, so we don't finish the activity
            alert.setOnDismissListener(null);
            sweetAlertDialog.dismissWithAnimation();
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }

        // Getting the activity can return null once the fragment is detached, so finishing it is
        // guarded.
        private void exitOnError(SweetAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismissWithAnimation();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        // Set only on the empty-list failure dialog. Dismissing it any other way also closes the
        // screen, because there is nothing to show behind it.
        private void finishOnDismiss(DialogInterface dialogInterface) {
            dialogInterface.dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onApiError(JSONObject apiResponse, String message) {
            super.onApiError(apiResponse, message);
            Log.e("NewestEpisodesFragment", "apiError: " + message);
            // disable load more
            loadMoreEnabled = false;
            // re-enable load more after 2s
            new Handler().postDelayed(this::updateHasMoreAfterDelay, 2000);
            // stop the loading state and show the error state
            finishLoading(true);
            // A null message only shows the adapter error state, with no dialog. isVisible() keeps
            // a hidden fragment from raising one.
            if (message != null && getActivity() != null && isVisible()) {
                ThemedSweetAlert sweetAlertDialog = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setContentText(message);
                sweetAlertDialog.hideConfirmButton();
                sweetAlertDialog.show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            Log.e("NewestEpisodesFragment", "onFailure: " + e.getMessage(), e.getCause());
            // disable load more
            loadMoreEnabled = false;
            // re-enable load more after 2s
            new Handler().postDelayed(this::updateHasMore, 2000);
            // stop the loading state and show the error state
            finishLoading(true);
            if (getActivity() != null && isVisible()) {
                String errorMessage = e.getMessage() != null ? e.getMessage() : getString(R.string.error_on_loading);
                // Episodes already on screen stay, and the error is only a toast. With an empty
                // list, the dialog offers retry or exit.
                if (episodes.size() > 0) {
                    ToastUtils.normal(getActivity(), errorMessage).show();
                } else {
                    ThemedSweetAlert alert = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    alert.setContentText(errorMessage);
                    alert.setConfirmText(getString(R.string.retry));
                    alert.setConfirmClickListener(sweetAlertDialog12 -> retryLoad(alert, sweetAlertDialog12));
                    alert.setCancelText(getString(R.string.exit));
                    alert.setCancelClickListener(this::exitOnError);
                    alert.setOnDismissListener(this::finishOnDismiss);
                    alert.show();
                }
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray results = response.getJSONArray("data");
                // An empty page marks the end of the data. loading is left true here, and only
                // onRefresh() sets it back to false.
                if (results.length() < 1) {
                    // end of data
                    loading = true;
                    finishLoading(false);
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Items are appended, not replaced, so page N extends pages 0..N-1. onRefresh()
                // clears the list before asking for page 0 again.
                for (int i = 0; i < results.length(); i++) {
                    episodes.add(new EpisodeModel(results.getJSONObject(i)));
                }
                finishLoading(false);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("NewestEpisodesFragment", "Failed read server response!", e.getCause());
                if (getActivity() != null && isVisible()) {
                    ToastUtils.normal(getActivity(), getString(R.string.error_happened)).show();
                }
                finishLoading(true);
            }
        }
    };

    @Override
    protected String getTitle() {
        return getString(R.string.latest_episodes_added);
    }

    /**
     * Called on every outcome (success, end of data, failure). It turns off requestInFlight, hides
     * the adapter's loading row with the given error flag and stops the refresh spinner if it is
     * running.
     */
    private void finishLoading(boolean hasError) {
        requestInFlight = false;
        adapter.setLoading(false, hasError);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Example: page 2 gives API_URL + "/v3/episodes/newest-episodes/2".
     */
    private String buildPageUrl(int page) {
        return ApiConfig.BASE_URL + "/v3/episodes/newest-episodes/" + page;
    }

    @Override
    public void onRefresh() {
        loadMoreEnabled = true;
        // The in-flight request is cancelled before the list is cleared. Otherwise a late page
        // from it could be appended to the rebuilt list.
        episodesLoader.cancel();
        requestInFlight = true;
        loading = false;
        episodes.clear();
        adapter.notifyDataSetChanged();
        episodesLoader.setUrl(buildPageUrl(0));
        // onRefresh() allows the cache, while the first load and load more set skip cache to true.
        episodesLoader.setSkipCache(false);
        episodesLoader.send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        swipeRefresh.setRefreshing(true);
        // The one request object is built here. onRefresh() and onLoadMore() reuse it, only swapping
        // the URL.
        episodesLoader = JsonRequest.newCachedRequest(getActivity(), buildPageUrl(0), loadListener);
        episodesLoader.setShouldCache(true);
        episodesLoader.setSkipCache(true);
        episodesLoader.send();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is null if the fragment is destroyed before onCreateView() ran.
        if (episodesLoader != null)
            episodesLoader.cancel();
    }

    @Override
    public void onLoadMore(int page) {
        requestInFlight = true;
        // The loading row is shown before the request so the user sees progress at the list end.
        adapter.setLoading(true, true);
        episodesLoader.setUrl(buildPageUrl(page));
        episodesLoader.setSkipCache(true);
        episodesLoader.send();
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        // The adapter field is assigned here, and the load callback calls it on every response.
        return adapter = new NewestEpisodesAdapter(getActivity(), episodes, recyclerView) {
            @Override
            protected void openEpisode(EpisodeModel episode) {
                super.openEpisode(episode);
                if (getActivity() != null) {
                    Intent list = new Intent(getActivity(), EpisodesListActivity.class);
                    // The list screen gets a minimal AnimeModel with only the slug, the title and
                    // the current favorite state.
                    AnimeModel anime = new AnimeModel();
                    anime.setSlug(episode.getSlug());
                    anime.setTitle(episode.getName());
                    anime.setFavorite(FavoritesManager.getInstance(getActivity()).isFavorite(episode.getSlug()));
                    list.putExtras(AnimeModel.toBundle(anime));
                    startActivity(list);
                }
            }
        };
    }
}
