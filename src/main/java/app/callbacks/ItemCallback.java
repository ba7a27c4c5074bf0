/*
 * Callback handing over one OperationResult, with its success flag and message.
 */
package app.callbacks;

import app.models.OperationResult;

public interface ItemCallback {
    void onItem(OperationResult result);
}
