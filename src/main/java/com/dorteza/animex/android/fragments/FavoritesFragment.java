/*
 * Shows a list of favourite anime with pull-to-refresh and paging in steps of 20. buildRequestUrl
 * picks the source. A uid, given, restored from arguments or taken from the signed-in session,
 * asks the server favourites endpoint with a start_from offset. Without one, keys from the local
 * FavoritesDatabase are sent in slices of 20. One JsonRequest is reused by changing its URL.
 * loadCallback parses the response's "data" array into favorites, and any error turns paging off
 * for two seconds.
 */
package com.dorteza.animex.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AnimeListAdapter;
import app.anime.request.AuthSession;
import app.config.ApiConfig;
import app.models.AnimeModel;
import app.net.json.JsonRequest;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.FavoritesDatabase;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends BaseRecyclerFragment {

    /**
     * Rows shown by the adapter; refresh clears it and each successful page appends to it.
     */
    private final ArrayList<AnimeModel> favorites = new ArrayList<>();
    private AuthSession userSession;
    private JsonRequest loader;
    /**
     * Null until given, restored or taken from the session; once set, buildRequestUrl keeps using
     * it.
     */
    private String uid;
    private AnimeListAdapter adapter;

    public FavoritesFragment() {
    }

    /**
     * The uid goes into both the field and the arguments, so a re-created fragment can recover it
     * in onCreateView.
     */
    private FavoritesFragment(String uid) {
        this.uid = uid;
        Bundle arguments = new Bundle();
        arguments.putString("uid", uid);
        setArguments(arguments);
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    public static FavoritesFragment newInstanceForUser(String uid) {
        return new FavoritesFragment(uid);
    }


    /**
     * Returns null when nothing can be loaded. Example with no uid and 45 local favourites,
     * startFrom 20: keys 20 to 39 are taken, and "[a, b]" from toString becomes "a,b". With 40
     * favourites and startFrom 40 the slice is empty and null is returned.
     */
    private String buildRequestUrl(int startFrom) {

        // The session uid fills in only when none was given, so a list opened for a given user
        // keeps that uid.
        if (userSession.isSignedIn() && uid == null) {
            uid = userSession.getUid();
        }
        if (uid != null) {
            // A builder with only query parameters renders as "?uid=…&start_from=…", with the
            // values encoded, and that is appended to the path.
            Uri uri = new Uri.Builder().appendQueryParameter("uid", uid)
                    .appendQueryParameter("start_from", String.valueOf(startFrom)).build();
            return ApiConfig.BASE_URL + "/v3/favorite/request" + uri.toString();
        }

        ArrayList<FavoritesDatabase.Favorite> favList = new FavoritesDatabase(getActivity()).getFavorites();
        if (favList.size() < 1) {
            return null;
        }
        ArrayList<String> keyList = new ArrayList<>();
        for (int i = startFrom; i < (startFrom + 20) && i < favList.size(); i++) {
            keyList.add(favList.get(i).getKey());
        }

        if (keyList.size() < 1) {
            return null;
        }
        return ApiConfig.BASE_URL + "/v3/animes/?keys=" + keyList.toString().replace(" ", "").replace("[", "").replace("]", "");
    }

    @Override
    public void onRefresh() {

        loadMoreEnabled = true;
        if (loader != null) {
            loader.cancel();
        }
        requestInFlight = true;
        loading = false;
        favorites.clear();
        adapter.notifyDataSetChanged();

        String apiUrl = buildRequestUrl(0);
        if (apiUrl != null) {
            // The loader is still null when onCreateView found nothing to load.
            if (loader == null) {
                loader = JsonRequest.newCachedRequest(getActivity(), apiUrl, loadCallback);
            }
            loader.setUrl(apiUrl);
            loader.send();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.favorite);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // buildRequestUrl reads userSession, so it must exist before the first URL is built here
        // or in onRefresh.
        userSession = new AuthSession();
        // A fragment the system re-creates gets the given uid back from its arguments.
        if (uid == null && getArguments() != null) {
            uid = getArguments().getString("uid");
        }

        // show loading progress
        swipeRefresh.setRefreshing(true);
        // A view rebuilt on the same instance loads the first page again, so the old rows go.
        favorites.clear();

        String apiUrl = buildRequestUrl(0);
        if (apiUrl != null) {
            // One request object is created here, or by the first onRefresh() that has something to
            // load. onRefresh() and onLoadMore() reuse it by changing its URL.
            loader = JsonRequest.newCachedRequest(getActivity(), apiUrl, loadCallback);
            loader.send();
        } else {
            swipeRefresh.setRefreshing(false);
        }
        return rootView;
    }

    /**
     * Cancelling stops a pending response from reaching callbacks after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            loader.cancel();
        }
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        // Also kept in the field that onRefresh, onLoadMore and loadCallback use.
        adapter = new AnimeListAdapter(getActivity(), recyclerView, favorites) {};
        return adapter;
    }

    @Override
    public void onLoadMore(int current_page) {
        if (current_page < 20) {
            return;
        }

        String apiUrl = buildRequestUrl(current_page);
        // No more local keys to send, so no request starts and the in-flight flag stays as it was.
        if (apiUrl == null) {
            return;
        }

        requestInFlight = true;
        adapter.updateLoading(true, true);
        loader.setUrl(apiUrl);
        loader.send();
    }

    private final JsonRequest.JsonCallback loadCallback = new JsonRequest.JsonCallback() {
        @Override
        public void onApiError(JSONObject response, String error) {
            super.onApiError(response, error);
            Log.e("FavoriteFragment", "apiError: " + error);
            // disable paging
            loadMoreEnabled = false;
            new Handler().postDelayed(() -> loadMoreEnabled = favorites.size() > 1, 2000);

            requestInFlight = false;
            adapter.updateLoading(false, true);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // The warning dialog appears only when the server gave an error text.
            if (error != null && getActivity() != null) {
                ThemedSweetAlert alert = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
                alert.setContentText(error);
                alert.hideConfirmButton();
                alert.show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            Log.e("FavoriteFragment", "onFailure: " + e.getMessage(), e.getCause());

            // disable paging
            loadMoreEnabled = false;

            new Handler().postDelayed(() -> loadMoreEnabled = favorites.size() > 1, 2000);

            requestInFlight = false;
            adapter.updateLoading(false, true);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            if (getActivity() != null) {
                String point = (e.getMessage() != null) ? e.getMessage() : getString(R.string.error_on_loading);
                if (favorites.size() > 0) {
                    ToastUtils.normal(getActivity(), point).show();
                } else {
                    ThemedSweetAlert themedSweetAlert = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    themedSweetAlert.setContentText(point);
                    themedSweetAlert.setConfirmText(getString(R.string.retry));
                    themedSweetAlert.setConfirmClickListener(sDialog -> {
                        themedSweetAlert.setOnDismissListener(null);
                        sDialog.dismissWithAnimation();
                        swipeRefresh.setRefreshing(true);
                        onRefresh(); // reload
                    });
                    themedSweetAlert.setCancelText(getString(R.string.close));
                    themedSweetAlert.setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
                    themedSweetAlert.show();
                }
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray movies = response.getJSONArray("data");
                if (movies.length() < 1) {
                    loading = true;
                    requestInFlight = false;
                    adapter.updateLoading(false, true);
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    return;
                }
                // The session state is read once per page and passed to every model built from
                // that page.
                boolean authorized = userSession.isSignedIn();
                for (int i = 0; i < movies.length(); i++) {
                    favorites.add(new AnimeModel(movies.getJSONObject(i), authorized, getActivity()));
                }

                requestInFlight = false;
                adapter.updateLoading(false, false);
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FavoriteFragment", "Failed read server response!", e.getCause());
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(), getString(R.string.failed_in_reading_data)).show();
                }

                requestInFlight = false;
                adapter.updateLoading(false, true);
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    };
}
