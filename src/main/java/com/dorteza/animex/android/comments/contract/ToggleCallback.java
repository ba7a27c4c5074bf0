package com.dorteza.animex.android.comments.contract;

import app.models.OperationResult;

/**
 * Outcome of an on/off operation on one list item. The item is identified by its list position
 * rather than a server id.
 */
public interface ToggleCallback {

    /**
     * Called when {@link OperationResult} has been received from server.
     * @param position identifies which item corresponds to the operation.
     * @param enabled The state of the toggled object. (Whether is being marked as enabled or disabled)
     */
    void onResult(OperationResult result, int position, boolean enabled);

}
