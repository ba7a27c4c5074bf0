package com.dorteza.animex.android.comments.contract;

import app.models.OperationResult;
import com.dorteza.animex.android.comments.model.Comment;

/**
 * The comment may be null. Every failure passes null, and updateComment passes null even on
 * success.
 */
public interface CommentCallback {
    /**
     * Called as soon as {@link OperationResult} has been received from server.
     * @param result
     * @param comment Object associated with the operation.
     */
    void onResult(OperationResult result, Comment comment);
}
