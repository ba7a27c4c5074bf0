/*
 * Binds Reply objects to the same row layout and view holder as the comment list. The body of an
 * active reply with no spoiler is built from styled pieces: a colored @-mention, then the body
 * text. Binding captures each reply and its position in listeners, which route to the like and
 * dislike toggles, the manage-or-report reply menu and the author's profile. Toggles and spoiler
 * reveals edit the Reply in place and call notifyItemChanged, so the row is rebound. The replies
 * list is shared with the caller and is changed by removeComment and setLoading; the session is
 * never refreshed here, and reply taps do nothing by default.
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
import com.dorteza.animex.android.UI.BabushkaText;
import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.comments.menus.ManageReplyMenu;
import com.dorteza.animex.android.comments.menus.ReportReplyMenu;
import com.dorteza.animex.android.comments.model.Reply;
import com.dorteza.animex.android.comments.viewholder.CommentViewHolder;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Works like CommentAdapter but for Reply rows, and prefixes each body with an @-mention of the
 * mentioned username. Again, 203 marks the loading row.
 */
public class MentionCommentAdapter  extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * Read as it stands by showMenu and both toggles; nothing in this class calls refreshUser on
     * it.
     */
    private AuthSession session = new AuthSession();
    private Activity activity;
    /**
     * Shared with the caller by reference, and positions captured by listeners index into it.
     */
    private ArrayList<Reply> comments;
    /**
     * Used only by setLoading, to post the insert of a loading row.
     */
    private RecyclerView recyclerView;

    public MentionCommentAdapter(Activity _activity, RecyclerView recyclerView, ArrayList<Reply> comments) {
        activity = _activity;
        this.comments = comments;
        this.recyclerView=recyclerView;
    }


    private void onMenuClick(Reply comment, int position, View v){
        showMenu(v, comment, position);
    }
    /**
     * isChecked is not read; the toggle uses the reply's current liked flag.
     */
    private void onLikeChanged(Reply comment, CommentViewHolder holder, int position, View v, boolean isChecked){
        toggleLike(comment, holder, position, comment.isUserLiked());
    }

    private void onDislikeClick(Reply comment, CommentViewHolder holder, int position, View v){
        toggleDislike(comment, holder, position, comment.isUserDisliked());
    }
    /**
     * The reply button passes no position, and no listener is attached to the show-replies button
     * in this adapter.
     */
    private void onReplyButtonClick(Reply comment,  View v){
        onReplyClicked(comment);
    }
    private void onAvatarClick(Reply comment, View v){
        openProfile(comment.getUid());
    }
    private void onUsernameClick(Reply comment, View v){
        openProfile(comment.getUid());
    }

    /**
     * Runs after the append, so size - 1 is the new row's index; with 4 replies plus the loading
     * row, row 4 is reported inserted.
     */
    private void notifyLoadingInserted(){
        notifyItemInserted(comments.size() - 1);
    }
    /**
     * Runs after the removal, so size equals the removed row's former index; 4 replies plus a
     * loading row leave size 4, and row 4 is reported removed.
     */
    private void notifyLoadingRemoved(){
        notifyItemRemoved(comments.size());
    }
    private void openProfile(String uid){
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }
    /**
     * A null uid leads to the report menu. Only the reply's author, matched by uid, gets the
     * manage menu, which also receives this adapter and the position.
     */
    private void showMenu(View v, Reply comment, int position){
        if (session.getUid() != null && comment.getUid().equals(session.getUid()))
            new ManageReplyMenu(activity, v, comment, position, this).show();
        else
            new ReportReplyMenu(activity, v, comment).show();
    }
    /**
     * This clears the flag and the holder's tap listener; the rebind then draws the mention and
     * body pieces.
     */
    private void revealSpoiler(Reply comment, CommentViewHolder holder, int position, View v){
        comment.setSpoiler(false);
            holder.body.setOnClickListener(null);
        notifyItemChanged(position);
    }
    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int position) {
        final Reply comment = comments.get(position);
        // Loading rows hold no data, so binding stops for view type 203.
        if (comment.getViewType() == 203)
            return;
        // INVISIBLE keeps the icon's space, so the layout does not shift between verified and
        // unverified authors.
        holder.verifiedIcon.setVisibility((comment.isVerified()? View.VISIBLE : View.INVISIBLE));
        RequestCreator creator;
        // With a URL, the default drawable is the placeholder; without one, the drawable itself is
        // loaded, so the recycled avatar is replaced either way.
        if (comment.getProfileIcon()!= null){
            creator = Picasso.get().load(comment.getProfileIcon());
            creator.placeholder(R.drawable.ic_profile);
        }else{
            creator =  Picasso.get().load(R.drawable.ic_profile);
        }
        creator.into(holder.avatar);
        // If the username or the view is null, the recycled row keeps its earlier name.
        if (comment.getUsername() != null)
            if (holder.username != null)
                holder.username.setText(comment.getUsername());
        // For an inactive reply nothing after this point is bound.
        if (!comment.isActive()){
            holder.showRemovedState();
            return;
        }
        // This passes true where the comment adapter passes false. Unlike there, the body color is
        // not reset first; the non-spoiler branch sets a color on each piece instead.
        holder.restoreVisibility(true);
        if (comment.isSpoiler()){
            holder.body.setText(activity.getString(R.string.the_comment_contains_spoil_message));
            // Red marks the hidden body, and a tap on it calls revealSpoiler.
            holder.body.setTextColor(Color.RED);
            holder.body.setOnClickListener(v -> revealSpoiler(comment, holder, position, v));
        }else {
            holder.body.setOnClickListener(null);
            // Without reset, pieces from this holder's previous bind would be displayed again,
            // under the display rule noted below.
            holder.body.reset();
            // prefix the text with the mentioned name in its own color
            if (comment.getMentionedUsername() != null)
                holder.body.appendPiece(new BabushkaText.Builder.Piece(String.format("@%s ", comment.getMentionedUsername()))
                        .textColor(activity.getResources().getColor(R.color.mentioned_text_color)).build());
            // The body piece always follows, in the theme text color. display renders only what
            // was appended since reset. For example, mention x and body hi give "@x hi".
            holder.body.appendPiece(new BabushkaText.Builder.Piece(comment.getBody()).textColor(ThemeUtils.resolveThemeAttribute(activity, R.attr.text_color)).build());
            holder.body.display();
        }
        // The GMT check decides the last argument to timeAgo; a null date gives an empty label.
        if (comment.getDate()!= null)
            holder.publishDate.setText(DateTimeHelper.timeAgo(activity, comment.getDate(), comment.getDate().contains("GMT")));
        else
            holder.publishDate.setText("");
        holder.likesCount.setText(String.valueOf(comment.getLikes()));
        holder.dislikesCount.setText(String.valueOf(comment.getDislikes()));
        holder.likeButton.setChecked(comment.isUserLiked());
        holder.dislikeButton.setChecked(comment.isUserDisliked());
        // Each bind replaces these listeners, so they refer to the latest reply and position.
        holder.menuButton.setOnClickListener(v -> onMenuClick(comment, position, v));
        holder.likeButton.setOnCheckStateChangeListener((v, isChecked) -> onLikeChanged(comment,holder, position, v, isChecked));
        holder.dislikeButton.setOnClickListener(v -> onDislikeClick(comment, holder, position, v));
        holder.replyButton.setOnClickListener(v -> onReplyButtonClick(comment, v));
        holder.repliesCount.setText(String.valueOf(comment.getRepliesCount()));
        // The count text is always set; the show-replies button is GONE when there are no replies.
        if (comment.getRepliesCount() != 0)
            holder.showRepliesButton.setVisibility(View.VISIBLE);
        else
            holder.showRepliesButton.setVisibility(View.GONE);
        holder.avatar.setOnClickListener(v -> onAvatarClick(comment, v));
        holder.username.setOnClickListener(v -> onUsernameClick(comment, v));

    }

    /**
     * Both layouts use CommentViewHolder; binding never touches the progress row's fields.
     */
    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 203 is the view type of the loading row
        if (viewType == 203)
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false));
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_comment, parent, false));    }

    /**
     * A signed-out user gets an error toast and the login screen, and the button is unchecked with
     * no count changed. Otherwise the dislike count moves by one, adding a dislike drops an
     * existing like, and the row is rebound. For example, likes 3 (liked) and dislikes 0 become
     * likes 2 and dislikes 1, now disliked. defaultState is not read.
     */
    protected void toggleDislike(Reply comment , CommentViewHolder holder , int position , boolean defaultState){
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
        // The flip comes last because both steps above read the old disliked flag.
        comment.setUserDisliked(!comment.isUserDisliked());
        notifyItemChanged(position);

    }
    /**
     * Mirrors toggleDislike for likes. Adding a like while disliked drops the dislike. For example,
     * likes 5 and dislikes 2 (disliked) become 6 and 1.
     */
    protected void toggleLike(Reply comment , CommentViewHolder holder , int position , boolean defaultState){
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
     * every row, which refreshes captured positions.
     */
    public void removeComment(Reply comment){
        comments.remove(comment);
        notifyDataSetChanged();
    }

    /**
     * The body is empty, so a tap on the reply button changes nothing here.
     */
    protected void onReplyClicked(Reply comment){

    }

    /**
     * An empty list gets no loading row. An add comes from a scroll callback, so the row is added
     * and notified in one posted step outside the RecyclerView's layout pass. Repeated adds stack
     * loading rows. Remove only drops a trailing loading row, and notifies at once.
     */
    public void setLoading(boolean add) throws NullPointerException {
        if (comments.size() < 1)
            return;
        // This check comes after the empty check, so an empty list returns without needing a
        // RecyclerView.
        Objects.requireNonNull(recyclerView, "RecyclerView is null!! should set it in constructor.");
        if (add){
            Reply loadingItem = new Reply();
            loadingItem.withViewType(203);
            // The row is appended only when the posted runnable runs, so a remove made earlier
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
    public void onItemAction(Reply comment, int position){
        throw null;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows a row only while no rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Regular replies return whatever getViewType holds; only 203 changes the layout or stops
        // binding.
        return comments.get(position).getViewType();
    }
}
