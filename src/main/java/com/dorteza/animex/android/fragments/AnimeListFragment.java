/*
 * Browses anime loaded with type code 101 with endless paging, and adds a search mode and genre,
 * year, highest-rated and studio filters on the same recycler view. Browse and filter rows share
 * animeResults and animeAdapter, while search rows live in searchResults behind searchAdapter. The
 * view swaps between the two adapters, turning endless scroll on for browse and off for search.
 * Each filter reuses the single AnimeRequests object: it sets a query name, a category and a count
 * of 0, attaches fetchListener and calls filterAnime. Both lists belong to the instance, so each
 * creation loads afresh.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AnimeListAdapter;
import app.anime.request.AnimeRequests;
import app.callbacks.AnimeListener;
import app.callbacks.FilterItemsCallback;
import app.callbacks.FilterListCallback;
import app.callbacks.StringCallback;
import app.models.AnimeModel;
import app.models.FilterItem;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class AnimeListFragment extends FilterableRecyclerFragment {

    /**
     * Per-instance and final, unlike the static lists of the other list fragments. Filters clear
     * and refill this list, and search never touches it.
     */
    private final ArrayList<AnimeModel> animeResults = new ArrayList<>();
    private final ArrayList<AnimeModel> searchResults = new ArrayList<>();

    private AnimeListAdapter searchAdapter;
    private AnimeListAdapter animeAdapter;
    private AnimeRequests api;

    /**
     * Both paths first empty the search list. A blank query, such as three spaces that trim to
     * nothing, sends no request and returns to browse mode with endless scroll on. Any other query
     * is passed to search untrimmed.
     */
    private void performSearch(String query){
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();

        if (!query.trim().isEmpty()){
            setRequestInFlight(true);
            setProgressVisible(true);
            api.search(query, 101);
        } else {
            // animeResults was left alone during the search, so the browse rows reappear as they
            // were.
            getRecyclerView().setAdapter(animeAdapter);
            setEndlessScroll(true);
            animeAdapter.notifyDataSetChanged();
            /* Exit search mode */
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisible(true);
        getActivity().setTitle(getString(R.string.anime_list));
        getSwipeRefresh().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh started while search results show switches back to the browse adapter
                // first, so the reloaded rows are visible.
                if (getRecyclerView().getAdapter() != animeAdapter){
                    getRecyclerView().setAdapter(animeAdapter);
                    setEndlessScroll(true);
                }
                // Paging restarts at 0 and the browse rows are cleared before loadByType, so the
                // reloaded rows replace them rather than follow them.
                api.setTotalCount(0);
                setRequestInFlight(true);
                setLoading(false);
                animeResults.clear();
                animeAdapter.notifyDataSetChanged();
                api.loadByType(101);
            }
        });

        // Both adapters are built once per view and swapped on the same recycler view. Each wraps
        // its own list object, so adding to that list and notifying shows the new rows.
        animeAdapter = new AnimeListAdapter(getActivity(),getRecyclerView(),animeResults) {};
        searchAdapter = new AnimeListAdapter(getActivity(),getRecyclerView(),searchResults) {};
        getRecyclerView().setAdapter(animeAdapter);

        api = new AnimeRequests(getActivity());
        api.setListener(new AnimeListener() {
            @Override
            public void onNoResults() {
                setProgressVisible(false);
                setRequestInFlight(false);
                setLoading(true);
                animeAdapter.updateLoading(false,true);

                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // Every row ends with setRequestInFlight(false). With that flag read back here,
                // only the first row of a load hides the progress bar and calls
                // updateLoading(false,false).
                if (isRequestInFlight()){
                    setProgressVisible(false);
                    animeAdapter.updateLoading(false,false);
                }

                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }
                animeResults.add(anime);
                animeAdapter.notifyDataSetChanged();
                setRequestInFlight(false);
            }

            @Override
            public void onReadFailed(int code) {
                // Only code 101 shows a toast; every code clears the flags, calls
                // updateLoading(false,true) and stops a running refresh.
                if (code == 101){
                    if (getActivity() != null) {
                        ToastUtils.normal(
                                getActivity(),
                                getString(R.string.failed_in_reading_data)
                        ).show();
                    }
                }

                setProgressVisible(false);
                setRequestInFlight(false);
                animeAdapter.updateLoading(false,true);

                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onMessage(String message) {
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(),
                            (message == null) ?
                                    getString(R.string.unknown_error) : message
                            )
                            .show();
                }

                setProgressVisible(false);
                setRequestInFlight(false);
                animeAdapter.updateLoading(false,true);

                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }
            }
        });
        // Browse mode starts with endless scroll on. Search results turn it off, and each switch
        // back to animeAdapter turns it on again.
        setEndlessScroll(true);

        // Both calls run on every creation. The list is per-instance, so there are no kept rows to
        // choose between as in the watching and on-hold lists; a view rebuilt on the same instance
        // drops its old rows first.
        animeResults.clear();
        api.setListType(101);
        api.loadByType(101);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call Android does not call onCreateOptionsMenu, so the search view and
        // filter items would not be set up.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onLoadMore(int currentPage) {
        // Load-more requests below 20 are ignored
        if (currentPage < 20){return;}

        // Only pages from 20 upward reach this point. They use refreshAnime rather than reload.
        setRequestInFlight(true);
        // For example, a currentPage of 20 sets a total count of 20 before refreshAnime runs.
        animeAdapter.updateLoading(true,true);
        api.setTotalCount(currentPage);
        api.refreshAnime();
    }

    /**
     * This is the shared callback for every filter action. onFiltered appends, so each caller
     * clears animeResults before calling filterAnime.
     */
    private final AnimeListener.AnimeListCallback fetchListener = new AnimeListener.AnimeListCallback() {
        @Override
        public void onFilterFailed() {
            setProgressVisible(false);
            // A filter picked while search results show brings the browse list back.
            if (getRecyclerView().getAdapter() != animeAdapter){
                getRecyclerView().setAdapter(animeAdapter);
                setEndlessScroll(true);
            }
            animeAdapter.notifyDataSetChanged();
            // The flags end as in onNoResults: nothing in flight, setLoading(true) and
            // updateLoading(false,true).
            setRequestInFlight(false);
            setLoading(true);
            animeAdapter.updateLoading(false,true);

            // The list is checked when onFilterFailed fires. If it is still empty then, the no-result
            // toast is shown.
            if (animeResults.size() < 1){
                if (getActivity() != null) {
                    ToastUtils.info(getActivity(), getString(R.string.no_result)).show();
                }
            }
        }

        @Override
        public void onFiltered(ArrayList<AnimeModel> results) {
            // Results are appended, and the caller that started the filter already cleared the
            // list, so a new filter's rows replace the previous ones. The switch back to
            // animeAdapter matters when a filter is picked while search results show.
            setProgressVisible(false);
            if (getRecyclerView().getAdapter() != animeAdapter){
                getRecyclerView().setAdapter(animeAdapter);
                setEndlessScroll(true);
            }
            animeAdapter.updateLoading(false,false);
            animeResults.addAll(results);
            animeAdapter.notifyDataSetChanged();
            setRequestInFlight(false);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the main menu and wires its search action; the filter items are handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.main, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        AnimeListener.SearchCallback searchListener = new AnimeListener.SearchCallback() {
            @Override
            public void onResults(ArrayList<AnimeModel> results) {
                // Each result set replaces the previous one. Null results leave the search list
                // empty but still switch to the search adapter.
                searchResults.clear();
                setRequestInFlight(false);
                setProgressVisible(false);

                if (results != null){
                    searchResults.addAll(results);
                }

                // When results first arrive in browse mode, the adapter switches and endless
                // scroll is turned off. It stays off while search results are showing.
                if (getRecyclerView().getAdapter() != searchAdapter){
                    getRecyclerView().setAdapter(searchAdapter);
                    setEndlessScroll(false);
                } else {
                    setEndlessScroll(false);
                }

                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
                // A null error message shows nothing, and the progress bar and in-flight flag are
                // left as they are.
                if (message != null) {
                    if (getActivity() != null) {
                        ToastUtils.info(getActivity(), message).show();
                    }
                }
            }
        };

        // The search callback is attached only here, when the menu is built, which happens before
        // the search view can submit a query.
        api.setSearchCallback(searchListener);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searches run only on submit; onQueryTextChange returns false and starts nothing
                // while the user types.
                performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_genres) {
            // The loading dialog covers the genre fetch, and both the loaded path and the error
            // path dismiss it.
            getLoadingDialog().show();
            api.loadGenres(new FilterItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<FilterItem> items) {
                    getLoadingDialog().dismiss();
                    showGenreFilter(items, new StringCallback() {
                        @Override
                        public void onResult(String uri) {
                            // Every filter follows this order: clear rows, mark a request, set the
                            // query name and category, reset the count to 0, attach fetchListener,
                            // then call filterAnime. That way the api holds all settings before
                            // the request starts.
                            animeResults.clear();
                            animeAdapter.notifyDataSetChanged();
                            setLoading(false);
                            setRequestInFlight(true);
                            setProgressVisible(true);
                            api.setQuery("filter_by_genres");
                            api.setCategory(uri);
                            api.setTotalCount(0);
                            api.setListCallback(fetchListener);
                            api.filterAnime();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    if (getActivity() != null) {
                        ToastUtils.normal(
                                getActivity(),
                                (message == null) ? getString(R.string.error_happened) : message
                        ).show();
                    }

                    getLoadingDialog().dismiss();
                }
            });
        } else if (item.getItemId() == R.id.action_sort_by_year){
            showYearFilter(new StringCallback() {
                @Override
                public void onResult(String uri) {
                    // A null uri starts no filter and leaves the list untouched.
                    if (uri == null){return;}
                    setRequestInFlight(true);
                    setProgressVisible(true);
                    setLoading(false);
                    animeResults.clear();
                    animeAdapter.notifyDataSetChanged();
                    api.setQuery("filter_by_years");
                    api.setCategory(uri);
                    api.setTotalCount(0);
                    api.setListCallback(fetchListener);
                    api.filterAnime();
                }
            });
        } else if (item.getItemId() == R.id.action_sort_by_highest_rated){
            // Highest rated needs no picker, so it runs at once and sets no category.
            animeResults.clear();
            animeAdapter.notifyDataSetChanged();
            setRequestInFlight(true);
            setProgressVisible(true);
            setLoading(false);
            api.setQuery("filter_by_highest_rated");
            api.setTotalCount(0);
            api.setListCallback(fetchListener);
            api.filterAnime();
        } else if (item.getItemId() == R.id.action_sort_by_studios){
            // Unlike the genre path, the dialog is shown only if it is not already showing.
            if (!getLoadingDialog().isShowing()) {
                getLoadingDialog().show();
            }
            api.loadStudios(new FilterListCallback() {
                @Override
                public void onError(String message) {
                    if (getActivity() != null) {
                        ToastUtils.normal(
                                getActivity(),
                                (message == null) ? getString(R.string.error_happened) : message
                        ).show();
                    }

                    getLoadingDialog().dismiss();
                }

                @Override
                public void onFiltersLoaded(ArrayList<FilterItem> filters) {
                    getLoadingDialog().dismiss();
                    showStudioFilter(filters, new StringCallback() {
                        @Override
                        public void onResult(String uri) {
                            animeResults.clear();
                            animeAdapter.notifyDataSetChanged();
                            setLoading(false);
                            setRequestInFlight(true);
                            setProgressVisible(true);
                            api.setQuery("filter_by_studio");
                            api.setCategory(uri);
                            api.setTotalCount(0);
                            api.setListCallback(fetchListener);
                            api.filterAnime();
                        }
                    });
                }
            });
        }

        // Every item, whether handled here or not, reports true, so the selection counts as
        // consumed.
        return true;
    }
}
