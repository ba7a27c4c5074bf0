/*
 * Shows a RecyclerView list of episodes as grid or linear rows, picked once from the stored layout
 * mode, with an optional progress footer at the end. The footer is a null entry in the episode
 * list: setLoading appends or removes it, getItemViewType maps it to type 401, and
 * onCreateViewHolder and onBindViewHolder branch on that type. Tapping a row records its episode
 * slug as recently viewed. The list passed in is held, not copied, so callers that add episodes
 * must notify the adapter themselves.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.EpisodeModel;
import app.viewholders.ProgressViewHolder;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dorteza.animex.android.UI.CustomTextView;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.RecentlyViewedStore;
import com.dorteza.animex.android.widgets.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stream.custombutton.CustomButton;

public class NewestEpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read once in the constructor; onCreateViewHolder maps 1 to the grid layout and 2 to the
     * linear one, so a changed setting takes effect only with a new adapter.
     */
    private final int episodeViewType;
    private final RecyclerView recyclerView;
    private final List<EpisodeModel> episodes;
    /**
     * One fade from transparent to opaque over 1000 ms, slowing toward the end, shared by every
     * bound row.
     */
    private final Animation fadeIn;
    private final Context context;
    /**
     * Remembers the last requested footer state, so repeated calls with the same state do nothing.
     */
    private boolean loading = false;

    public NewestEpisodesAdapter(Activity activity, ArrayList<EpisodeModel> items, RecyclerView recyclerView) {
        this.episodes = items;
        this.recyclerView = recyclerView;
        this.context = activity;
        this.fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        this.episodeViewType = AppSettings.getLayoutMode(activity);
    }

    /**
     * Runs after the null footer was appended, so the footer sits at the last index, size - 1.
     */
    private void notifyLoadingAdded() {
        notifyItemInserted(episodes.size() - 1);
    }

    /**
     * Runs after the footer was removed from the end, so its old index equals the new size.
     * Example: 21 entries with the footer shrink to 20, and index 20 is reported removed.
     */
    private void notifyLoadingRemoved() {
        notifyItemRemoved(episodes.size());
    }

    private void onGridEpisodeClick(EpisodeModel episode, View view) {
        openEpisode(episode);
    }

    private void onLinearEpisodeClick(EpisodeModel episode, View view) {
        openEpisode(episode);
    }

    /**
     * Both row types end here; it is protected, so a subclass can add to it while keeping the
     * recently-viewed record.
     */
    protected void openEpisode(EpisodeModel episode) {
        RecentlyViewedStore.create(context).add(episode.getSlug());
    }

    /**
     * With doNow false the list still changes but no notification is sent, so the caller must
     * notify the adapter itself.
     */
    public void setLoading(boolean state, boolean doNow) {
        if (loading == state) {
            return;
        }
        // The flag is stored before the null checks, so with no list or RecyclerView the state
        // still changes and a later call with the same state is a no-op.
        loading = state;
        if (episodes == null || recyclerView == null) {
            return;
        }
        if (state) {
            if (episodes.contains(null)) return;
            episodes.add(null);
            // The insert is posted to the RecyclerView's message queue, so it is delivered after
            // this call returns rather than inside it.
            if (episodes.size() > 0 && doNow) {
                recyclerView.post(this::notifyLoadingAdded);
            }
        } else {
            if (episodes.size() > 0 && episodes.contains(null)) {
                // Removes the first null, which is the footer when the list holds no other nulls.
                episodes.remove(null);
                if (doNow) recyclerView.post(this::notifyLoadingRemoved);
            }
        }
    }

    @Override
    public int getItemCount() {
        return episodes != null ? episodes.size() : 0;
    }

    @Override
    public long getItemId(int pos) {
        // Ids are the positions themselves, so an item's id shifts when entries before it are
        // added or removed.
        return pos;
    }

    @Override
    public int getItemViewType(int position) {
        // a null item stands for the loading footer
        return episodes.get(position) == null ? 401 : episodeViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Null at the footer position; only the progress branch is reached then, so no episode
        // getter runs on it.
        EpisodeModel episode = episodes.get(position);
        if (holder instanceof GridEpisodeViewHolder) {
            GridEpisodeViewHolder episodeHolder = (GridEpisodeViewHolder) holder;
            // With a label the text is the episode word, the number and the label, e.g. number
            // "12" plus the last-episode label; without one, only the word and the number.
            if (episode.getLabel() != null) {
                episodeHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s %s", context.getString(R.string.episode), episode.getNumber(), episode.getLabel()));
            } else
                episodeHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.episode), episode.getNumber()));
            // Picasso fits and center-crops the poster to the view, then rounds every corner with
            // a radius from dimens, truncated to whole pixels.
            RequestCreator requestCreator = Picasso.get().load(episode.getPoster());
            requestCreator.fit().centerCrop();
            requestCreator.transform(new RoundedCornersTransform((int) context.getResources().getDimension(R.dimen.imageCorners_newestEpisodes_gridView),
                    0, RoundedCornersTransform.CornerMode.ALL)).into(episodeHolder.poster);
            // The listener captures this episode; rebinding a recycled holder replaces it, so a
            // click acts on the item now shown.
            episodeHolder.itemView.setOnClickListener(v -> onGridEpisodeClick(episode, v));
            episodeHolder.title.setText(episode.getName());
        } else if (holder instanceof LinearEpisodeViewHolder) {
            // Same steps as the grid branch, but with the linear corner radius.
            LinearEpisodeViewHolder episodeHolder = (LinearEpisodeViewHolder) holder;
            episodeHolder.title.setText(episode.getName());
            if (episode.getLabel() != null) {
                episodeHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s %s", context.getString(R.string.episode), episode.getNumber(), episode.getLabel()));
            } else
                episodeHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.episode), episode.getNumber()));
            RequestCreator requestCreator = Picasso.get().load(episode.getPoster());
            requestCreator.fit().centerCrop();
            requestCreator.transform(new RoundedCornersTransform((int) context.getResources().getDimension(R.dimen.imageCorners_newestEpisodes_linearView),
                    0, RoundedCornersTransform.CornerMode.ALL)).into(episodeHolder.poster);
            episodeHolder.itemView.setOnClickListener(v -> onLinearEpisodeClick(episode, v));
        } else {
            if (holder instanceof ProgressViewHolder) {
                ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
                progressHolder.progressBar.setIndeterminate(true);
            }
            // Returns before the fade, so the footer appears without animation.
            return;
        }
        holder.itemView.setAnimation(fadeIn);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
        // 401 is the footer type from getItemViewType; 1 and 2 come from the layout mode.
        if (viewType == 401) {
            return new ProgressViewHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.progress_bar, p, false));
        } else if (viewType == 2) {
            return new LinearEpisodeViewHolder(
                    LayoutInflater.from(p.getContext())
                            .inflate(R.layout.row_item_newest_episodes_linear, p, false));
        } else if (viewType == 1) {
            return new GridEpisodeViewHolder(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.row_item_newest_episodes_grid, p, false));
        }
        return null;
    }

    private static class GridEpisodeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView poster;
        public final TextView title;
        public final CustomTextView episodeNumber;

        public GridEpisodeViewHolder(View v) {
            super(v);
            this.title = (v.findViewById(R.id.row_item_newest_episodes_grid_animeTitle));
            this.poster = ((v.findViewById(R.id.row_item_newest_episodes_grid_imageViewPoster)));
            this.episodeNumber = ((v.findViewById(R.id.row_item_newest_episodes_grid_episodeNumber)));
            LinearLayout mainContainer = ((v.findViewById(R.id.row_item_newest_episodes_grid_mainContainer)));
        }
    }

    private static class LinearEpisodeViewHolder extends RecyclerView.ViewHolder {
        public ImageView poster;
        public TextView title;
        public CustomButton episodeNumber;

        public LinearEpisodeViewHolder(View v) {
            super(v);
            this.poster = (v.findViewById(R.id.row_item_newest_episode_poster));
            this.title = (v.findViewById(R.id.row_item_newest_episode_animeTitle));
            this.episodeNumber = v.findViewById(R.id.row_item_newest_episode_episodeNumber);
        }
    }
}
