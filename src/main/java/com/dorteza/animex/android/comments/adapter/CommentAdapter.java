/*
 * Binds a list of Comment objects to RecyclerView rows and turns taps on a row into actions.
 * onBindViewHolder fills each row and attaches listeners that capture the comment and its
 * position. Those listeners route through small private handlers to the like and dislike toggles,
 * the manage-or-report menu, the author's profile and the spoiler reveal. Toggles and reveals edit
 * the Comment in place and then call notifyItemChanged, so the row is rebound from the new state.
 * The comments list is shared with the caller and is changed directly by removeComment and
 * setLoadingMore.
 */
package com.dorteza.animex.android.comments.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.anime.request.AuthSession;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.comments.menus.ManageCommentMenu;
import com.dorteza.animex.android.comments.menus.ReportCommentMenu;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.comments.viewholder.CommentViewHolder;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lists Comment rows plus an optional trailing loading row. A row's view type is its getViewType()
 * value, and 203 marks the loading row both when views are created and when they are bound.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * showMenu calls refreshUser before it reads getUid, while both toggles read isSignedIn as it
     * stands.
     */
    protected AuthSession session = new AuthSession();
    protected Activity activity;
    /**
     * Held by reference, not copied, so the caller and the adapter see the same elements, and the
     * positions captured by listeners index into this list.
     */
    protected ArrayList<Comment> comments;
    /**
     * Only setLoadingMore uses this, to post the insert of a loading row, and that method throws
     * if it is null.
     */
    protected RecyclerView recyclerView;


    public CommentAdapter(Activity _activity, RecyclerView recyclerView, ArrayList<Comment> comments) {
        activity = _activity;
        this.comments = comments;
        this.recyclerView=recyclerView;
    }


    private void onMenuClick(Comment comment, int position, View v){
        showMenu(v, comment, position);
    }
    /**
     * isChecked is not read; the toggle takes the current liked flag from the comment itself.
     */
    private void onLikeChanged(Comment comment, CommentViewHolder holder, int position, View v, boolean isChecked){
        toggleLike(comment, holder, position, comment.isUserLiked());
    }

    private void onDislikeClick(Comment comment, CommentViewHolder holder, int position, View v){
        toggleDislike(comment, holder, position, comment.isUserDisliked());
    }
    /**
     * Both the reply button and the show-replies button end in onReplyClicked with the same
     * comment and position.
     */
    private void onReplyButtonClick(Comment comment, int position, View v){
        onReplyClicked(comment, position);
    }
    private void openReplies(Comment comment, int position, View v){
        onReplyClicked(comment, position);
    }
    private void onAvatarClick(Comment comment, View v){
        openProfile(comment.getUid());
    }
    private void onUsernameClick(Comment comment, View v){
        openProfile(comment.getUid());
    }

    /**
     * Runs after the append, so size - 1 is the new row's index; with 10 comments plus the new
     * loading row, row 10 is reported inserted.
     */
    private void notifyLoadingInserted(){
        notifyItemInserted(comments.size() - 1);
    }
    /**
     * Runs after the removal, so size now equals the removed row's former index; 10 comments plus
     * a loading row leave size 10, and row 10 is reported removed.
     */
    private void notifyLoadingRemoved(){
        notifyItemRemoved(comments.size());
    }
    /**
     * The profile screen receives the author's uid under the extra key "uid".
     */
    private void openProfile(String uid){
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }
    private void showMenu(View v, Comment comment, int position){
        // The session is refreshed before each menu is chosen.
        session.refreshUser();
        // Only the author, matched by uid, gets the manage menu, which also receives this adapter
        // and the position; anyone else gets the report menu, including a signed-out user whose
        // uid is null.
        if (session.getUid() != null && comment.getUid().equals(session.getUid()))
            new ManageCommentMenu(activity, v, comment, position, this).show();
        else
            new ReportCommentMenu(activity, v, comment).show();
    }
    /**
     * This only clears the flag; the rebind then takes the non-spoiler branch, which shows the
     * body and removes this click listener.
     */
    private void revealSpoiler(Comment comment, int position, View v){
        comment.setSpoiler(false);
        notifyItemChanged(position);
    }
    @Override
    public void onBindViewHolder(CommentViewHolder holder, final int position) {
        final Comment comment = comments.get(position);
        // Loading rows hold no data, so binding stops at once for view type 203.
        if (comment.getViewType() == 203)
            return;
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same for
        // verified and unverified authors.
        holder.verifiedIcon.setVisibility((comment.isVerified()? View.VISIBLE : View.INVISIBLE));
        RequestCreator creator;
        // With an icon URL, the default profile drawable shows while the image loads; without one,
        // the drawable itself is loaded, so a recycled row does not keep the last author's avatar.
        if (comment.getProfileIcon()!= null){
            creator = Picasso.get().load(comment.getProfileIcon());
            creator.placeholder(R.drawable.ic_profile);
        }else{
            creator =  Picasso.get().load(R.drawable.ic_profile);
        }
        creator.into(holder.avatar);
        // The username is set only when both the value and the view exist; otherwise the recycled
        // row keeps its earlier text.
        if (comment.getUsername() != null)
            if (holder.username != null)
                holder.username.setText(comment.getUsername());
        // For an inactive comment nothing after this point is bound.
        if (!comment.isActive()){
            holder.showRemovedState();
            return;
        }
        // The color is reset on every bind because the spoiler branch turns it red and holders are
        // recycled.
        holder.body.setTextColor(ThemeUtils.resolveThemeAttribute(activity, R.attr.text_color));
        holder.restoreVisibility(false);
        if (comment.isSpoiler()){
            holder.body.setText(activity.getString(R.string.the_comment_contains_spoil_message));
            holder.body.setTextColor(Color.RED);
            holder.body.setOnClickListener(v -> revealSpoiler(comment, position, v));
        }else {
            // The listener is cleared because a recycled holder may still carry a reveal listener
            // from a spoiler row.
            holder.body.setOnClickListener(null);
            holder.body.setText(comment.getBody());
        }
        // The GMT check decides the last argument to timeAgo; a missing date gives an empty label
        // instead of stale text.
        if (comment.getDate()!= null)
            holder.publishDate.setText(DateTimeHelper.timeAgo(activity, comment.getDate(), comment.getDate().contains("GMT")));
        else
            holder.publishDate.setText("");
        holder.likesCount.setText(String.valueOf(comment.getLikes()));
        holder.dislikesCount.setText(String.valueOf(comment.getDislikes()));
        holder.likeButton.setChecked(comment.isUserLiked());
        holder.dislikeButton.setChecked(comment.isUserDisliked());
        holder.menuButton.setOnClickListener(v -> onMenuClick(comment, position, v));
        // Each bind replaces the listeners, so they refer to the comment and position of the
        // latest bind.
        holder.likeButton.setOnCheckStateChangeListener((v, isChecked) -> onLikeChanged(comment,holder, position, v, isChecked));
        holder.dislikeButton.setOnClickListener(v -> onDislikeClick(comment, holder, position, v));
        holder.replyButton.setOnClickListener(v -> onReplyButtonClick(comment, position, v));
        holder.showRepliesButton.setOnClickListener(v -> openReplies(comment, position, v));
        holder.repliesCount.setText(String.valueOf(comment.getRepliesCount()));
        // The reply count text is always set, but the show-replies button is removed from the
        // layout (GONE) when the count is zero.
        if (comment.getRepliesCount() != 0)
            holder.showRepliesButton.setVisibility(View.VISIBLE);
        else
            holder.showRepliesButton.setVisibility(View.GONE);
        holder.avatar.setOnClickListener(v -> onAvatarClick(comment, v));
        holder.username.setOnClickListener(v -> onUsernameClick(comment, v));

    }

    /**
     * Both layouts use CommentViewHolder; for the progress layout its comment fields are never
     * touched, because binding returns early.
     */
    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 203 is the view type of the loading row
        if (viewType == 203)
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false));
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_comment, parent, false));
    }

    /**
     * A signed-out user gets an error toast and the login screen, and the button is unchecked
     * again with no count changed. Otherwise the dislike count moves by one, adding a dislike also
     * drops an existing like, and the row is rebound. For example, likes 5 (liked) and dislikes 2
     * become likes 4 and dislikes 3, now disliked. defaultState is not read.
     */
    protected void toggleDislike(Comment comment , CommentViewHolder holder , int position , boolean defaultState){
        if (!session.isSignedIn()){
            ToastUtils.errorWithDuration(activity, activity.getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(activity, LoginActivity.class));
            holder.dislikeButton.setChecked(false);
            return;
        }
        comment.setDislikes((comment.isUserDisliked()? comment.getDislikes()-1 : comment.getDislikes() + 1));
        if (!comment.isUserDisliked() && comment.isUserLiked()){
            comment.setUserLiked(false);
            comment.setLikes(comment.getLikes() - 1);
        }
        // The flag is flipped last because both steps above read its old value.
        comment.setUserDisliked(!comment.isUserDisliked());
        notifyItemChanged(position);

    }
    /**
     * Mirrors toggleDislike for likes. Adding a like while disliked also removes the dislike. For
     * example, likes 5 and dislikes 2 (disliked) become likes 6 and dislikes 1, liked.
     */
    protected void toggleLike(Comment comment , CommentViewHolder holder , int position , boolean defaultState){
        if (!session.isSignedIn()){
            ToastUtils.errorWithDuration(activity, activity.getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(activity, LoginActivity.class));
            holder.likeButton.setChecked(false);
            return;
        }
        comment.setLikes(comment.isUserLiked()? comment.getLikes()-1 : comment.getLikes() + 1);
        if (!comment.isUserLiked() && comment.isUserDisliked()){
            comment.setUserDisliked(false);
            comment.setDislikes(comment.getDislikes() - 1);
        }
        // The flip stays last because the count change and the dislike check read the old liked
        // flag.
        comment.setUserLiked(!comment.isUserLiked());
        notifyItemChanged(position);
    }

    /**
     * ArrayList.remove uses equals and drops only the first match; notifyDataSetChanged rebinds
     * every row, which also refreshes the positions captured by listeners.
     */
    public void removeComment(Comment comment){
        comments.remove(comment);
        notifyDataSetChanged();
    }

    /**
     * throw null raises a NullPointerException, so a reply tap that reaches this body ends in that
     * exception.
     */
    protected void onReplyClicked(Comment comment, int position){
        throw null;
    }

    /**
     * An empty list gets no loading row. An add comes from a scroll callback, so the row is added
     * and notified in one step posted to the RecyclerView, which does not fire during its layout
     * or scroll callbacks. Each add appends another loading row. Removal only takes the last row,
     * and only if it is a loading row, so a repeated remove does nothing; it notifies at once.
     */
    public void setLoadingMore(boolean add) throws NullPointerException {
        if (comments.size() < 1)
            return;
        // This check comes after the empty check, so an empty list returns quietly even when the
        // RecyclerView is null.
        Objects.requireNonNull(recyclerView, "RecyclerView is null!! should set it in constructor.");
        if (add){
            Comment loadingItem = new Comment();
            loadingItem.setViewType(203);
            // The row is appended only when the posted runnable runs, so a remove made before then
            // finds no loading row at the end and does nothing.
            recyclerView.post(() -> {
                comments.add(loadingItem);
                notifyLoadingInserted();
            });
        }else {
            if (comments.get(comments.size() - 1).getViewType() != 203)
                return;
            comments.remove(comments.size()-1);
            notifyLoadingRemoved();
        }
    }

    /**
     * throw null raises a NullPointerException; nothing in this class calls the method.
     */
    public void onItemAction(Comment comment, int position){
        throw null;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows a row only while no rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A regular comment returns whatever getViewType holds; the adapter treats only 203
        // specially.
        return comments.get(position).getViewType();
    }
}
