/*
 * Lists entries related to an anime, grouped by type, with a header for each group. Each
 * onAnimeLoaded result is filed under its type in groupedItems. The flat items list that the
 * adapter shows is then rebuilt from the groups, and the adapter is told to redraw. The other
 * callbacks hide the spinner, and messages and read failures also show a toast.
 */
package com.dorteza.animex.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.LinearAnimeListAdapter;
import app.callbacks.AnimeListener;
import app.models.AnimeModel;
import app.anime.request.AnimeRequests;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class RelatedActivity extends BaseActivity {

    private LinearAnimeListAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * TreeMap orders the groups by the raw type string, case-sensitively: "movie" comes before
     * "tv", but "TV" would come before "movie".
     */
    private Map<String, ArrayList<AnimeModel>> groupedItems = new TreeMap<>();
    /**
     * The same list object is handed to the adapter in onCreate, so it is cleared and refilled in
     * place, never replaced.
     */
    private ArrayList<AnimeModel> items = new ArrayList<>();

    /**
     * Holds the slug from the intent's model, which is passed to loadRelated.
     */
    private String animeId;

    /**
     * Rebuilds the flat list: for each type, a header entry (rowType 101, localized title)
     * followed by that type's items. E.g. {movie:[a], tv:[b,c]} gives [movies header, a, seasons
     * header, b, c].
     */
    private void updateGroupedItems(Map<String, ArrayList<AnimeModel>> groupedItems) {
        items.clear();
        for (Map.Entry<String, ArrayList<AnimeModel>> entry : groupedItems.entrySet()) {
            AnimeModel header = new AnimeModel();
            header.setRowType(101);
            header.setTitle(localizeSectionTitle(entry.getKey()));
            items.add(header);
            items.addAll(entry.getValue());
        }
    }

    /**
     * Lower-cases before matching, so "TV", "tv" and "anime" all get the seasons title; an
     * unmatched type such as "music" is shown unchanged.
     */
    public String localizeSectionTitle(String category) {
        switch (category.toLowerCase()) {
            case "movie":
                return getString(R.string.movies);
            case "anime":
            case "tv":
                return getString(R.string.seasons);
            case "ova":
                return getString(R.string.ova);
            case "ona":
                return getString(R.string.ona);
            case "special":
                return getString(R.string.especially);
            default:
                return category;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view);
        setTitle(getString(R.string.related));

        recyclerView = findViewById(R.id.recycler_view_recycler_view);
        progressBar = findViewById(R.id.recycler_view_progress_bar);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.recycler_view_swipe_refresh_layout);

        progressBar.setVisibility(View.VISIBLE);

        try {
            // If the model can't be read from the intent, the screen ends before the adapter or
            // the request is set up.
            animeId = AnimeModel.fromIntent(getIntent()).getSlug();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.normal(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }

        // Swipe-to-refresh is switched off; the shared layout is used only for its list and
        // spinner.
        swipeRefreshLayout.setEnabled(false);

        adapter = new LinearAnimeListAdapter(this, items);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        AnimeRequests repository = new AnimeRequests(this);

        repository.loadRelated(animeId, new AnimeListener() {
            @Override
            public void onMessage(String message) {
                // A null message falls back to the generic error text.
                ToastUtils.normal(getApplication(), message == null ?
                        getString(R.string.error_happened) : message).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onNoResults() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // Arrivals of tv t1, movie m and tv t2 give {movie:[m], tv:[t1,t2]}, and items
                // becomes [header, m, header, t1, t2]. The new list is used only the first time a
                // type is seen, and every arrival rebuilds the whole flat list.
                try {
                    ArrayList<AnimeModel> animes = new ArrayList<>();
                    if (groupedItems.get(anime.getType()) == null) {
                        animes.add(anime);
                        groupedItems.put(anime.getType(), animes);
                    } else {
                        groupedItems.get(anime.getType()).add(anime);
                    }
                    updateGroupedItems(groupedItems);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReadFailed(int code) {
                progressBar.setVisibility(View.GONE);
                // Code 101 picks the failed-in-reading text; any other code gives the generic
                // error.
                ToastUtils.normal(getApplication(), code == 101 ?
                        getString(R.string.failed_in_reading_data) : getString(R.string.error_happened)).show();
            }

        });
    }
}
