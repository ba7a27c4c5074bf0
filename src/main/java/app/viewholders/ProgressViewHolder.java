/*
 * Holder for the loading footer row, caching the ProgressBar that NewestEpisodesAdapter sets to
 * indeterminate when binding.
 */
package app.viewholders;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.gp2.R;

public class ProgressViewHolder extends RecyclerView.ViewHolder {
    public ProgressBar progressBar;

    public ProgressViewHolder(View v) {
        super(v);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    }
}
