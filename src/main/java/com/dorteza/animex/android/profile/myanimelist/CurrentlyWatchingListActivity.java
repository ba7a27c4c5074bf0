/*
 * Shows the list a user's anime are loaded under with code 111, titled as currently watching,
 * paged through the Config base class. Config runs initViews and loadData on creation and calls
 * loadMore when the last grid item becomes visible. Both load paths request list 111 for the uid
 * from the intent. Listener callbacks fill the shared items list and set the loading, placeholder
 * and end flags that Config's scroll listener checks.
 */
package com.dorteza.animex.android.profile.myanimelist;

import android.content.Intent;

import app.callbacks.AnimeListener;
import app.anime.request.AnimeRequests;
import app.models.AnimeModel;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class CurrentlyWatchingListActivity extends Config {


    private String userId;

    private AnimeRequests requests;

    private ArrayList<AnimeModel> items = new ArrayList<>();

    private AnimeListener.UserListCallback listener = new AnimeListener.UserListCallback() {
        @Override
        public void onMessage(String message) {

            ToastUtils.normal(getApplicationContext(),
                    (message == null) ? getString(R.string.error_on_loading) : message).show();

            setProgressVisible(false);
            setLoading(false);
            setPlaceholderVisible(false);
        }

        // Having no results ends paging: reachedEnd keeps Config's scroll listener from calling
        // loadMore again for this screen.
        @Override
        public void onNoResults() {

            //don't show the progress bar
            setProgressVisible(false);
            setLoading(false);

            setReachedEnd(true);
            setPlaceholderVisible(false);

        }

        // Called for each model. While loading is still true, this first model of a load hides the
        // progress bar and placeholder. Clearing loading afterwards means later models skip that
        // step, and it lets scrolling request the next page.
        @Override
        public void onAnimeLoaded(AnimeModel model) {

            if (isLoading()){
                setProgressVisible(false);
                setPlaceholderVisible(false);
            }

            items.add(model);
            getAdapter().notifyDataSetChanged();

            setLoading(false);
        }

        @Override
        public void onListCountLoaded(int count) {

        }

        @Override
        public void onReadFailed(int code) {
            if (code == 101){

                ToastUtils.normal(getApplicationContext(),
                        getString(R.string.failed_in_reading_data)).show();
            }
        }
    };


    @Override
    protected void initViews() {
        requests = new AnimeRequests(this);

        Intent intent = getIntent();
        userId = intent.getStringExtra("uid");

        setTitle(getString(R.string.currently_watching));
    }

    @Override
    protected void loadData() {
        // Returning here leaves loading true, so no page loads are triggered from scrolling when
        // the uid is missing.
        if(userId == null ){

            ToastUtils.normal(this, getString(R.string.error_happened)).show();
            setProgressVisible(false);
            return;
        }

        setProgressVisible(true);
        setLoading(true);

        requests.setUserListCallback(listener);

        // loadMore repeats this same code 111, so every page comes from the same list.
        requests.loadUserAnimeList(111, userId);

    }

    @Override
    protected void loadMore(int page) {
        setLoading(true);
        setPlaceholderVisible(true);

        // The offset (the items shown) must be set before the request that uses it.
        requests.setTotalCount(page);

        requests.loadUserAnimeList(111,userId);

    }

    @Override
    protected ArrayList<AnimeModel> getItems() {
        return items;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view;
    }
}
