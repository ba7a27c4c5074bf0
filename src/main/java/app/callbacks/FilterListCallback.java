/*
 * Callback receiving loaded filters as FilterItem entries, or an error message.
 */
package app.callbacks;

import app.models.FilterItem;

import java.util.ArrayList;

public interface FilterListCallback {
    void onFiltersLoaded(ArrayList<FilterItem> filters);

    void onError(String message);
}
