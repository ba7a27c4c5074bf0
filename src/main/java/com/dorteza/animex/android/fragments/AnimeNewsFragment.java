/*
 * Shows news items in a two-column grid and pages more in as the user scrolls to the end. A
 * SelectionCallback receives one NewsModel per onSelected call and appends it to a static list, or
 * receives a null that marks the end. The loading and reachedEnd flags keep the scroll listener
 * from asking twice or asking past the end. The static list survives new instances, so a recreated
 * view shows the kept items without loading. A swipe-refresh clears them and starts again from
 * page 0.
 */
package com.dorteza.animex.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.NewsAdapter;
import app.anime.request.AnimeRequests;
import app.callbacks.SelectionCallback;
import app.models.NewsModel;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;

public class AnimeNewsFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private NewsAdapter newsAdapter;
    /**
     * Static, so items outlive the fragment instance and the next instance shows them again.
     */
    private static ArrayList<NewsModel> newsList = new ArrayList<>();
    private AnimeRequests api;
    /**
     * Starts true so the scroll listener sends nothing before the first load answers.
     */
    private boolean loading = true;
    private boolean reachedEnd = false;
    private SelectionCallback newsListener;

    private void loadNews(int page){
        api.loadNews(newsListener, page);
    }

    private void setProgressVisible(boolean v){
        progressBar.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_anime_news,container,false);
        getActivity().setTitle(getString(R.string.anime_news));
        progressBar = (ProgressBar)view.findViewById(R.id.list_anime_news_progress_bar);
        recyclerView = (RecyclerView)view.findViewById(R.id.list_anime_news_recycler_view);
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.list_anime_news_swipe_refresh_layout);

        newsAdapter = new NewsAdapter(getActivity(),newsList);
        final GridLayoutManager manager = new GridLayoutManager(getActivity(),2,GridLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(newsAdapter);

        setProgressVisible(true);
        newsListener = new SelectionCallback() {
            @Override
            public void onSelected(NewsModel news) {
                // A null item marks the end of the data. After that, scrolling requests no more
                // pages until a refresh.
                if (news == null){
                    loading = false;
                    reachedEnd = true;
                    setProgressVisible(false);
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                // Each call adds one item, and loading is cleared afterwards, so a later scroll to
                // the end can ask for more.
                newsList.add(news);
                newsAdapter.notifyDataSetChanged();
                setProgressVisible(false);

                if (swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(),(message == null) ?
                            getString(R.string.error_on_loading) : message)
                        .show();
                }
                setProgressVisible(false);

                if (swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int total = manager.getItemCount();
                // findLastVisibleItemPosition is zero-based, so one is added. With 10 items and
                // item 9 visible, last is 10, which equals total, and loadNews(10) runs.
                int last = manager.findLastVisibleItemPosition()+1;

                // A page is requested only when no load is running, the end has not been reached,
                // and the two values match. The total is passed as the page argument. Loading stays
                // true until that page arrives.
                if (!loading && !reachedEnd && total == last){
                    loading = true;
                    loadNews(total);
                }
            }
        });

        api = new AnimeRequests(getActivity());

        // Kept items are shown as they are. Loading is cleared so scrolling can page on, and
        // reachedEnd starts false for this instance.
        if (newsList.size() < 1){
            // First Load
            api.loadNews(newsListener,0);
        } else {
            setProgressVisible(false);
            loading = false;
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh clears the end mark and the items, sets loading so scrolling waits, and
                // asks for page 0 again.
                loading = true;
                reachedEnd = false;
                newsList.clear();
                newsAdapter.notifyDataSetChanged();
                api.loadNews(newsListener, 0);
            }
        });
        return view;
    }
}
