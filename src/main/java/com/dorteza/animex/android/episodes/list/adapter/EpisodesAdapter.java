/*
 * Shows one row per episode with its number, an optional label, a completed checkbox and report
 * and comments buttons, and keeps each episode's completed state in a KeyHistoryDatabase. The
 * constructor reads every stored key once into completedKeys, and each bind sets episode.selected
 * from that list. Checkbox taps, and row taps when aemEnabled is set, update the database and the
 * list together and then report the new state through listener.onStateChanged. Row and menu taps
 * go to the same listener, while the comments button opens CommentsActivity for the adapter's slug
 * and title.
 */
package com.dorteza.animex.android.episodes.list.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.AnimeModel;

import com.dorteza.animex.android.comments.CommentsActivity;
import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.episodes.list.listeners.EpisodeItemListener;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.KeyHistoryDatabase;

import java.util.ArrayList;

public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.EpisodeViewHolder> {

    private KeyHistoryDatabase database;
    /**
     * In-memory copy of the stored keys, read once at construction; the add and remove paths
     * change it together with the database so that binding never queries the database.
     */
    private ArrayList<String> completedKeys;
    private ArrayList<Episode> episodes;
    private String slug;
    private String title;
    private EpisodeItemListener listener;
    private Context context;
    /**
     * Both flags are read once here, so a later settings change takes effect only in a new
     * adapter.
     */
    private boolean aemEnabled;
    /**
     * True only on API level 19 exactly, not on later versions.
     */
    private boolean isKitKat;

    public EpisodesAdapter(Context context, ArrayList<Episode> episodes, String slug, String title, EpisodeItemListener listener) {
        this.episodes = episodes;
        this.slug = slug;
        this.title = title;
        this.listener = listener;
        this.context = context;
        this.database = new KeyHistoryDatabase(context, "mark_is_completed.db");
        this.completedKeys = database.getAllKeys();
        this.aemEnabled = AppSettings.isAemEnabled(context);
        this.isKitKat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when it moves in the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        Episode episode = episodes.get(position);
        // When number is null the text is left unchanged. Otherwise the result is the localized
        // episode word, a space and the number, e.g. "12" becomes "<episode> 12".
        if (episode.number != null) holder.number.setText(String.format("%s %s", this.context.getString(R.string.episode), episode.number));

        // Key under which the completed state of this episode is stored
        String episodeKey = this.slug + "_" + episode.number;

        // Recomputed on every bind from completedKeys, overwriting any selected value the Episode
        // already held; e.g. slug "abc" and number "12" look up "abc_12".
        episode.selected = completedKeys.contains(episodeKey);
        holder.checkBox.setChecked(episode.selected);

        // Listeners are set again on every bind because holders are recycled, and each lambda
        // captures this row's episode and key.
        holder.checkBox.setOnClickListener(v -> toggleCompleted(episode, episodeKey, v));
        holder.reportButton.setOnClickListener(view -> onMenuClicked(episode, view));
        holder.commentsButton.setOnClickListener(view -> openComments(episode, view));
        holder.rootView.setOnClickListener(view -> onRowClicked(episode, holder, episodeKey, view));

        if (episode.label != null && !episode.label.isEmpty()) {
            holder.type.setText(episode.label);
            holder.type.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still reserves the label's space in the row, unlike GONE.
            if (holder.type.getVisibility() == View.VISIBLE) holder.type.setVisibility(View.INVISIBLE);
        }

        // Runs on every bind, but only on KitKat, where the checkbox background is removed.
        if (isKitKat) holder.checkBox.setBackground(null);
    }

    /**
     * Always reports the click with the holder's current adapter position. It then only marks an
     * episode completed, never unmarks it, and does so only when it was not already selected and
     * aemEnabled is set.
     */
    private void onRowClicked(Episode episode, EpisodeViewHolder holder, String episodeKey, View v) {
        listener.onEpisodeClicked(episode, holder.getAdapterPosition());
        if (!episode.selected && aemEnabled) {
            database.addKey(episodeKey);
            completedKeys.add(episodeKey);
            episode.selected = true;
            // The checkbox was not touched directly, so a full rebind is what makes it show the
            // new state, as bind re-reads completedKeys.
            notifyDataSetChanged();
            listener.onStateChanged(episode.selected, episode.number);
        }
    }

    /**
     * Packs the adapter's slug and title through AnimeModel.toBundle and adds the episode number
     * under "episodeNumber".
     */
    private void openComments(Episode episode, View v) {
        Intent intent = new Intent(context, CommentsActivity.class);
        AnimeModel data = new AnimeModel();
        data.setSlug(this.slug);
        data.setTitle(this.title);
        intent.putExtras(AnimeModel.toBundle(data));
        intent.putExtra("episodeNumber", episode.number);
        context.startActivity(intent);
    }

    /**
     * The CheckBox has already flipped its own checked state on click, so no rebind is needed.
     * This method flips episode.selected from its previous value and keeps the database and
     * completedKeys in step.
     */
    private void toggleCompleted(Episode episode, String episodeKey, View view) {
        if (!episode.selected) {
            database.addKey(episodeKey);
            completedKeys.add(episodeKey);
            episode.selected = true;
        } else {
            database.removeKey(episodeKey);
            completedKeys.remove(episodeKey);
            episode.selected = false;
        }
        this.listener.onStateChanged(episode.selected, episode.number);
    }

    private void onMenuClicked(Episode episode, View view) {
        listener.onEpisodeMenuClicked(view, episode);
    }

    /**
     * Triggers a full rebind; completedKeys is not reloaded, so completed states come from the
     * list read at construction plus later toggles.
     */
    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return episodes != null ? episodes.size() : 0;
    }

    /**
     * Looks up each row's views once per inflated row so binds reuse them.
     */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        TextView number, type;
        CheckBox checkBox;
        ImageButton reportButton, commentsButton;
        View rootView;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.row_item_episode_episodeNumber);
            type = itemView.findViewById(R.id.row_item_episode_episodeType);
            checkBox = itemView.findViewById(R.id.row_item_episode_checkboxEpisodeDone);
            reportButton = itemView.findViewById(R.id.row_item_episode_btnSendReport);
            commentsButton = itemView.findViewById(R.id.row_item_episode_btnComments);
            rootView = itemView;
        }
    }

}
