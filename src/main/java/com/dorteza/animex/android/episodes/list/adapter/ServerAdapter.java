/*
 * Lists video source groups as cards that expand in two stages. Each card shows the group's name
 * and resolution, its best resolution and a coloured dot for its priority, plus a hidden flex row
 * with one quality button per StreamSource. A tap on the card opens or closes that row. A tap on a
 * quality hides the row, slides open the play options and wires the watch, download, adm and
 * others buttons to that source, and each button passes its action and the source to
 * SourceSelectionListener. Expand animators are built per holder in one-shot pre-draw listeners
 * from the measured height, while collapse animators start from the current height. Rows appear
 * only after setSourceGroups, which does not notify the adapter itself.
 */
package com.dorteza.animex.android.episodes.list.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.DownloadAction;

import com.google.android.flexbox.FlexboxLayout;
import com.dorteza.animex.android.episodes.list.listeners.SourceSelectionListener;
import com.dorteza.animex.android.episodes.list.models.StreamSource;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Locale;

import stream.custombutton.CustomButton;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

    private final Activity activity;
    private final SourceSelectionListener listener;
    /**
     * Covers priorities 1 to 4; e.g. priority 3 gives YELLOW.
     */
    private final int[] colors;
    /**
     * Null until setSourceGroups is called, and getItemCount reports zero while it is.
     */
    private ArrayList<VideoSourceGroup> sourceGroups;

    public ServerAdapter(Activity activity, SourceSelectionListener listener) {
        this.activity = activity;
        this.listener = listener;

        // Quality sign colors, indexed by group priority - 1
        colors = new int[]{
                Color.RED,
                Color.WHITE,
                Color.YELLOW,
                Color.GREEN,
        };
    }


    /**
     * Each of the four button handlers sends the chosen source with its own DownloadAction
     * constant, so they differ only in that constant.
     */
    private void onWatchClicked(StreamSource streamSource, View v) {
        listener.onSourceSelected(DownloadAction.ACTION_WATCHING, streamSource);
    }

    private void onDownloadClicked(StreamSource streamSource, View v) {
        listener.onSourceSelected(DownloadAction.ACTION_DOWNLOAD, streamSource);
    }

    private void onAdmClicked(StreamSource streamSource, View v) {
        listener.onSourceSelected(DownloadAction.ACTION_DOWNLOAD_WITH_ADM, streamSource);
    }

    private void onOthersClicked(StreamSource streamSource, View v) {
        listener.onSourceSelected(DownloadAction.ACTION_OTHERS, streamSource);
    }

    /**
     * Hides the qualities at once, without the collapse animation, and opens the play options with
     * the animator measured at bind time. The four buttons are rebound on each pick, so they act
     * on the last quality chosen.
     */
    private void onQualityClicked(ServerViewHolder holder, StreamSource streamSource, View v) {
        holder.qualitiesLayout.setVisibility(View.GONE);
        expandView(holder.playOptionsLayout, holder.playOptionsAnimator);
        holder.watchButton.setOnClickListener(view -> onWatchClicked(streamSource, view));
        holder.downloadButton.setOnClickListener(view -> onDownloadClicked(streamSource, view));
        holder.admButton.setOnClickListener(view -> onAdmClicked(streamSource, view));
        holder.othersButton.setOnClickListener(view -> onOthersClicked(streamSource, view));
        // E.g. a stream-only source hides download, adm and others and leaves only watch.
        int downloadVisibility = streamSource.streamOnly ? View.GONE : View.VISIBLE;
        holder.admButton.setVisibility(downloadVisibility);
        holder.othersButton.setVisibility(downloadVisibility);
        holder.downloadButton.setVisibility(downloadVisibility);
    }

    /**
     * A card cycles through three states. If the play options are shown they collapse, and the
     * qualities are already GONE from onQualityClicked, so the next tap opens the qualities again.
     * Otherwise the qualities open if GONE and collapse if VISIBLE.
     */
    private void onServerClicked(ServerViewHolder holder, View v) {
        if (holder.playOptionsLayout.getVisibility() == View.VISIBLE) {
            collapseView(holder.playOptionsLayout);
        } else if (holder.qualitiesLayout.getVisibility() == View.GONE) {
            expandView(holder.qualitiesLayout, holder.qualitiesAnimator);
        } else if (holder.qualitiesLayout.getVisibility() == View.VISIBLE) {
            collapseView(holder.qualitiesLayout);
        }
    }

    /**
     * Writes each animated value into the view's layout params, so the height becomes a fixed
     * pixel value instead of its layout rule. E.g. ofInt(0, 120) grows the view from 0 to 120 px.
     */
    private ValueAnimator createHeightAnimator(int startHeight, int endHeight, View view) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        valueAnimator.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
            layoutParam.height = value;
            view.setLayoutParams(layoutParam);
        });
        return valueAnimator;
    }

    /**
     * Visibility turns GONE only when the animation ends, so onServerClicked still sees the view
     * as VISIBLE while it shrinks.
     */
    private void collapseView(View view) {
        ValueAnimator valueAnimator = createHeightAnimator(view.getHeight(), 0, view);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * The view must be VISIBLE before the animator starts, or the growing height would not show;
     * the animator runs from 0 up to the height measured in the pre-draw step.
     */
    private void expandView(View view, ValueAnimator valueAnimator) {
        view.setVisibility(View.VISIBLE);
        valueAnimator.start();
    }

    /**
     * Builds a new rounded rectangle for each bind. The radius comes from a dimension resource
     * truncated to whole pixels, and the fill colour from the theme's secondary card background
     * attribute.
     */
    public GradientDrawable createServerBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius((int) (this.activity.getResources().getDimension(R.dimen.episode_server_item_radius)));
        gradientDrawable.setColor(ThemeUtils.resolveThemeAttribute(activity, R.attr.secondary_card_background_color));
        return gradientDrawable;
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        // sourceGroups has to be set by now; getItemCount keeps positions within its size.
        VideoSourceGroup videoSourcesGroup = sourceGroups.get(position);

        if (videoSourcesGroup.name != null && videoSourcesGroup.resolution != null) {
            // E.g. name "S1" and resolution "720p" give "[S1] 720p"; if either is null the text is
            // cleared.
            holder.serverName.setText(String.format(Locale.getDefault(), "[%s] %s", videoSourcesGroup.name, videoSourcesGroup.resolution));
        } else {
            holder.serverName.setText("");
        }

        holder.highestQuality.setText(videoSourcesGroup.getBestResolution() != null ? videoSourcesGroup.getBestResolution() : "");

        // Holders are recycled, so the quality buttons of a previously bound group are removed
        // first.
        holder.qualitiesLayout.removeAllViews();
        if (videoSourcesGroup.sources != null) {
            for (StreamSource streamSource : videoSourcesGroup.sources) {
                LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
                // Inflated without a parent, so the layout params are set by hand below;
                // setMargins takes pixels, not dp.
                View qualityView = inflater.inflate(R.layout.row_item_quality, null);
                CustomButton qualityButton = qualityView.findViewById(R.id.row_item_quality_customButton);
                qualityButton.setText(streamSource.label);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(9, 4, 9, 4);
                qualityView.setLayoutParams(layoutParams);
                // Each lambda captures its own source, so each button opens the play options for
                // that quality.
                qualityView.setOnClickListener(view -> onQualityClicked(holder, streamSource, view));
                holder.qualitiesLayout.addView(qualityView);

                // This runs once per source inside the loop, so the last source in the group
                // decides the play options until a quality is picked, and the picked source then
                // sets them.
                if (streamSource.streamOnly) {
                    holder.admButton.setVisibility(View.GONE);
                    holder.othersButton.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                } else {
                    holder.admButton.setVisibility(View.VISIBLE);
                    holder.othersButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // A priority of -1 means no dot. E.g. priority 2 gives index 1, which is WHITE, while
        // priority 5 gives index 4, which is not below 4, so the dot is transparent.
        if (videoSourcesGroup.priority != -1 && videoSourcesGroup.priority - 1 < colors.length) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(colors[videoSourcesGroup.priority - 1]);
            holder.qualitySign.setBackground(circle);
        } else {
            holder.qualitySign.setBackgroundColor(Color.TRANSPARENT);
        }

        // Measure each collapsible layout once before drawing, hide it and build its expand animator
        holder.qualitiesLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it runs on one draw only.
                holder.qualitiesLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                // Hidden before measuring; with both specs UNSPECIFIED the measure gives the
                // layout's natural height, which becomes the expand target.
                holder.qualitiesLayout.setVisibility(View.GONE);

                final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                holder.qualitiesLayout.measure(widthSpec, heightSpec);
                holder.qualitiesAnimator = createHeightAnimator(0, holder.qualitiesLayout.getMeasuredHeight(), holder.qualitiesLayout);

                // Returning true lets the current draw go ahead, now with the layout hidden.
                return true;
            }
        });
        holder.playOptionsLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Same one-shot measure as above, giving the play options their expand animator.
                holder.playOptionsLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                holder.playOptionsLayout.setVisibility(View.GONE);

                final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                holder.playOptionsLayout.measure(widthSpec, heightSpec);
                holder.playOptionsAnimator = createHeightAnimator(0, holder.playOptionsLayout.getMeasuredHeight(), holder.playOptionsLayout);

                return true;
            }
        });
        // Card taps drive the expand and collapse cycle in onServerClicked.
        holder.itemView.setOnClickListener(view -> onServerClicked(holder, view));
        holder.contentLayout.setBackground(createServerBackground());
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_server, parent, false));
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list after replacing the
     * groups.
     */
    public void setSourceGroups(ArrayList<VideoSourceGroup> sourceGroups) {
        this.sourceGroups = sourceGroups;
    }


    @Override
    public int getItemCount() {
        return sourceGroups != null ? sourceGroups.size() : 0;
    }

    /**
     * Holds each card's views. The two animators are not final because the pre-draw listeners fill
     * them after binding, and they stay null until that first draw.
     */
    public static class ServerViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout contentLayout;
        public final TextView serverName;
        public final TextView highestQuality;
        public final View qualitySign;
        public final FlexboxLayout qualitiesLayout;
        public final LinearLayout playOptionsLayout;
        public final TextView othersButton;
        public final ImageButton downloadButton;
        public final ImageButton admButton;
        public final ImageButton watchButton;
        public ValueAnimator qualitiesAnimator;
        public ValueAnimator playOptionsAnimator;


        public ServerViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.row_item_server_contentLayout);
            serverName = itemView.findViewById(R.id.row_item_server_textServer);
            highestQuality = itemView.findViewById(R.id.row_item_server_highestQuality);
            qualitySign = itemView.findViewById(R.id.row_item_server_serverQualitySign);
            qualitiesLayout = itemView.findViewById(R.id.row_item_server_qualitiesLayout);
            playOptionsLayout = itemView.findViewById(R.id.row_item_server_playOptions);
            othersButton = itemView.findViewById(R.id.row_item_server_btnOthers);
            downloadButton = itemView.findViewById(R.id.row_item_server_btnDownload);
            admButton = itemView.findViewById(R.id.row_item_server_btnAdm);
            watchButton = itemView.findViewById(R.id.row_item_server_btnWatch);
        }
    }
}
