package com.dorteza.animex.android.fragments;

import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AnimeListAdapter;
import app.callbacks.AnimeListener;
import app.models.AnimeModel;
import app.anime.request.AnimeRequests;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class MostWatchedFragment extends FilterableRecyclerFragment {

    /**
     * Static, so the list outlives this fragment instance. When it is already filled, the next
     * instance only sets page 110 instead of loading from the network.
     */
    private static ArrayList<AnimeModel> animes = new ArrayList<>();
    private AnimeListAdapter adapter;
    private AnimeRequests loader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisible(true);
        getActivity().setTitle(getString(R.string.most_watched));
        getSwipeRefresh().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh clears the shared list and requests type 110 again from scratch.
                setRequestInFlight(true);
                animes.clear();
                adapter.notifyDataSetChanged();
                // reload the data.
                loader.loadByType(110);
            }
        });
        adapter = new AnimeListAdapter(getActivity(), getRecyclerView(), animes) {
        };
        getRecyclerView().setAdapter(adapter);

        loader = new AnimeRequests(getActivity());
        loader.setListener(new AnimeListener() {
            @Override
            public void onMessage(String error) {
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(), error == null ? getString(R.string.unknown_error) : error).show();
                }
                // The progress bar, adapter and spinner are reset only while a request is in flight.
                if (isRequestInFlight()) {
                    setProgressVisible(false);
                    adapter.setLoading(false);
                    if (getSwipeRefresh().isRefreshing()) {
                        getSwipeRefresh().setRefreshing(false);
                    }
                    setRequestInFlight(false);
                }
            }

            @Override
            public void onNoResults() {
                // no animes
                setProgressVisible(false);
                setRequestInFlight(false);
                // On an empty result, the request is done and loading is left true.
                setLoading(true);
                adapter.setLoading(false);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // Called once per anime, so each one is appended. The request counts as done after the
                // first one arrives.
                if (isRequestInFlight()) {
                    setProgressVisible(false);
                    adapter.setLoading(false);
                }
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
                animes.add(anime);
                adapter.notifyDataSetChanged();
                // the request is done.
                setRequestInFlight(false);
            }

            @Override
            public void onReadFailed(int code) {
                // Only code 101 shows the read-failure toast. Other codes are ignored.
                if (code == 101 && getActivity() != null) {
                    ToastUtils.normal(getActivity(), getString(R.string.failed_in_reading_data)).show();
                }
            }
        });
        if (animes.size() < 1) {
            loader.loadByType(110);
        } else {
            setProgressVisible(false);
            setRequestInFlight(false);
            loader.setListType(110);
        }
    }
}
