package app.adapters;

import android.app.Activity;

import app.models.AnimeModel;

import java.util.ArrayList;

public class LinearAnimeListAdapter extends AnimeListAdapter {
    public LinearAnimeListAdapter(Activity activity, ArrayList<AnimeModel> items) {
        // Same as the parent adapter except for the fixed layout mode 2, the linear rows.
        super(activity, items, 2);
    }
}
