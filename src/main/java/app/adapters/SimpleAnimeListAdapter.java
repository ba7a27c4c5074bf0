/*
 * Adds nothing to AnimeListAdapter; it only passes the activity and list to its constructor.
 */
package app.adapters;

import android.app.Activity;

import app.models.AnimeModel;

import java.util.ArrayList;

public class SimpleAnimeListAdapter extends AnimeListAdapter {
    public SimpleAnimeListAdapter(Activity activity, ArrayList<AnimeModel> arrayList) {
        super(activity, arrayList);
    }
}
