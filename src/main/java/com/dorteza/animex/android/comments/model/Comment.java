package com.dorteza.animex.android.comments.model;

import android.content.Intent;
import android.os.Bundle;

/**
 * Client-side model of a comment. toIntent and the Bundle constructor use the same extra keys, so
 * a key renamed in one must be renamed in the other.
 */
public class Comment {
    private String body;
    private int commentId;
    private String date;
    private int dislikes;
    private int likes;
    private int repliesCount;
    private String userId;
    private String profileIcon;
    private String username;
    private int viewType;
    private boolean active;
    private boolean spoiler;
    private boolean userDisliked;
    private boolean userLiked;
    private boolean verified;

    public Comment() {
    }

    public Comment(String userId, String username, String profileIcon, boolean verified,
                   int commentId, String body, String date, boolean isSpoil, boolean active,
                   int likes, int dislikes, boolean isUserLiked,
                   boolean isUserDisliked, int repliesCount) {
        this.userId = userId;
        this.username = username;
        this.profileIcon = profileIcon;
        this.verified = verified;

        this.commentId = commentId;
        this.body = body;
        this.date = date;
        this.spoiler = isSpoil;
        this.active = active;

        this.likes = likes;
        this.dislikes = dislikes;

        this.userLiked = isUserLiked;
        this.userDisliked = isUserDisliked;


        this.repliesCount = repliesCount;

    }

    /**
     * Reads the extras written by toIntent. "active" and the view type are not carried, so active is
     * always true and the view type stays 0. A missing comment id reads as -1.
     */
    public Comment(Bundle bundle) {
        this.userId = bundle.getString("UID");
        this.username = bundle.getString("USERNAME");
        this.profileIcon = bundle.getString("PROFILE_ICON");
        this.verified = bundle.getBoolean("IS_VERIFIED", false);

        this.commentId = bundle.getInt("COMMENT_ID", -1);
        this.body = bundle.getString("BODY");
        this.date = bundle.getString("DATE");
        this.spoiler = bundle.getBoolean("IS_SPOIL", false);
        this.active = true;

        this.likes = bundle.getInt("LIKES", 0);
        this.dislikes = bundle.getInt("DISLIKES", 0);

        this.userLiked = bundle.getBoolean("IS_USER_LIKED", false);
        this.userDisliked = bundle.getBoolean("IS_USER_DISLIKED", false);

        this.repliesCount = bundle.getInt("REPLIES_COUNT", 0);
    }

    public String getBody() {
        return body;
    }

    public int getCommentId() {
        return commentId;
    }

    public String getDate() {
        return date;
    }

    public int getDislikes() {
        return dislikes;
    }

    public int getLikes() {
        return likes;
    }

    public int getRepliesCount() {
        return repliesCount;
    }

    public String getUid() {
        return userId;
    }

    /**
     * The literal strings "null" and "default" both come back as null, as does a null field.
     * toIntent stores this normalised value, so "default" does not survive a round trip.
     */
    public String getProfileIcon() {
        return (profileIcon != null && (profileIcon.equals("null") || profileIcon.equals("default"))) ?
                null:profileIcon;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The view type is not related to the server: the adapters' row type, 203 for the loading row.
     * @return View type of the comment's row
     */
    public int getViewType() {
        // Set only through setViewType and never sent to the server.
        return viewType;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSpoiler() {
        return spoiler;
    }

    public boolean isUserDisliked() {
        return userDisliked;
    }

    public boolean isUserLiked() {
        return userLiked;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * setBody, setSpoiler and setViewType return this for chaining; the count and flag setters do
     * not.
     */
    public Comment setBody(String body) {
        this.body = body;
        return this;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setRepliesCount(int repliesCount) {
        this.repliesCount = repliesCount;
    }

    public Comment setSpoiler(boolean spoiler) {
        this.spoiler = spoiler;
        return this;
    }

    public void setUserDisliked(boolean userDisliked) {
        this.userDisliked = userDisliked;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    /**
     * Reply overrides this to go through withViewType, so both setters write the same field.
     */
    public Comment setViewType(int viewType) {
        this.viewType = viewType;
        return this;
    }

    public Intent toIntent() {
        // Only these keys are read back by the Bundle constructor.
        Intent intent = new Intent();
        intent.putExtra("COMMENT_ID", this.getCommentId());
        intent.putExtra("PROFILE_ICON", this.getProfileIcon());
        intent.putExtra("USERNAME", this.getUsername());
        intent.putExtra("BODY", getBody());
        intent.putExtra("DATE", this.getDate());

        intent.putExtra("REPLIES_COUNT", this.getRepliesCount());

        intent.putExtra("LIKES", this.getLikes());
        intent.putExtra("DISLIKES", this.getDislikes());

        intent.putExtra("IS_USER_LIKED", this.isUserLiked());
        intent.putExtra("IS_USER_DISLIKED", this.isUserDisliked());
        intent.putExtra("IS_SPOIL", this.isSpoiler());
        intent.putExtra("IS_VERIFIED", this.isVerified());

        intent.putExtra("UID",this.getUid());

        return intent;
    }
}
