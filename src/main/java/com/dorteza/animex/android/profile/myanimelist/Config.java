/*
 * Base activity for the paged anime-list screens. It inflates the subclass's layout, wires a grid
 * RecyclerView to an adapter over the subclass's item list, and asks for more data when the last
 * item scrolls into view. Subclasses supply the layout, the list, the first load and the page
 * load. They drive the loading, reachedEnd and placeholder state through the public setters from
 * their request callbacks. Setup only happens for the recycler_view layout; any other layout is
 * logged and left empty.
 */
package com.dorteza.animex.android.profile.myanimelist;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AnimeListAdapter;
import app.models.AnimeModel;

import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;

import java.util.ArrayList;

public abstract class Config extends BaseActivity {


    private AnimeListAdapter adapter;

    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    protected abstract void initViews();
    protected abstract void loadData();
    protected abstract void loadMore(int page);

    //make sure to return the same list we passed it to the adapter
    //if we will do a new list we will override the list
    //and yes it is reference equal
    protected abstract ArrayList<AnimeModel> getItems();

    protected abstract int getLayoutId();

    private boolean reachedEnd = false;
    /**
     * Starts as true so no scroll event can trigger loadMore before the first load has returned.
     */
    private boolean loading = true;



    public ProgressBar getProgressBar(){
        return progressBar;
    }


    public boolean isLoading(){
        return loading;
    }

    public void setLoading(boolean loading){
        this.loading = loading;
    }


    public void setReachedEnd(boolean reachedEnd){
        this.reachedEnd = reachedEnd;
    }


    public void setPlaceholderVisible(boolean visible){
        adapter.setLoading(visible);
    }

    /**
     * GONE, not INVISIBLE, so the bar's space is freed once loading ends; a missing bar is only
     * logged.
     */
    public void setProgressVisible(boolean visible){
        if (getProgressBar() == null) {
            Log.e("MyAnimeListConfig", "The progress bar is null");
            return;
        }
        getProgressBar().setVisibility((visible)?View.VISIBLE:View.GONE);

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());


        if (getLayoutId() == R.layout.recycler_view) {

            recyclerView = findViewById(R.id.recycler_view_recycler_view);
            progressBar = findViewById(R.id.recycler_view_progress_bar);
            findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);


            GridLayoutManager layoutManager = AppSettings.createGridLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);


            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    int itemCount =  layoutManager.getItemCount();
                    int lastPosition = layoutManager.findLastVisibleItemPosition() + 1;

                    // Requiring loading to be false stops repeated scroll events from requesting
                    // the same page twice, because each loadMore sets loading to true until its
                    // callback clears it.
                    if (!isLoading() && !reachedEnd){
                        //call just once
                        if (itemCount == lastPosition){
                            // The item count itself is passed as the page. For example, when both
                            // are 20, loadMore(20) is called.
                            loadMore(itemCount);
                        }
                    }
                }
            });

            // The adapter must exist before initViews and loadData run, because subclass callbacks
            // reach it through getAdapter and setPlaceholderVisible. initViews runs first because
            // loadData relies on the requests and uid it sets.
            adapter = new AnimeListAdapter(this, recyclerView, getItems()) {
            };
            recyclerView.setAdapter(adapter);


            initViews();
            loadData();


        } else Log.e("MyAnimeListConfig", "Error!! The layout is not correct");
    }



    public AnimeListAdapter getAdapter(){
        return adapter;
    }




}
