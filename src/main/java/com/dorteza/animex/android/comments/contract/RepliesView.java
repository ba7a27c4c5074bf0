package com.dorteza.animex.android.comments.contract;

import com.dorteza.animex.android.comments.model.Reply;

import java.util.ArrayList;

/**
 * Counterpart of CommentsView for replies, with the same split between an empty later page and an
 * empty first page.
 */
public interface RepliesView {
    void showReplies(ArrayList<Reply> replies);

    void showEndOfList();

    void showEmptyState();

    /**
     * When an error occurred this method will be fired. <br> In this case
     * the view must provide user with appropriate message.
     *
     * @param message This message might be shown to the user.
     */
    void showError(String message);
}
