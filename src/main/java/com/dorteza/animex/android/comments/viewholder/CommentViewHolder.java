/*
 * Holds one comment row's views, looked up once when the holder is built, and switches that row
 * between a normal look and a removed look. showRemovedState swaps the body for a red
 * removed-by-admin message and hides the date, the like, dislike, reply and menu controls, the
 * counts and the show-replies button. restoreVisibility brings those same views back. Because rows
 * are recycled, a holder left in the removed state keeps that look until restoreVisibility is
 * called and the body is set again.
 */
package com.dorteza.animex.android.comments.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.dorteza.animex.android.UI.BabushkaText;
import com.dorteza.animex.android.gp2.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {

    public Button showRepliesButton;
    public BabushkaText body;
    public ImageButton replyButton;
    public CircleImageView avatar;
    public ImageButton menuButton;
    public ImageView verifiedIcon;
    public TextView username;
    public TextView dislikesCount;
    public TextView likesCount;
    public TextView repliesCount;
    public TextView publishDate;
    public ShineButton likeButton;
    public ShineButton dislikeButton;

    /**
     * The view must come from a layout that contains every one of these ids, since findViewById
     * returns null for a missing id and the visibility methods would then throw a
     * NullPointerException.
     */
    public CommentViewHolder(View view) {
        super(view);
        avatar = view.findViewById(R.id.row_comment_user_icon);
        username = view.findViewById(R.id.row_comment_username);
        body = view.findViewById(R.id.row_comment_the_comment);
        dislikesCount = view.findViewById(R.id.row_comment_text_dislike);
        publishDate = view.findViewById(R.id.row_comment_text_publish_date);
        replyButton = view.findViewById(R.id.row_comment_reply);
        likeButton = view.findViewById(R.id.row_comment_btn_like);
        dislikeButton = view.findViewById(R.id.row_comment_btn_dislike);
        verifiedIcon = view.findViewById(R.id.row_comment_icon_verified_account);
        likesCount = view.findViewById(R.id.row_comment_text_likes);
        menuButton = view.findViewById(R.id.row_comment_btn_menu);
        repliesCount = view.findViewById(R.id.row_comment_replies_count);
        showRepliesButton = view.findViewById(R.id.row_comment_btn_show_replies);

    }

    /**
     * Makes the views hidden by {@link #showRemovedState()} visible again.
     */
    public void restoreVisibility(boolean hideViewRepliesButton) {
        // Each view changes only if it is GONE, so a view the caller made INVISIBLE stays
        // invisible.
        if (publishDate.getVisibility() == View.GONE)
            publishDate.setVisibility(View.VISIBLE);
        if (likeButton.getVisibility() == View.GONE)
            likeButton.setVisibility(View.VISIBLE);
        if (dislikeButton.getVisibility() == View.GONE)
            dislikeButton.setVisibility(View.VISIBLE);
        if (menuButton.getVisibility() == View.GONE)
            menuButton.setVisibility(View.VISIBLE);
        if (likesCount.getVisibility() == View.GONE)
            likesCount.setVisibility(View.VISIBLE);
        if (dislikesCount.getVisibility() == View.GONE)
            dislikesCount.setVisibility(View.VISIBLE);
        if (replyButton.getVisibility() == View.GONE)
            replyButton.setVisibility(View.VISIBLE);
        // Passing true keeps the show-replies button GONE, while the replies count beside it is
        // still restored.
        if (showRepliesButton.getVisibility() == View.GONE && !hideViewRepliesButton)
            showRepliesButton.setVisibility(View.VISIBLE);
        if (repliesCount.getVisibility() == View.GONE)
            repliesCount.setVisibility(View.VISIBLE);
    }

    public void showRemovedState(){

        // restoreVisibility leaves this text and the red colour in place, so the caller must set
        // the body's text and colour again when it reuses the row.
        body.setText(body.getContext().getString(R.string.comment_removed_by_admin));
        body.setTextColor(Color.RED);

        // These are the nine views that restoreVisibility checks, so the two methods undo each
        // other.
        publishDate.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        likesCount.setVisibility(View.GONE);
        dislikesCount.setVisibility(View.GONE);
        replyButton.setVisibility(View.GONE);
        showRepliesButton.setVisibility(View.GONE);
        repliesCount.setVisibility(View.GONE);
    }

}
