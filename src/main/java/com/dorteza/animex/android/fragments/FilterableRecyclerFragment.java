/*
 * Base fragment with a list laid out as a grid or a vertical list per the layout setting, optional
 * endless loading through onLoadMore, a progress bar, a lazily built loading dialog and three
 * filter dialogs. Subclasses drive paging through the setters: endlessScroll starts false and
 * requestInFlight true, so onLoadMore fires only after setEndlessScroll(true) and
 * setRequestInFlight(false), and setLoading(true) holds it back. Each filter dialog gathers
 * choices from a SelectionAdapter and, when Apply is pressed, hands one string to the
 * StringCallback. The views exist only after onCreateView has run.
 */
package com.dorteza.animex.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.SelectionAdapter;
import app.callbacks.StringCallback;
import app.models.FilterItem;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.StyledAlertDialog;
import com.dorteza.animex.android.utils.StyledProgressDialog;

import java.util.ArrayList;
import java.util.Collections;

abstract public class FilterableRecyclerFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager linearLayoutManager;
    private FlexboxLayoutManager flexLayoutManager;
    protected StyledProgressDialog loadingDialog;

    private boolean loading = false, requestInFlight = true;
    private boolean endlessScroll = false;

    /**
     * Hook called with the current item count when the last item scrolls into view; the default
     * does nothing.
     */
    protected void onLoadMore(int totalCount){

    }

    /**
     * Attaches drag and swipe handling built from the callback to the list; the list is assigned
     * in onCreateView, so an earlier call passes null.
     */
    public void attachItemTouchHelper(ItemTouchHelper.SimpleCallback simpleCallback){
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(getRecyclerView());
    }

    public void setRequestInFlight(boolean requestInFlight) {
        this.requestInFlight = requestInFlight;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Hiding uses GONE, so the bar gives up its layout space rather than leaving a blank gap.
     */
    protected void setProgressVisible(boolean visible){
        progressBar.setVisibility((visible) ?View.VISIBLE:View.GONE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.recycler_view_progress_bar);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh_layout);

        // Layout mode 1 is the grid layout
        if(AppSettings.getLayoutMode(getActivity())==1){
            // Layout exceptions (index out of bounds, out of memory) are logged and that pass is
            // dropped instead of crashing. Only one manager is built, and the scroll listener
            // picks whichever field is non-null.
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
            linearLayoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                        Log.e( "LinearLayoutManager" , "meet a IOOBE in RecyclerView");
                    }
                }
            };

            recyclerView.setLayoutManager(linearLayoutManager);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(!endlessScroll)
                    return;

                int itemCount = (flexLayoutManager!=null)?
                        flexLayoutManager.getItemCount() :
                        linearLayoutManager.getItemCount();

                // E.g. 30 items with position 29 the last visible calls onLoadMore(30); the call
                // repeats on each scroll event until setLoading or setRequestInFlight changes the
                // flags, since nothing in this class sets them.
                int lastVisible = (flexLayoutManager!=null)?
                        flexLayoutManager.findLastVisibleItemPosition() :
                        linearLayoutManager.findLastVisibleItemPosition();

                // Request more items once the last item is visible
                if(!requestInFlight && !loading && itemCount == lastVisible + 1){
                    onLoadMore(itemCount);
                }
            }
        });

        return view;
    }

    /**
     * Ticking a genre adds its name and unticking removes one matching entry. On Apply an empty
     * selection just closes the dialog; otherwise the list text "[Action, Slice of Life]" becomes
     * "Action_SliceofLife", since brackets go, commas turn into underscores and every space is
     * removed.
     */
    protected void showGenreFilter(final ArrayList<FilterItem> genres, final StringCallback callback) {
        StyledAlertDialog dialog = new StyledAlertDialog(getActivity());
        ListView listView = new ListView(getActivity());
        final ArrayList<String> selectedGenres = new ArrayList<>();
        listView.setAdapter(new SelectionAdapter(genres, new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(String genre, boolean isSelected) {
                if(isSelected)
                    selectedGenres.add(genre);
                else
                    selectedGenres.remove(genre);
            }
        }));

        dialog.setView(listView);
        dialog.setTitle(getString(R.string.select_genres));

        // Apply sits in the negative button slot of the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(selectedGenres.size() < 1){
                    dialog.dismiss();
                    return;
                }
                callback.onResult(
                        selectedGenres.toString()
                        .trim()
                        .replace("[", "")
                        .replace("]", "")
                        .replace(",", "_")
                        .replace(" ", ""));
            }
        });

        dialog.show();
    }

    /**
     * Same selection flow as the genre dialog, but only brackets and commas are rewritten, so
     * spaces stay: "[A, B]" becomes "A_ B". An empty selection again closes the dialog without
     * calling back.
     */
    protected void showStudioFilter(final ArrayList<FilterItem> studios, final StringCallback callback){
        StyledAlertDialog dialog = new StyledAlertDialog(getActivity());
        ListView listView = new ListView(getActivity());
        final ArrayList<String> selectedStudios = new ArrayList<>();
        listView.setAdapter(new SelectionAdapter(studios, new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(String station, boolean isSelected) {
                if(isSelected)
                    selectedStudios.add(station);
                else
                    selectedStudios.remove(station);
            }
        }));
        dialog.setView(listView);
        dialog.setTitle(getString(R.string.select_studio));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(selectedStudios.size() < 1){
                    dialog.dismiss();
                    return;
                }
                callback.onResult(
                        selectedStudios.toString()
                                .trim()
                                .replace("[", "")
                                .replace("]", "")
                                .replace(",", "_"));
            }
        });
        dialog.show();
    }

    /**
     * Lists every year from 1978 through the current year, newest first; plain string reverse
     * order gives the right order here because every entry has four digits.
     */
    protected void showYearFilter(final StringCallback callback){
        StyledAlertDialog dialog = new StyledAlertDialog(getActivity());
        ListView listView = new ListView(getActivity());
        ArrayList<String> years = new ArrayList<>();

        for(int year = 1978; year <= DateTimeHelper.getCurrentYear(); year++) {
            years.add(String.valueOf(year));
        }

        Collections.sort(years, java.util.Collections.<String>reverseOrder());

        final ArrayList<FilterItem> yearsList = new ArrayList<>();
        for (String y: years) {
            FilterItem f = new FilterItem();
            f.setName(y);
            yearsList.add(f);
        }

        // One-element array so the anonymous listener can reassign the chosen year, which a
        // captured local variable cannot.
        final String[] date = {null};

        listView.setAdapter(new SelectionAdapter(yearsList, true, new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(String year, boolean isSelected) {
                // Holds only the latest selection, cleared once no year is ticked.
                if(isSelected)
                    date[0] = year;
                else
                    date[0] = null;
            }
        }));
        dialog.setTitle(getString(R.string.select));
        dialog.setView(listView);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A single year becomes the range "year-year"
                if(date[0] != null && !date[0].contains("-"))
                    date[0] = date[0] + "-" + date[0];

                // E.g. choosing 2005 sends "2005-2005"; with no year ticked the callback receives
                // null, whereas the genre and studio dialogs skip the callback when nothing is
                // chosen.
                callback.onResult(date[0]);
            }
        });
        dialog.show();
    }

    /**
     * Built on the first call and reused afterwards; getString needs the fragment attached, so
     * that first call must happen while it is.
     */
    public StyledProgressDialog getLoadingDialog(){
        if(loadingDialog == null){
            loadingDialog = new StyledProgressDialog(getActivity());
            loadingDialog.setTitle(getString(R.string.loading));
            loadingDialog.setMessage(getString(R.string.please_wait));
        }

        return loadingDialog;
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    public SwipeRefreshLayout getSwipeRefresh(){
        return swipeRefresh;
    }

    public boolean isRequestInFlight() {
        return requestInFlight;
    }

    /**
     * The scroll listener returns early until this is set to true.
     */
    public void setEndlessScroll(boolean enable){
        endlessScroll = enable;
    }
}
