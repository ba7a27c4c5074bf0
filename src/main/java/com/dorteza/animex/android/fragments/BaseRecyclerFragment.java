/*
 * Base fragment that inflates a swipe-to-refresh list, chooses a wrapping grid or a vertical list
 * from the layout setting, and asks subclasses for more items through onLoadMore. Subclasses
 * supply the title, the adapter and the onRefresh handler the listener interface requires. The
 * scroll listener reads requestInFlight, loading and loadMoreEnabled, which subclasses set; since
 * requestInFlight starts true, nothing is requested until a subclass clears it.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;

abstract public class BaseRecyclerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private LinearLayoutManager linearLayoutManager;
    private FlexboxLayoutManager flexLayoutManager;
    protected View rootView;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;

    /**
     * onLoadMore fires only while requestInFlight and loading are both false and loadMoreEnabled
     * is true.
     */
    protected boolean requestInFlight  = true;
    protected boolean loading = false;
    protected boolean loadMoreEnabled = true;

    abstract protected String getTitle();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title goes on the activity only when it is non-null and the fragment is attached to
        // an activity.
        String title = getTitle();
        if(title != null && getActivity() != null){
            getActivity().setTitle(title);
        }
    }

    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.base_recycler_view_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.base_recycler_view_fragment_recyclerView);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        // Layout mode 1 is the grid layout
        if(AppSettings.getLayoutMode(getActivity()) == 1){
            // Exceptions from a layout pass (index out of bounds, out of memory) are logged and
            // that pass is dropped instead of crashing the list; the linear manager below has the
            // same guard. Only one of the two managers is ever created, and the scroll listener
            // tells them apart by which field is non-null.
            flexLayoutManager = new FlexboxLayoutManager(getActivity(), FlexDirection.ROW) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                        Log.e( "FlexboxLayoutManager" , "meet a IOOBE in RecyclerView");
                    }
                }
            };

            flexLayoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
            recyclerView.setLayoutManager(flexLayoutManager);

        }
        else{
            linearLayoutManager = new LinearLayoutManager(getActivity()){
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                        Log.e("LinearLayoutManager", "meet a IOOBE in RecyclerView");
                    }
                }
            };
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        // A null adapter leaves the list without one; getAdapter is called a second time for the
        // set, so an implementation that builds a new adapter per call has that second instance
        // attached.
        if(getAdapter() != null)
            recyclerView.setAdapter(getAdapter());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(!loadMoreEnabled)
                    return;

                // E.g. with 20 items and position 19 the last visible, 20 == 19 + 1 and
                // onLoadMore(20) runs. This repeats on every scroll event while the condition
                // holds, so only the flags stop duplicate requests; for the linear manager an
                // empty list reports -1 as the last position, which also matches.
                int itemCount = (flexLayoutManager!=null)?
                        flexLayoutManager.getItemCount() :
                        linearLayoutManager.getItemCount();

                int lastVisible = (flexLayoutManager!=null)?
                        flexLayoutManager.findLastVisibleItemPosition() :
                        linearLayoutManager.findLastVisibleItemPosition();

                // Request more items once the last item is visible
                if(!requestInFlight && !loading && itemCount == lastVisible + 1){
                    onLoadMore(itemCount);
                }
            }
        });

        return rootView;
    }

    protected abstract RecyclerView.Adapter<?> getAdapter();

    /**
     * Default does nothing; itemCount is the number of items present when the end of the list was
     * reached.
     */
    public void onLoadMore(int itemCount) {

    }
}
