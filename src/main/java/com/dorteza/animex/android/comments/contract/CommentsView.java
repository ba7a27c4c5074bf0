package com.dorteza.animex.android.comments.contract;

import com.dorteza.animex.android.comments.model.Comment;

import java.util.ArrayList;

/**
 * loadComments calls exactly one method per response: showEndOfList for an empty page at offset >
 * 0, showEmptyState for an empty first page, showError on failure, otherwise showComments.
 */
public interface CommentsView {

    /**
     * Shows inputted <code>comments</code> to the user.
     * @param comments The loaded comments.
     */
    void showComments(ArrayList<Comment> comments);

    /**
     * Called when a page after the first one holds no more comments.
     */
    void showEndOfList();

    /**
     * Called when the first page holds no comments.
     */
    void showEmptyState();

    /**
     * When an error occurred this method will be fired. <br> In this case
     * the view must provide user with appropriate message.
     *
     * @param message This message might be shown to the user.
     */
    void showError(String message);

}
