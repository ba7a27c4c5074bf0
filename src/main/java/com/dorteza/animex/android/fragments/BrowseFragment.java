/*
 * Lists anime movies (type 102) with endless paging, pull-to-refresh, search, and filters by
 * genre, year, studio and highest rating. Two adapters share one RecyclerView: adapter over movies
 * for browsing and filtering, and searchAdapter over searchResults. Showing search results turns
 * endless scroll off, and each return to the main adapter turns it back on. A single AnimeRequests
 * loader serves every request. Its listener takes items one at a time from loadByType,
 * loadCallback takes filter batches, and the search callback set in onCreateOptionsMenu takes
 * search results. Each new listing clears movies, resets the loader's total count to 0 and marks a
 * request in flight before calling it.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AnimeListAdapter;
import app.anime.request.AnimeRequests;
import app.callbacks.AnimeListener;
import app.callbacks.FilterItemsCallback;
import app.callbacks.FilterListCallback;
import app.models.AnimeModel;
import app.models.FilterItem;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class BrowseFragment extends FilterableRecyclerFragment {

    /**
     * Rows for browsing and filter results; the listener and loadCallback append to it.
     */
    private final ArrayList<AnimeModel> movies = new ArrayList<>();
    /**
     * Latest search results only; each search replaces them.
     */
    private final ArrayList<AnimeModel> searchResults = new ArrayList<>();
    private AnimeListAdapter adapter, searchAdapter;
    /**
     * Shared by every request, so each entry point sets the query, category, count and callback it
     * depends on before calling it.
     */
    private AnimeRequests loader;

    /**
     * Swipe-to-refresh handler. It brings the main adapter back if search results were showing,
     * then reloads the first page of type 102 into an empty list.
     */
    private void reload() {
        if (getRecyclerView().getAdapter() != adapter) {
            getRecyclerView().setAdapter(adapter);
            setEndlessScroll(true);
        }
        loader.setTotalCount(0);
        setRequestInFlight(true);
        // Undoes the setLoading(true) that onNoResults and onFilterFailed set when a listing runs
        // out.
        setLoading(false);
        movies.clear();
        adapter.notifyDataSetChanged();
        loader.loadByType(102);
    }
    
    
    /**
     * A null year leaves the list and loader unchanged. Otherwise it starts a year filter from
     * offset 0, with results going to loadCallback.
     */
    private void filterByYear(String year) {
        if (year == null) {
            return;
        }

        setRequestInFlight(true);
        setProgressVisible(true);
        setLoading(false);
        movies.clear();
        adapter.notifyDataSetChanged();
        loader.setQuery("filter_by_years");
        loader.setCategory(year);
        loader.setTotalCount(0);
        loader.setListCallback(loadCallback);
        loader.filterMovies();
    }

    /**
     * Old results are cleared first. A blank query, e.g. "   ", sends no request and goes back to
     * the main list with endless scroll on.
     */
    private void search(String query) {
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
        if (!query.trim().isEmpty()) {
            setRequestInFlight(true);
            setProgressVisible(true);
            loader.search(query, 102);
        } else {
            getRecyclerView().setAdapter(adapter);
            setEndlessScroll(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisible(true);
        getActivity().setTitle(getString(R.string.anime_movies));
        getSwipeRefresh().setOnRefreshListener(this::reload);
        // Both adapters hide the status and type views on each bound item.
        adapter = new AnimeListAdapter(getActivity(), getRecyclerView(), movies) {
            @Override
            protected void onItemBound(AnimeModel parent, RecyclerView.ViewHolder holder) {
                if (holder instanceof AnimeViewHolder) {
                    AnimeViewHolder vh = (AnimeViewHolder) holder;
                    vh.statusView.setVisibility(View.INVISIBLE);
                    vh.typeView.setVisibility(View.INVISIBLE);
                }
            }
        };
        searchAdapter = new AnimeListAdapter(getActivity(), getRecyclerView(), searchResults) {
            @Override
            protected void onItemBound(AnimeModel parent, RecyclerView.ViewHolder holder) {
                if (holder instanceof AnimeViewHolder) {
                    AnimeViewHolder vh = (AnimeViewHolder) holder;
                    vh.statusView.setVisibility(View.INVISIBLE);
                    vh.typeView.setVisibility(View.INVISIBLE);
                }
            }

        };
        getRecyclerView().setAdapter(adapter);
        loader = new AnimeRequests(getActivity());
        // Receives results of loadByType and refreshMovies, and each failure path resets the
        // progress, in-flight and refresh indicators.
        loader.setListener(new AnimeListener() {
            @Override
            public void onMessage(String errorException) {
                if (getActivity() != null) {
                    String msg = (errorException == null) ? getString(R.string.unknown_error) : errorException;
                    ToastUtils.normal(getActivity(), msg).show();
                }
                setProgressVisible(false);
                setRequestInFlight(false);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
                adapter.updateLoading(false, true);
            }

            @Override
            public void onNoResults() {
                setProgressVisible(false);
                setRequestInFlight(false);
                setLoading(true);
                adapter.updateLoading(false, true);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onAnimeLoaded(AnimeModel model) {
                // remove progressView
                if (isRequestInFlight()) {
                    setProgressVisible(false);
                    // The size is checked before the new item is added, so with 0 or 1 rows
                    // already listed the loading row is not updated here.
                    if (movies.size() > 1) {
                        adapter.updateLoading(false, false);
                    }
                }

                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }

                movies.add(model);
                adapter.notifyDataSetChanged();

                // The request counts as done after every single item, so the next load-more can start.
                setRequestInFlight(false);
            }

            @Override
            public void onReadFailed(int code) {
                // Only code 101 shows a message. Every code resets the progress and refresh
                // indicators.
                if (code == 101) {
                    if (getActivity() != null) {
                        ToastUtils.normal(getActivity(), getString(R.string.failed_in_reading_data)).show();
                    }
                }
                setProgressVisible(false);
                setRequestInFlight(false);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
                adapter.updateLoading(false, true);
            }
        });
        // Endless scroll starts on because the main adapter is attached first.
        setEndlessScroll(true);
        // A view rebuilt on the same instance loads the first page again, so the old rows go.
        movies.clear();
        loader.loadByType(102);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not called and the search view never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        AnimeListener.SearchCallback searchCallback = new AnimeListener.SearchCallback() {
            @Override
            public void onError(String reason) {
                if (reason != null && getActivity() != null) {
                    ToastUtils.normal(getActivity(), reason).show();
                }
                setProgressVisible(false);
            }

            @Override
            public void onResults(ArrayList<AnimeModel> models) {
                // Cleared before adding so a second batch replaces the first; null models leave
                // the list empty.
                searchResults.clear();

                setRequestInFlight(false);
                setProgressVisible(false);
                if (models != null) {
                    searchResults.addAll(models);
                }
                // The first results turn endless scroll off as the view switches to the search
                // adapter. It stays off for results that arrive while already on it.
                if (getRecyclerView().getAdapter() != searchAdapter) {
                    getRecyclerView().setAdapter(searchAdapter);
                    setEndlessScroll(false);
                } else {
                    setEndlessScroll(false);
                }
                searchAdapter.notifyDataSetChanged();
            }
        };
        loader.setSearchCallback(searchCallback);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps the default behaviour; searches run only on submit.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Genre and studio choices load asynchronously behind the loading dialog, which is
        // dismissed on success and on error alike.
        if (item.getItemId() == R.id.action_select_genres) {
            getLoadingDialog().show();
            loader.loadGenres(new FilterItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<FilterItem> items) {
                    getLoadingDialog().dismiss();
                    showGenreFilter(items, BrowseFragment.this::applyGenreFilter);
                }

                @Override
                public void onError(String errorMessage) {
                    if (getActivity() != null) {
                        ToastUtils.normal(getActivity(), (errorMessage == null) ? getString(R.string.error_happened) : errorMessage).show();
                    }
                    getLoadingDialog().dismiss();
                }
            });
        } else if (item.getItemId() == R.id.action_sort_by_year) {
            showYearFilter(this::filterByYear);
        } else if (item.getItemId() == R.id.action_sort_by_highest_rated) {
            // The highest-rated listing starts from offset 0 with results going to loadCallback.
            movies.clear();
            adapter.notifyDataSetChanged();
            setLoading(false);
            setRequestInFlight(true);
            setProgressVisible(true);
            setLoading(false);
            loader.setQuery("filter_by_highest_rated");
            loader.setTotalCount(0);
            loader.setListCallback(loadCallback);
            loader.filterMovies();
        } else if (item.getItemId() == R.id.action_sort_by_studios) {
            getLoadingDialog().show();
            loader.loadStudios(new FilterListCallback() {
                @Override
                public void onError(String errorMessage) {
                    if (getActivity() != null) {
                        ToastUtils.normal(getActivity(), (errorMessage == null) ? getString(R.string.error_happened) : errorMessage).show();
                    }
                    getLoadingDialog().dismiss();
                }

                @Override
                public void onFiltersLoaded(ArrayList<FilterItem> items) {
                    getLoadingDialog().dismiss();
                    showStudioFilter(items, BrowseFragment.this::applyStudioFilter);
                }
            });
        }
        // Every menu item is reported as handled, including ones no branch matches.
        return true;
    }

    /**
     * Studio filter from offset 0; the chosen category is passed to the loader before filterMovies
     * runs.
     */
    private void applyStudioFilter(String category) {
        movies.clear();
        adapter.notifyDataSetChanged();
        setRequestInFlight(true);
        setProgressVisible(true);
        setLoading(false);
        loader.setQuery("filter_by_studio");
        loader.setCategory(category);
        loader.setTotalCount(0);
        loader.setListCallback(loadCallback);
        loader.filterMovies();
    }

    /**
     * Genre filter from offset 0; the in-flight flag and progress view are set after filterMovies
     * is called.
     */
    private void applyGenreFilter(String category) {
        movies.clear();
        adapter.notifyDataSetChanged();
        setLoading(false);
        loader.setQuery("filter_by_genres");
        loader.setCategory(category);
        loader.setTotalCount(0);
        loader.setListCallback(loadCallback);
        loader.filterMovies();
        setRequestInFlight(true);
        setProgressVisible(true);
    }

    /**
     * currentPageCount is passed on as the offset for the next page. Counts under 20 request
     * nothing; for example, 12 rows start no load-more, while 40 asks from offset 40 and shows the
     * loading row.
     */
    @Override
    protected void onLoadMore(int currentPageCount) {
        if (currentPageCount < 20) {
            return;
        }
        setRequestInFlight(true);
        adapter.updateLoading(true, true);
        loader.setTotalCount(currentPageCount);
        loader.refreshMovies();
    }
    
    /**
     * Batch results for the genre, year, studio and highest-rated filters started through
     * filterMovies.
     */
    private final AnimeListener.AnimeListCallback loadCallback = new AnimeListener.AnimeListCallback() {
        @Override
        public void onFilterFailed() {
            setProgressVisible(false);
            // A filter picked while search results show brings the main list back.
            if (getRecyclerView().getAdapter() != adapter) {
                getRecyclerView().setAdapter(adapter);
                setEndlessScroll(true);
            }
            adapter.notifyDataSetChanged();
            setRequestInFlight(false);
            setLoading(true);
            adapter.updateLoading(false, true);
            if (movies.size() < 1 && getActivity() != null) {
                ToastUtils.info(getActivity(), getString(R.string.no_result)).show();
            }
        }

        @Override
        public void onFiltered(ArrayList<AnimeModel> datas) {
            setProgressVisible(false);
            if (getRecyclerView().getAdapter() != adapter) {
                getRecyclerView().setAdapter(adapter);
                setEndlessScroll(true);
            }
            adapter.updateLoading(false, false);
            movies.addAll(datas);
            adapter.notifyDataSetChanged();
            setRequestInFlight(false);
        }
    };
}
