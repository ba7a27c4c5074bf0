package app.adapters;

import android.app.Activity;

import app.models.AnimeModel;

import java.util.ArrayList;

public class AnimeGridAdapter extends AnimeListAdapter {
    public AnimeGridAdapter(Activity activity, ArrayList<AnimeModel> items) {
        // Same as the parent adapter except for the fixed third argument 2.
        super(activity, items, 2);
    }
}
