/*
 * Loads anime with type code 108 once into a static list and shows them without refresh or paging.
 * A later instance finds the list non-empty and reuses the rows.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;

import app.adapters.AnimeListAdapter;
import app.anime.request.AnimeRequests;
import app.callbacks.AnimeListener;
import app.models.AnimeModel;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class AnimeRecommendationsFragment extends FilterableRecyclerFragment {
    /**
     * Static, so the rows survive a new instance and are not fetched again.
     */
    private static ArrayList<AnimeModel> recommendations = new ArrayList<>();
    private AnimeListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.anime_recommendations));
        setProgressVisible(true);
        adapter = new AnimeListAdapter(getActivity(),recommendations){};
        getRecyclerView().setAdapter(adapter);
        // Swipe-refresh is disabled, so the only load is the one started below.
        getSwipeRefresh().setEnabled(false);

        AnimeRequests api = new AnimeRequests(getActivity());
        api.setListener(new AnimeListener() {
            @Override
            public void onNoResults() {
                setProgressVisible(false);
                setRequestInFlight(false);
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // Each loaded anime is appended to the list and hides the progress bar.
                recommendations.add(anime);
                setProgressVisible(false);
                adapter.notifyDataSetChanged();
                setRequestInFlight(false);
            }

            @Override
            public void onReadFailed(int code) {
                if (code == 101 && getActivity() != null){
                    ToastUtils.normal(getActivity(),getString(R.string.failed_in_reading_data)).show();
                }

                setRequestInFlight(false);
                setProgressVisible(false);
            }

            @Override
            public void onMessage(String message) {
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(),(message == null) ?
                            getString(R.string.error_on_loading) : message)
                            .show();
                }
                setRequestInFlight(false);
                setProgressVisible(false);
            }
        });

        // Loads only while the list is empty; when rows are kept, only the progress bar is hidden.
        if (recommendations.size() < 1){
            api.loadByType(108);
        } else {
            setProgressVisible(false);
            setRequestInFlight(false);
        }
        // Endless scroll is off and this class has no onLoadMore override, so no more pages are
        // requested.
        setEndlessScroll(false);
    }
}
