/*
 * Shows the completed anime list, loads it page by page through an AnimeRequests loader of type
 * 113, and lets a right swipe delete an entry. onActivityCreated sets up the adapter over the
 * animes list, the loader callbacks, the swipe handler and the first load, and onLoadMore and
 * resetAndReload send later requests through the same loader. Each loading callback hides the
 * progress bar, clears the in-flight flag and stops the refresh spinner. The title count is kept
 * in the static completedCount, so it carries over to the next instance of this fragment and drops
 * by one on each successful delete.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AnimeListAdapter;
import app.callbacks.AnimeListener;
import app.callbacks.ItemCallback;
import app.models.AnimeModel;
import app.models.OperationResult;
import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.PreferenceUtils;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

import java.util.ArrayList;

public class AnimeCompletedFragment extends FilterableRecyclerFragment {

    /**
     * Static, so a count from one instance shows in the next one's title before the new count
     * arrives. onListCountLoaded replaces it, and each successful delete lowers it by one.
     */
    private static int completedCount;
    private AnimeListAdapter adapter;
    private AnimeRequests loader;
    /**
     * The adapter is built over this same list, so rows change by adding, removing or clearing
     * here and then calling notifyDataSetChanged().
     */
    private ArrayList<AnimeModel> animes = new ArrayList<>();

    /**
     * A refresh goes back to page 0 with a request in flight and loading off. The title shows 0 until
     * onTotalResults() reports the real count.
     */
    private void resetAndReload() {
        loader.setTotalCount(0);
        setRequestInFlight(true);
        setLoading(false);
        getActivity().setTitle(getString(R.string.animes_completed) + " (" + 0 + ")");
        // Cleared before loadByType, so the new first page is appended to an empty list instead of
        // after the old rows.
        animes.clear();
        adapter.notifyDataSetChanged();
        loader.loadByType(113);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisible(true);
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.animes_completed) + " (" + completedCount + ")");
        }
        // A pull to refresh runs resetAndReload(), which drops every loaded page.
        getSwipeRefresh().setOnRefreshListener(this::resetAndReload);
        adapter = new AnimeListAdapter(getActivity(), getRecyclerView(), animes) {
        };
        getRecyclerView().setAdapter(adapter);

        loader = new AnimeRequests(getActivity());
        loader.setUserListCallback(new AnimeListener.UserListCallback() {
            @Override
            public void onMessage(String error) {
                if (getActivity() != null) {
                    // A null error falls back to the error_on_loading string.
                    ToastUtils.normal(getActivity(), error == null ?
                            getString(R.string.error_on_loading) : error).show();
                }
                setProgressVisible(false);
                setRequestInFlight(false);
                adapter.updateLoading(false,true);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onNoResults() {
                // An empty result sets loading to true and leaves it there. In this class only
                // resetAndReload() sets it back to false.
                setLoading(true);
                setProgressVisible(false);
                setRequestInFlight(false);
                adapter.updateLoading(false,true);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // onAnimeLoaded runs once per anime. Only the first call of a response still finds
                // the request in flight, because the last line clears the flag, so the progress
                // bar and loading row are reset once while every anime is appended.
                if (isRequestInFlight()) {
                    setProgressVisible(false);
                    adapter.updateLoading(false,false);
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
                // Only code 101 shows a toast. Any other code resets the same loading state
                // without a message.
                if (code == 101) {
                    if (getActivity() != null) {
                        ToastUtils.normal(getActivity(), getString(R.string.failed_in_reading_data)).show();
                    }
                }
                setProgressVisible(false);
                setRequestInFlight(false);
                adapter.updateLoading(false,true);
                if (getSwipeRefresh().isRefreshing()) {
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onListCountLoaded(int totalResults) {
                // A nonzero count is replaced only by a nonzero total. With completedCount 5, a
                // total of 0 keeps 5 and a total of 7 gives 7, while a stored 0 takes whatever
                // arrives.
                if (completedCount == 0 || totalResults != 0) {
                    completedCount = totalResults;
                }
                if (getActivity() != null) {
                    getActivity().setTitle(getString(R.string.animes_completed) + " (" + completedCount + ")");
                }
            }
        });
        setEndlessScroll(true);
        // No drag directions and right swipes only, and onMove returns false, so rows cannot be
        // reordered.
        attachItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final AuthSession authSession = new AuthSession();
                // The slug of the swiped row is sent with the session uid, and the callback only
                // shows toasts and updates the title.
                loader.deleteCompleted(authSession.getUid(), animes.get(viewHolder.getAdapterPosition()).getSlug(), new ItemCallback() {
                    @Override
                    public void onItem(OperationResult result) {
                        // Returns before touching the UI when the result arrives after the
                        // fragment has left its activity.
                        if (getActivity() == null) return;
                        Toast toast;
                        // A null message counts as a failure whatever the success flag says, and
                        // shows the delete_failed text.
                        if (result.getMessage() == null) {
                            toast = ToastUtils.normal(getActivity(), getString(R.string.delete_failed));
                        } else if (result.isSuccess()) {
                            ToastUtils.warning(getActivity(), result.getMessage()).show();
                            // Success shows its own warning toast and returns, so the shared
                            // toast.show() below runs only for the two failure branches. The count
                            // and title drop by one, for example from 12 to 11.
                            completedCount--;
                            getActivity().setTitle(getString(R.string.animes_completed) + " (" + completedCount + ")");
                            return;
                        } else {
                            toast = ToastUtils.normal(getActivity(), result.getMessage());
                        }
                        toast.show();
                    }
                });
                // The row is removed as soon as the delete request is sent, before onItem reports
                // the outcome.
                animes.remove(viewHolder.getAdapterPosition());
                adapter.notifyDataSetChanged();
            }
        });
        // A list that still holds items (same instance, view re-created) keeps them and only
        // takes type 113 again instead of loading from the network.
        if (animes.size() < 1) {
            loader.loadByType(113);
        } else {
            setProgressVisible(false);
            setRequestInFlight(false);
            loader.setListType(113);
        }
        // show the dialog for the first time.
        if (PreferenceUtils.consumeBoolean(getActivity(), "AnimeCompletedList")) {
            ThemedSweetAlert sweetAlertDialog = ThemedSweetAlert.create(getActivity(), SweetAlertDialog.NORMAL_TYPE);
            sweetAlertDialog.setContentText(getString(R.string.how_to_delete_anime_description));
            sweetAlertDialog.setConfirmButton(getString(R.string.ok), SweetAlertDialog::dismissWithAnimation);
            sweetAlertDialog.show();
        }
    }

    @Override
    protected void onLoadMore(int page) {
        // Sets the offset (the items shown) on the loader before reload(), so the next response is
        // the page after them.
        setRequestInFlight(true);
        // updateLoading(true, true) shows the loading row before the next page is requested.
        adapter.updateLoading(true,true);
        loader.setTotalCount(page);
        loader.reload();
    }
}
