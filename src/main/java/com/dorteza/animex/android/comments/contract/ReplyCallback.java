package com.dorteza.animex.android.comments.contract;

import app.models.OperationResult;

/**
 * Outcome of adding or editing a reply. The reply is identified by its server id rather than a
 * list position.
 */
public interface ReplyCallback {

    /**
     * Called when {@link OperationResult} has been received from server.
     * @param replyId identifies which reply corresponds to the operation.
     * @param verified Whether the reply's author is verified.
     */
    void onResult(OperationResult result, int replyId, boolean verified);

}
