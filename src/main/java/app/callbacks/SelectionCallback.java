/*
 * Callback receiving a selected NewsModel, or an error message instead.
 */
package app.callbacks;

import app.models.NewsModel;

public interface SelectionCallback {
    void onSelected(NewsModel result);

    void onError(String error);
}
