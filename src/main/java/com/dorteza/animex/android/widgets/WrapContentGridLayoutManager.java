package com.dorteza.animex.android.widgets;

import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that logs and swallows IndexOutOfBoundsException and
 * OutOfMemoryError thrown while laying out children.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
            Log.e("WrapContentGridLM", "meet a IOOBE in RecyclerView");
        }
    }

    protected WrapContentGridLayoutManager() {
        super(null, 1);
    }
}
