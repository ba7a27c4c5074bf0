/*
 * Shows airing episodes grouped by day, each title with a notification toggle. On activity
 * creation it fills selectedKeys from SubscriptionDatabase and builds an adapter whose
 * applyNotifyState keeps that list, the database and the topic subscription in step. The schedule
 * is fetched only while episodes is empty. Each day group is flattened into episodes as a header
 * row (row type 101) followed by that day's models.
 */
package com.dorteza.animex.android.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AnimeListAdapter;
import app.anime.request.AnimeRequests;
import app.anime.request.TopicUtils;
import app.callbacks.AnimeListener;
import app.models.AnimeModel;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.SubscriptionDatabase;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AiringScheduleFragment extends FilterableRecyclerFragment {

    /**
     * Flat list the adapter reads: a header row before each day's episodes, with days in ascending
     * key order.
     */
    private final ArrayList<AnimeModel> episodes = new ArrayList<>();
    /**
     * Slugified titles that count as subscribed; the toggle check in applyNotifyState compares
     * against these slugs.
     */
    private final ArrayList<String> selectedKeys = new ArrayList<>();
    private SubscriptionDatabase favorites;
    private String[] weekDays;

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        getActivity().setTitle(getString(R.string.publication_date_of_episodes));

        favorites = new SubscriptionDatabase(getActivity());
        // Seed the selection with stored topics so toggles for titles that are already subscribed
        // start checked. A view rebuilt on the same instance seeds it afresh.
        selectedKeys.clear();
        selectedKeys.addAll(favorites.getTopics());

        setProgressVisible(true);
        // Pull-to-refresh is turned off because this screen has no reload path.
        getSwipeRefresh().setEnabled(false);

        // Read once and captured by the adapter, so a settings change shows only after the
        // fragment is created again.
        boolean rnf = AppSettings.isRnfEnabled(getActivity());
        AnimeListAdapter adapter = new AnimeListAdapter(getActivity(), episodes, 2) {
            @Override
            protected boolean applyNotifyState(AnimeModel parent, RecyclerView.ViewHolder holder, boolean checked, boolean fromUser) {
                String topic = TopicUtils.slugify(parent.getTitle());
                if (fromUser) {
                    if (checked && !selectedKeys.contains(topic)) {
                        selectedKeys.add(topic);
                        favorites.subscribe(topic);
                        TopicUtils.subscribeToTopic(topic);
                    } else if (!checked && selectedKeys.contains(topic)) {
                        selectedKeys.remove(topic);
                        favorites.unsubscribe(topic);
                        TopicUtils.unsubscribeFromTopic(topic);
                    }
                } else if (selectedKeys.contains(topic)) {
                    return true;
                }
                return checked;
            }

            @Override
            protected void onItemBound(AnimeModel parent, RecyclerView.ViewHolder holder) {
                if (holder instanceof AnimeViewHolder) {
                    AnimeViewHolder vh = (AnimeViewHolder) holder;
                    vh.typeView.setVisibility(View.INVISIBLE);
                    if (!rnf) {
                        vh.notifyToggle.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        getRecyclerView().setAdapter(adapter);

        weekDays = getResources().getStringArray(R.array.week_days);
        AnimeRequests loader = new AnimeRequests(getActivity());
        // A list kept on the same instance is reused without a new request.
        if (episodes.size() < 1) {
            loader.loadSchedule(new AnimeListener.GroupedCallback() {
                @Override
                public void onError(String msg) {
                    if (getActivity() != null) {
                        String message = (msg == null) ? getString(R.string.error_on_loading) : msg;
                        ToastUtils.normal(getActivity(), message).show();
                    }
                    setProgressVisible(false);
                }

                @Override
                public void onGrouped(HashMap<Integer, ArrayList<AnimeModel>> map) {
                    // TreeMap orders the day keys ascending, so keys {3, 0, 5} yield headers for
                    // 0, 3, then 5.
                    Map<Integer, ArrayList<AnimeModel>> nMap = new TreeMap<>(map);
                    for (int i : nMap.keySet()) {
                        // day header row
                        AnimeModel f = new AnimeModel();
                        f.setRowType(101);
                        // The key indexes week_days; a key at or beyond its length shows the
                        // number itself, e.g. 9 with seven names gives "9".
                        f.setTitle((i < weekDays.length) ? weekDays[i] : String.valueOf(i));
                        episodes.add(f);
                        // A day mapped to null still gets its header row, with no episodes under
                        // it.
                        if (nMap.get(i) != null) {
                            episodes.addAll(nMap.get(i));
                        }
                    }
                    setProgressVisible(false);
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            setProgressVisible(false);
        }
    }
}
