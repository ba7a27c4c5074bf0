/*
 * A bottom-anchored dialog that lists an episode's servers. fetchEpisodeServers either shows
 * sources already on the episode or sends a cached request to the play endpoint, whose
 * LinksCallback fills the list. Dismissing the dialog cancels that request. Picking a server
 * dismisses the dialog and then notifies the listener. The navigation buttons call onNext and
 * onBack, which are empty hooks for subclasses.
 */
package com.dorteza.animex.android.episodes.list.servers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiConfig;
import app.net.json.JsonRequest;

import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.episodes.list.adapter.ServerAdapter;
import com.dorteza.animex.android.episodes.list.listeners.SourceSelectionListener;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class ServersDialog extends Dialog {

    /**
     * Set only when a request is sent, and the dismiss listener cancels it.
     */
    private JsonRequest currentRequest;

    /**
     * Package-visible so the callback and the external loader can show toasts and create loaders
     * with it.
     */
    final Activity activity;

    private final ProgressBar progressBar;
    private final TextView episodeNumberView;

    private final ServerAdapter adapter;

    public ServersDialog(Activity context, int position, int count, SourceSelectionListener listener) {
        super(context, ThemeUtils.getAlertDialogTheme(context));

        setContentView(R.layout.dialog_servers);
        activity = context;

        progressBar = findViewById(R.id.dialog_servers_progressBar);
        episodeNumberView = findViewById(R.id.dialog_servers_episodeNumber);

        ImageButton nextBtn = findViewById(R.id.dialog_servers_btnNext);
        ImageButton backBtn = findViewById(R.id.dialog_servers_btnBack);
        RecyclerView recyclerView = findViewById(R.id.dialog_servers_recyclerView);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.ServersDialogAnimation;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;

        // Measures the screen size in pixels. The height divides before it multiplies, so a height
        // of 1920 gives 19 * 60 = 1140.
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // 60% of the screen height, full screen width
        getWindow().getAttributes().height = size.y / 100 * 60;
        getWindow().getAttributes().width = size.x;

        // Cancels any request in flight when the dialog closes. LinksCallback also checks
        // isShowing before using a result.
        setOnDismissListener(dialog -> {
            if (currentRequest != null) {
                currentRequest.cancel();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A selection closes the dialog before it passes the action and source to the listener.
        adapter = new ServerAdapter(context, (action, source) -> {
            dismiss();
            listener.onSourceSelected(action, source);
        });
        recyclerView.setAdapter(adapter);

        nextBtn.setOnClickListener(v -> onNext());
        backBtn.setOnClickListener(v -> onBack());

        // hide the navigation buttons that have no episode to go to
        if (count < 2) {
            // With at least two episodes, only one button can be hidden. Back is hidden at
            // position 0 and next at the last position; for example, count 5 at position 4 hides
            // next.
            backBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
        } else if (position - 1 < 0) {
            backBtn.setVisibility(View.INVISIBLE);
        } else if (position + 1 >= count) {
            nextBtn.setVisibility(View.INVISIBLE);
        }

    }

    final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns this for chaining. A null episode only hides the progress bar. Sources already on
     * the episode are shown without a network request.
     */
    public ServersDialog fetchEpisodeServers(String animeId, final Episode episode) {

        if (episode == null) {
            hideProgress();
            Log.e("ServersDialog", "load: episodeModel is null!");
            return this;
        }

        if (episode.getSources().size() > 0) {
            hideProgress();
            showServers(episode.getSources());
            return this;
        }

        String episodeNumber = episode.number;

        // Encoding keeps the episode number as a single URL path segment. If encoding fails, the
        // raw number is used.
        try {
            episodeNumber = URLEncoder.encode(episodeNumber, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Builds BASE_URL/v4/episodes/{animeId}/play/{encoded number}.
        currentRequest = JsonRequest.newCachedRequest(activity, String.format("%s/v4/episodes/%s/play/%s", ApiConfig.BASE_URL, animeId, episodeNumber), new LinksCallback(this, episode));
        currentRequest.send();

        return this;
    }

    protected void onNext() {
    }

    protected void onBack() {
    }

    public ServersDialog showEpisodeNumber(Episode episode) {
        String title = episode.label;
        // Fills the fixed text with the episode number and label, and a null label becomes an
        // empty string.
        episodeNumberView.setText(String.format(Locale.getDefault(), "\u0627\u0644\u062d\u0644\u0642\u0629 %s %s", episode.number, title == null ? "" : title));
        return this;
    }

    /**
     * Replaces the adapter's groups with the given list and redraws all of it. This is called
     * again each time an external server arrives.
     */
    public void showServers(ArrayList<VideoSourceGroup> servers) {
        adapter.setSourceGroups(servers);
        adapter.notifyDataSetChanged();
    }


}
