/*
 * Holds the shared state for loading anime lists page by page: the query, category, list type, the
 * count loaded so far and the callbacks results go to. The class has no loading logic; its
 * protected getters expose the state to subclasses. getNextPage derives the page to request from
 * the total count, so setTotalCount must be kept current as results arrive.
 */
package app.models;

import android.content.Context;

import app.callbacks.AnimeListener;

public class PagedAnimeLoader {
    protected Context context;
    protected AnimeListener.AnimeListCallback listCallback;
    protected AnimeListener listener;
    protected AnimeListener.UserListCallback userListCallback;
    /**
     * Unlike the other callbacks it has a setter but no getter, so subclasses read the protected
     * field directly.
     */
    protected AnimeListener.SearchCallback searchCallback;
    private String query;
    private String category;
    /**
     * Number of items loaded so far and the basis of getNextPage; 0 means the first page comes
     * next.
     */
    private int totalCount = 0;
    /**
     * The code of the list being loaded (101 to 113), which reload and refresh load again.
     * getNextPage does not read it.
     */
    private int listType = 0;

    protected String getQuery() {
        return query;
    }

    protected String getCategory() {
        return category;
    }

    public int getListType() {
        return listType;
    }

    protected AnimeListener.AnimeListCallback getListCallback() {
        return listCallback;
    }

    protected AnimeListener getListener() {
        return listener;
    }

    public AnimeListener.UserListCallback getUserListCallback() {
        return userListCallback;
    }

    /**
     * Assumes 20 items per page, rounding up. Totals 0, 20 and 35 give pages 1, 2 and 3, so a
     * partial page is not requested again.
     */
    protected int getNextPage() {
        return (getTotalCount() + 19) / 20 + 1;
    }

    protected int getTotalCount() {
        return totalCount;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setListCallback(AnimeListener.AnimeListCallback listCallback) {
        this.listCallback = listCallback;
    }

    public void setListener(AnimeListener listener) {
        this.listener = listener;
    }

    public void setUserListCallback(AnimeListener.UserListCallback userListCallback) {
        this.userListCallback = userListCallback;
    }

    public void setSearchCallback(AnimeListener.SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void setTotalCount(int total) {
        this.totalCount = total;
    }
}
