/*
 * Shows the anime from the local recently viewed store, fetched in a single request that passes
 * every stored key to the animes endpoint, with no paging. onCreateView and onRefresh both clear
 * the list, rebuild the URL from the store and send it through the one loader object. loadListener
 * appends the returned anime to viewedAnimes, which the adapter from getAdapter() displays. A null
 * URL, from an empty store or a failed encoding, means nothing is sent and the refresh spinner is
 * stopped. Every request outcome, success or error, ends by stopping the spinner.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiConfig;
import app.adapters.SimpleAnimeListAdapter;
import app.models.AnimeModel;
import app.anime.request.AuthSession;
import app.net.json.JsonRequest;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.RecentlyViewedStore;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyViewedFragment extends BaseRecyclerFragment {

    /**
     * Final and shared with the adapter built in getAdapter(), so changes here followed by
     * notifyDataSetChanged() update the rows.
     */
    private final ArrayList<AnimeModel> viewedAnimes = new ArrayList<>();
    /**
     * Read once in onCreateView and passed into every AnimeModel built from a response, so a
     * refresh reuses that value.
     */
    private boolean signedIn;
    private RecentlyViewedStore recentStore;
    private JsonRequest loader;
    private SimpleAnimeListAdapter adapter;

    private final JsonRequest.JsonCallback loadListener = new JsonRequest.JsonCallback() {

        // The dialog listener is cleared before dismissing. onRefresh() then rebuilds the URL from
        // the store, so anime viewed since the last load are included.
        private void retryLoad(ThemedSweetAlert alert, SweetAlertDialog sweetAlertDialog) {
            alert.setOnDismissListener(null);
            sweetAlertDialog.dismissWithAnimation();
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }

        @Override
        public void onApiError(JSONObject apiResponse, String message) {
            super.onApiError(apiResponse, message);
            Log.e("RecentlyViewedFragment", "apiError: " + message);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            // With a null message, only the spinner is stopped and no dialog appears. The dialog
            // that does appear has no confirm button.
            if (message != null && getActivity() != null) {
                ThemedSweetAlert sweetAlertDialog = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setContentText(message);
                sweetAlertDialog.hideConfirmButton();
                sweetAlertDialog.show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            Log.e("RecentlyViewedFragment", "onFailure: " + e.getMessage(), e.getCause());
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            if (getActivity() != null) {
                String errorMessage = e.getMessage() != null ? e.getMessage() : getString(R.string.error_on_loading);
                ThemedSweetAlert alert = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
                alert.setContentText(errorMessage);
                alert.setConfirmText(getString(R.string.retry));
                alert.setConfirmClickListener(sweetAlertDialog1 -> retryLoad(alert, sweetAlertDialog1));
                alert.setCancelText(getString(R.string.close));
                // Close only dismisses the dialog and leaves the list as it is, while Retry goes
                // through retryLoad.
                alert.setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
                alert.show();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray results = response.getJSONArray("data");
                // An empty data array leaves the list empty, because it was cleared before the
                // request was sent.
                if (results.length() < 1) {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    return;
                }
                for (int i = 0; i < results.length(); i++) {
                    // Rows are appended in the order the server returns them.
                    viewedAnimes.add(new AnimeModel(results.getJSONObject(i), signedIn, getActivity()));
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("RecentlyViewedFragment", "Failed read server response!", e.getCause());
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(), getString(R.string.failed_in_reading_data)).show();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    };

    @Override
    protected String getTitle() {
        return getString(R.string.last_views);
    }

    /**
     * Builds the keys parameter from the store and creates the store on first use. Stored keys [a,
     * b, c] are reversed to [c, b, a], whose toString "[c, b, a]" loses its spaces and brackets to
     * give "c,b,a", which is encoded as "c%2Cb%2Ca".
     */
    private String buildRecentUrl() {
        if (recentStore == null) {
            recentStore = RecentlyViewedStore.create(getActivity());
        }
        ArrayList<String> recent = recentStore.getAll();
        if (recent.size() < 1) {
            return null;
        }
        Collections.reverse(recent);
        try {
            return ApiConfig.BASE_URL + "/v3/animes?keys=" + URLEncoder.encode(recent.toString()
                    .replace(" ", "")
                    .replace("[", "")
                    .replace("]", ""), "UTF-8");
        } catch (Exception e) {
            // encoding failed
            return null;
        }
    }

    @Override
    public void onRefresh() {
        // Cancels any pending request on the shared loader before clearing the list and sending a
        // new one.
        loader.cancel();
        viewedAnimes.clear();
        adapter.notifyDataSetChanged();
        String url = buildRecentUrl();
        if (url == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        loader.setUrl(url);
        // A refresh allows the cache, while the first load in onCreateView sets skip cache to
        // true.
        loader.setSkipCache(false);
        loader.send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        signedIn = new AuthSession().isSignedIn();
        loadMoreEnabled = false; // all of the animes are loaded at once, so no load more.
        swipeRefresh.setRefreshing(true);
        // A view rebuilt on the same instance loads the whole history again, so the old rows go.
        viewedAnimes.clear();
        String url = buildRecentUrl();
        // The loader is created even when url is null, because onRefresh() calls cancel() and
        // setUrl() on it without a null check.
        loader = JsonRequest.newCachedRequest(getActivity(), url, loadListener);
        loader.setShouldCache(true);
        loader.setSkipCache(true);
        if (url == null) {
            swipeRefresh.setRefreshing(false);
        } else {
            loader.send();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView ever created the loader.
        if (loader != null)
            loader.cancel();
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter = new SimpleAnimeListAdapter(getActivity(), viewedAnimes);
    }
}
