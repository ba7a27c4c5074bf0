/*
 * Shows a second user anime list, fetched with type code 112, with swipe-refresh, endless paging
 * through reload and right-swipe deletion through deleteOnHold. Its rows live in a static list
 * shared by every instance, so a new instance shows them without a network load. The title count,
 * by contrast, is an instance field that starts at 0 each time. onActivityCreated builds the
 * adapter and AnimeRequests and registers a UserListCallback that appends one anime per
 * onAnimeLoaded call. It then either loads the rows or reuses the kept ones.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AnimeListAdapter;
import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;
import app.callbacks.AnimeListener;
import app.callbacks.ItemCallback;
import app.models.AnimeModel;
import app.models.OperationResult;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.PreferenceUtils;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

import java.util.ArrayList;

public class AnimeOnHoldFragment extends FilterableRecyclerFragment {
    /**
     * This list is shared by every instance. If it is non-empty when the fragment is created, the
     * network load is skipped and setListType is called instead.
     */
    private static ArrayList<AnimeModel> onHoldList = new ArrayList<>();
    private AnimeListAdapter adapter;
    private AnimeRequests api;
    /**
     * Per-instance, so a new instance shows 0 in the title until onListCountLoaded arrives, even
     * when kept rows are shown.
     */
    private int onHoldCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisible(true);
        getActivity().setTitle(getString(R.string.on_hold)+" ("+onHoldCount+")");
        getSwipeRefresh().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // The listener reads adapter and api only when a refresh fires, which is after both
            // are assigned below.
            @Override
            public void onRefresh() {
                // Paging restarts at 0 and the shared list is emptied first, so the reloaded rows
                // replace the old ones.
                api.setTotalCount(0);
                setRequestInFlight(true);
                setLoading(false);
                onHoldList.clear();
                adapter.notifyDataSetChanged();
                api.loadByType(112);
            }
        });
        adapter = new AnimeListAdapter(getActivity(),getRecyclerView(),onHoldList){};
        getRecyclerView().setAdapter(adapter);

        api = new AnimeRequests(getActivity());
        api.setUserListCallback(new AnimeListener.UserListCallback() {
            @Override
            public void onNoResults() {
                setProgressVisible(false);
                setRequestInFlight(false);
                setLoading(true);
                adapter.setLoading(false);
                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }
            }

            @Override
            public void onAnimeLoaded(AnimeModel anime) {
                // Each row ends with setRequestInFlight(false). With that flag read back here,
                // only the first row of a load hides the progress bar and the adapter's loading
                // state.
                if (isRequestInFlight()){
                    setProgressVisible(false);
                    adapter.setLoading(false);
                }

                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }

                onHoldList.add(anime);
                adapter.notifyDataSetChanged();
                setRequestInFlight(false);
            }

            @Override
            public void onListCountLoaded(int count) {
                // A zero never replaces a known count: 7 then 0 keeps 7, and 7 then 4 gives 4.
                // From 0, any count is taken.
                if (onHoldCount == 0 || count != 0){
                    onHoldCount = count;
                }

                if (getActivity() != null) {
                    getActivity().setTitle(getString(R.string.on_hold)+" ("+onHoldCount+")");
                }
            }

            @Override
            public void onReadFailed(int code) {
                // Only code 101 shows a toast. This handler leaves the progress bar, the in-flight
                // flag and the swipe refresh as they are.
                if (code == 101 && getActivity() != null){
                    ToastUtils.normal(getActivity(),
                            getString(R.string.failed_in_reading_data)).show();
                }
            }

            @Override
            public void onMessage(String message) {
                if (getActivity() != null) {
                    // A null message falls back to error_on_loading.
                    ToastUtils.normal(getActivity(),(message == null) ?
                            getString(R.string.error_on_loading):message).show();
                }
                setProgressVisible(false);
                setRequestInFlight(false);
                adapter.setLoading(false);

                if (getSwipeRefresh().isRefreshing()){
                    getSwipeRefresh().setRefreshing(false);
                }
            }
        });
        setEndlessScroll(true);

        // Drag flags are 0 and onMove returns false, so rows can only be swiped right.
        attachItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) { return false;}
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                AuthSession session1 = new AuthSession();
                // The slug is read at the swiped position before the row is removed below.
                api.deleteOnHold(session1.getUid(),onHoldList.get(viewHolder.getAdapterPosition()).getSlug(),new ItemCallback() {
                    @Override
                    public void onItem(OperationResult result) {
                        if (getActivity() == null) return;
                        Toast toast;
                        // A null message shows delete_failed. A success shows the server message
                        // as a warning, lowers the count by one and updates the title, then
                        // returns early since that toast is already shown. Any other result shows
                        // the server message.
                        if (result.getMessage() == null){
                            toast = ToastUtils.normal(getActivity(),getString(R.string.delete_failed));
                        } else if (result.isSuccess()){
                            ToastUtils.warning(getActivity(),result.getMessage()).show();
                            onHoldCount--;
                            getActivity().setTitle(getString(R.string.on_hold)+" ("+onHoldCount+")");
                            return;
                        } else {
                            toast = ToastUtils.normal(getActivity(),result.getMessage());
                        }

                        toast.show();
                    }
                });
                // The row is removed locally at once, without waiting for onItem.
                onHoldList.remove(viewHolder.getAdapterPosition());
                adapter.notifyDataSetChanged();
            }
        });

        // Let's load all  list .
        if (onHoldList.size() < 1){
            // An empty list means nothing has been loaded yet. Otherwise the kept rows are shown
            // and setListType gets the same type code.
            api.loadByType(112);
        } else {
            setProgressVisible(false);
            setRequestInFlight(false);
            api.setListType(112);
        }

        // The swipe-to-delete hint shows only when consumeBoolean returns true for this class-name
        // key.
        if (PreferenceUtils.consumeBoolean(getActivity(),"AnimeOnHoldFragment") ) {
            final ThemedSweetAlert dialog = ThemedSweetAlert.create(getActivity(), cn.pedant.SweetAlert.SweetAlertDialog.NORMAL_TYPE);
            dialog.setContentText(getString(R.string.how_to_delete_anime_description));
            dialog.setConfirmButton(getString(R.string.ok), cn.pedant.SweetAlert.SweetAlertDialog::dismissWithAnimation);
            dialog.show();
        }

    }

    @Override
    protected void onLoadMore(int currentPage) {
        // Sets the page count and then calls reload. Marking the request lets the next
        // onAnimeLoaded clear the adapter's loading state.
        setRequestInFlight(true);
        adapter.setLoading(true);
        api.setTotalCount(currentPage);
        api.reload();
    }
}
