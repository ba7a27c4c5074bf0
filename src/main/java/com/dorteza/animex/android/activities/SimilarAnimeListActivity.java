/*
 * Lists anime similar to the one passed in the intent. The intent model's getMalId value is read
 * as a string, and a listener is registered on AnimeRequests. loadSimilar then delivers each
 * result through onAnimeLoaded, which appends it and refreshes the adapter. The spinner is hidden
 * by the first result or by any of the ending callbacks.
 */
package com.dorteza.animex.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AnimeListAdapter;
import app.callbacks.AnimeListener;
import app.models.AnimeModel;
import app.anime.request.AnimeRequests;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class SimilarAnimeListActivity extends BaseActivity {


    private AnimeListAdapter adapter;

    private AnimeRequests similarAnimeLoader;

    private String animeId;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;

    /**
     * Shared with the adapter, which reads it as results are appended.
     */
    private ArrayList<AnimeModel> similarAnimes = new ArrayList<>();

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view);

        recyclerView = findViewById(R.id.recycler_view_recycler_view);
        swipeRefresh = findViewById(R.id.recycler_view_swipe_refresh_layout);
        progressBar = findViewById(R.id.recycler_view_progress_bar);
        // The refresh gesture is disabled, so the list is loaded only once per screen.
        swipeRefresh.setEnabled(false);

        try {
            // The numeric id is turned into text, so 5114 becomes "5114"; if the model can't be
            // read from the intent, the screen finishes.
            animeId = String.valueOf(AnimeModel.fromIntent(getIntent()).getMalId());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.normal(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }

        setLoading(true);

        adapter = new AnimeListAdapter(this, similarAnimes) {
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        similarAnimeLoader = new AnimeRequests(this);

        // Results come only through this listener, which is set before loadSimilar is called
        // below.
        similarAnimeLoader.setListener(new AnimeListener() {

            @Override
            public void onMessage(String message) {
                setLoading(false);
                ToastUtils.normal(getApplication(), message).show();
            }

            @Override
            public void onNoResults() {
                setLoading(false);
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // Each result is appended in arrival order, and then the whole list is redrawn.
                similarAnimes.add(anime);
                setLoading(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onReadFailed(int code) {
                setLoading(false);
                // Only code 101 shows a toast; any other code just hides the spinner.
                if (code == 101) {
                    ToastUtils.normal(getApplication(), getString(R.string.failed_in_reading_data)).show();
                }
            }
        });

        similarAnimeLoader.loadSimilar(animeId);
    }
}
