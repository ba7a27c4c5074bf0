/*
 * Callback that receives a loaded list of FilterItem entries, or an error message.
 */
package app.callbacks;

import app.models.FilterItem;

import java.util.ArrayList;

public interface FilterItemsCallback {
    void onItemsLoaded(ArrayList<FilterItem> items);

    void onError(String error);
}
