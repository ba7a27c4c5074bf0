/*
 * Binds a list of AnimeModel rows to a RecyclerView as linear cards, grid cells, plain text rows
 * or a loading spinner. getItemViewType reads each model's row type. onCreateViewHolder combines
 * that type with the layout mode fixed at construction to pick a holder class. onBindViewHolder
 * fills the holder and wires its clicks to the private actions: open episodes, favorite, notify,
 * options and story. A null entry in the shared items list stands for the loading row, which
 * updateLoading adds and removes. Subclasses hook in through onItemBound after every bind, and
 * through applyNotifyState when a card is bound or its notify toggle is clicked.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.menu.AnimeOptionsMenu;
import app.models.AnimeModel;
import app.viewholders.ProgressViewHolder;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.episodes.list.EpisodesListActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.FavoritesManager;
import com.dorteza.animex.android.utils.RecentlyViewedStore;
import com.dorteza.animex.android.widgets.AnimeStoryDialog;
import com.dorteza.animex.android.widgets.RoundedCornersTransform;

import java.util.ArrayList;

import stream.custombutton.CustomButton;

public abstract class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's own list, not a copy; updateLoading appends and removes a null entry in
     * it, so the caller sees that row too.
     */
    private final ArrayList<AnimeModel> items;
    private final Activity activity;
    /**
     * Only the first constructor sets this; while it is null, updateLoading changes the loading
     * flag and leaves the list alone.
     */
    private RecyclerView recyclerView;
    /**
     * A single animation instance, built in initAnimations and shared by every card's favorite
     * button.
     */
    private ScaleAnimation bounceAnimation;
    /**
     * Holds the layout mode, not a row type: -1 means no mode was passed and initAnimations reads
     * it from AppSettings, and 1 selects grid cells in onCreateViewHolder.
     */
    private int viewType = -1;
    /**
     * Records whether a loading row was last requested; updateLoading uses it to ignore repeated
     * calls with the same value.
     */
    private boolean loading = false;

    public AnimeListAdapter(Activity activity, RecyclerView recyclerView, ArrayList<AnimeModel> items){
        this.items = items;
        this.activity = activity;
        this.recyclerView = recyclerView;
        initAnimations();
    }

    public AnimeListAdapter(Activity activity, ArrayList<AnimeModel> items){
        this.items = items;
        this.activity = activity;
        initAnimations();
    }

    /**
     * The given mode is kept as is, because initAnimations only replaces -1.
     */
    public AnimeListAdapter(Activity activity, ArrayList<AnimeModel> items, int viewType){
        this.items = items;
        this.activity = activity;
        this.viewType = viewType;
        initAnimations();
    }

    private void showStory(AnimeModel anime, View view) {
        AnimeStoryDialog dialog = AnimeStoryDialog.create(activity);
        dialog.loadInfo(anime.getTitle(), anime.getSlug());
        dialog.show();
    }

    /**
     * Chooses add or remove from the model's current flag, then flips the flag to match the store;
     * for example, a favorite anime is removed and its flag becomes false. The click itself
     * changes the button's checked state.
     */
    private void toggleFavorite(AnimeModel anime, AnimeViewHolder viewHolder, View view) {
        if (anime.isFavorite()){
            FavoritesManager.getInstance(activity).remove(anime);
        } else
            FavoritesManager.getInstance(activity).add(anime);

        anime.setFavorite(!anime.isFavorite());
        viewHolder.favoriteButton.startAnimation(bounceAnimation);
    }

    private void showOptions(AnimeModel anime, View view) {
        new AnimeOptionsMenu(activity, view, anime).show();
    }

    /**
     * Flips the flag first, then passes the new value to applyNotifyState with showToast true;
     * unlike during binding, the returned value is not written back.
     */
    private void toggleNotify(AnimeModel anime, RecyclerView.ViewHolder viewHolder, View view){
        anime.setSubscribed(!anime.isSubscribed());
        applyNotifyState(anime, viewHolder, anime.isSubscribed(), true);
    }

    /**
     * Starts the episodes screen first, then records the slug in the recently viewed store.
     */
    private void openAnime(AnimeModel anime, View view) {
        openEpisodes(anime);
        RecentlyViewedStore.create(activity)
                .add(anime.getSlug());
    }

    /**
     * The whole model is passed to EpisodesListActivity as extras built by AnimeModel.toBundle.
     */
    private void openEpisodes(AnimeModel anime) {
        Intent animeDetails = new Intent(activity, EpisodesListActivity.class);
        animeDetails.putExtras(AnimeModel.toBundle(anime));
        activity.startActivity(animeDetails);
    }

    /**
     * Opens the same menu as showOptions; returning true marks the long click as handled.
     */
    private boolean showOptionsMenu(AnimeModel anime, View view) {
        new AnimeOptionsMenu(activity, view, anime).show();
        return true;
    }

    /**
     * Holds the views of one linear card, looked up once by id so that binding does not search the
     * layout again.
     */
    public static class AnimeViewHolder extends RecyclerView.ViewHolder {
        public ImageView poster;
        public ToggleButton favoriteButton;
        public TextView titleView;
        public TextView scoreView;
        public TextView statusView;
        public TextView typeView;
        public CustomButton dateButton;
        public TextView storyView;
        public ImageButton optionsButton;
        public ToggleButton notifyToggle;

        public AnimeViewHolder(View view) {
            super(view);
            poster = view.findViewById(R.id.row_item_anime_imageViewPoster);
            favoriteButton = view.findViewById(R.id.row_item_anime_btnFavorite);
            titleView = view.findViewById(R.id.row_item_anime_animeTitle);
            scoreView = view.findViewById(R.id.row_item_anime_textViewScore);
            statusView = view.findViewById(R.id.row_item_anime_textViewStatus);
            typeView = view.findViewById(R.id.row_item_anime_textViewType);
            dateButton = view.findViewById(R.id.row_item_anime_btnDate);
            storyView = view.findViewById(R.id.row_item_anime_btnStory);
            optionsButton = view.findViewById(R.id.row_item_anime_btnOptions);
            notifyToggle = view.findViewById(R.id.row_item_anime_toggle_button_turn_on_off_notifications);
        }
    }

    protected static class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public TextViewHolder(View rootView) {
            super(rootView);
            textView = rootView.findViewById(R.id.row_item_textView);
        }
    }

    protected static class GridViewHolder extends RecyclerView.ViewHolder{
        public ImageView posterView;
        public TextView gridTitleView;
        public GridViewHolder(View view) {
            super(view);
            posterView = view.findViewById(R.id.row_item_anime_grid_poster);
            gridTitleView = view.findViewById(R.id.row_item_anime_grid_title);
            LinearLayout container = view.findViewById(R.id.row_item_anime_grid_container);
        }
    }

    /**
     * Called after the null row is appended, so it sits at the last index: with 3 items the list
     * grows to 4 and index 3 is reported as inserted.
     */
    private void notifyLoadingAdded() {
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Called after the null row is removed, so the old last index equals the new size: a list of 4
     * with the row at index 3 shrinks to 3, and index 3 is reported as removed.
     */
    private void notifyLoadingRemoved() {
        notifyItemRemoved(items.size());
    }

    /**
     * Also resolves the layout mode, so every constructor must call this after it sets viewType.
     */
    private void initAnimations() {
        if (viewType == -1)
            viewType = AppSettings.getLayoutMode(activity);

        // Scales both axes from 70% to full size around a pivot at 70% of the view's own width and
        // height, over 500 ms, ending with a bounce.
        bounceAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f
                , ScaleAnimation.RELATIVE_TO_SELF, 0.7f
                , ScaleAnimation.RELATIVE_TO_SELF, 0.7f);
        bounceAnimation.setDuration(500);
        BounceInterpolator bounceInterpolator = new BounceInterpolator();
        bounceAnimation.setInterpolator(bounceInterpolator);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row maps to 102. Otherwise getRowType is the view type: 101 gives a
        // text row, and any other value gives a grid or list row depending on the adapter's layout
        // mode.
        return (items.get(position) == null) ? 102 : items.get(position).getRowType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // For the loading row anime is null; its type 102 always produces a ProgressViewHolder, so
        // the branches that read anime never receive it.
        AnimeModel anime = items.get(position);
        if (viewHolder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
        else if (viewHolder instanceof TextViewHolder){
            TextViewHolder textHolder = (TextViewHolder) viewHolder;
            if (anime.getTitle() != null){
                textHolder.textView.setText(anime.getTitle());
            }
        }
        else if (viewHolder instanceof GridViewHolder){
            GridViewHolder gridViewHolder = (GridViewHolder) viewHolder;
            if (anime.getTitle() != null)
                gridViewHolder.gridTitleView.setText(anime.getTitle());

            if (anime.getPoster() != null) {
                Picasso.get().load(anime.getPoster())
                        .fit()
                        .centerCrop()
                        .transform(new RoundedCornersTransform((int) activity.getResources().getDimension(R.dimen.imageCorners_anime_gridView)
                                , 0, RoundedCornersTransform.CornerMode.ALL))
                        .into(gridViewHolder.posterView);
            }
            // Grid cells open the options menu on a long press; a plain click opens the anime
            // through the listener set after the branches.
            gridViewHolder.itemView.setOnLongClickListener((view -> showOptionsMenu(anime, view)));
        }
        else if (viewHolder instanceof AnimeViewHolder) {
            AnimeViewHolder viewHolder1 = (AnimeViewHolder) viewHolder;
            if (anime.getTitle() != null) {
                viewHolder1.titleView.setText(anime.getTitle());
            }
            if (anime.getPoster() != null) {
                Picasso.get()
                        .load(anime.getPoster())
                        .fit()
                        .centerCrop()
                        .transform(new RoundedCornersTransform((int) activity.getResources().getDimension(R.dimen.imageCorners_anime_linearView)
                                , 0, RoundedCornersTransform.CornerMode.ALL))
                        .into(viewHolder1.poster);
            }
            // A null status gets an empty string instead of being skipped, so a recycled holder
            // does not keep the previous row's status.
            viewHolder1.statusView.setText((anime.getStatus() != null ? anime.getStatus() : ""));
            String type = DateTimeHelper.localizeType(activity, anime.getType(), false);
            if (type != null){
                viewHolder1.typeView.setText(type);
                viewHolder1.typeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's space in the layout, so rows without a type stay
                // aligned with the others.
                if (viewHolder1.typeView.getVisibility() == View.VISIBLE)
                    viewHolder1.typeView.setVisibility(View.INVISIBLE);
            }
            if (anime.getPoster() != null) {
                Picasso.get()
                        .load(anime.getPoster())
                        .fit()
                        .centerCrop()
                        .transform(new RoundedCornersTransform(68
                                , 0, RoundedCornersTransform.CornerMode.ALL))
                        .into(viewHolder1.poster);
            }

            // Ratings below 1.0 count as missing: 0.5 shows N/A, while 7.8 shows 7.8.
            viewHolder1.scoreView.setText((anime.getRating() < 1.0f) ? "N/A" : String.valueOf(anime.getRating()));
            viewHolder1.dateButton.setText(String.valueOf(anime.getReleaseYear()));
            // Rows without a synopsis get a null listener, which also clears any listener a
            // previous row left on this recycled holder.
            viewHolder1.storyView.setOnClickListener((anime.getSynopsis() != null) ? (view -> {
                showStory(anime, view);
            }) : null);

            //Favorite
            viewHolder1.favoriteButton.setChecked(anime.isFavorite());
            // The lambda captures this row's model and holder, so every rebind replaces the
            // listener from the previous row.
            viewHolder1.favoriteButton.setOnClickListener((view) -> toggleFavorite(anime, viewHolder1, view));

            //Options
            viewHolder1.optionsButton.setOnClickListener(view -> showOptions(anime, view));

            //Notify
            // The default applyNotifyState returns the flag unchanged. Subclasses can override it
            // to correct the subscribed state, and no toast is shown while binding.
            anime.setSubscribed(applyNotifyState(anime, viewHolder, anime.isSubscribed(), false));
            // Set after the write-back so that the toggle shows any correction made by
            // applyNotifyState.
            viewHolder1.notifyToggle.setChecked(anime.isSubscribed());
            viewHolder1.notifyToggle.setOnClickListener((view) -> toggleNotify(anime, viewHolder, view));

        }
        // The loading row (anime null) opens nothing.
        viewHolder.itemView.setOnClickListener((anime != null) ? (view) -> openAnime(anime, view) : null);
        // Runs for every row, including the loading row, where anime is null.
        onItemBound(anime, viewHolder);
    }

    /**
     * Receives the proposed subscribed state and returns the state to keep; showToast is true only
     * when toggleNotify calls this after a click.
     */
    protected boolean applyNotifyState(AnimeModel anime, RecyclerView.ViewHolder viewHolder, boolean checked, boolean showToast){
        return checked;
    }

    /**
     * An empty hook for subclasses, called at the end of every bind.
     */
    protected void onItemBound(AnimeModel anime, RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // The parameter viewType is the row type from getItemViewType, while this.viewType is the
        // layout mode. Types 102 and 101 take precedence; otherwise mode 1 gives grid cells and
        // any other mode gives linear cards.
        if (viewType == 102) {
            viewHolder = new ProgressViewHolder(layoutInflater.inflate(R.layout.progress_bar, parent, false));
        }
        else if (viewType == 101){
            viewHolder = new TextViewHolder(layoutInflater.inflate(R.layout.row_item_text_view, parent, false));
        }
        else if (this.viewType == 1) {
            viewHolder = new GridViewHolder(layoutInflater.inflate(R.layout.row_item_anime_grid, parent, false));
        }
        else {
            viewHolder = new AnimeViewHolder(layoutInflater.inflate(R.layout.row_item_anime, parent, false));
        }

        return viewHolder;
    }

    @Deprecated
    public void setLoading(boolean loading){
        // Always animates, which means the notify call is posted.
        updateLoading(loading, true);
    }

    // A null item at the end of the list stands for the loading row.
    public void updateLoading(boolean loading, boolean animate){
        // Returning early here skips repeated calls and keeps a second null row from being queued.
        if (this.loading == loading) {
            return;
        }
        // The flag is stored before the null checks, so it can change even when the list is left
        // untouched.
        this.loading = loading;
        if (items == null || recyclerView == null) return;
        if (loading) {
            // Keeps at most one null row, even if the list already held one.
            if (items.contains(null)) return;
            this.items.add(null);
            if (items.size() > 0){
                // With animate false the row is added without any notify call, so the caller must
                // refresh the adapter.
                if (animate) {
                    // Posting moves the notify call to a later pass of the UI message loop; the
                    // list has already changed by this point.
                    this.recyclerView.post(() -> {
                        notifyLoadingAdded();
                    });
                }
            }
        } else {
            if (items.size() > 0 && items.contains(null)) {
                // remove(null) drops the first null entry, which is the only one because of the
                // guard in the loading branch.
                this.items.remove(null);
                if (animate) {
                    this.recyclerView.post(() -> {
                        notifyLoadingRemoved();
                    });
                }
            }
        }
    }

}
