/*
 * Shows one anime's episodes and turns a chosen stream into playback, a download or a problem
 * report. onCreateView fetches the episode list, fills the shared episodes list, sorts it newest
 * first and lets the adapter display it. Search hands the adapter a filtered list, while sorting
 * reorders the shared one in place. Tapping an episode opens a servers dialog whose pick reaches
 * launchPlayer through createActionListener. The play and download counters raised there and in
 * playInEmbed are read by maybeShowInterstitial, which runs after a service download or when an
 * activity started with request code 234 returns.
 */
package com.dorteza.animex.android.episodes.list;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.dorteza.animex.android.activities.RelatedActivity;
import com.dorteza.animex.android.activities.SimilarAnimeListActivity;
import com.dorteza.animex.android.comments.CommentsActivity;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;
import com.dorteza.animex.android.episodes.list.adapter.EpisodesAdapter;
import com.dorteza.animex.android.episodes.list.listeners.EpisodeItemListener;
import com.dorteza.animex.android.episodes.list.listeners.SourceSelectionListener;
import com.dorteza.animex.android.episodes.list.models.StreamSource;
import com.dorteza.animex.android.episodes.list.servers.ServersDialog;
import com.dorteza.animex.android.episodes.list.webview.EmbedPlayer;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.StyledAlertDialog;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.AnimeStoryDialog;

import app.config.ApiConfig;
import app.callbacks.DownloadAction;
import app.models.AnimeModel;
import app.ads.interstitial.FullScreenAds;
import app.net.json.JsonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesListFragment extends BaseEpisodesFragment implements EpisodeItemListener, BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * The full episode list. The adapter receives this same instance, so sorting or appending here
     * shows once the adapter is notified.
     */
    private final ArrayList<Episode> episodes = new ArrayList<>();
    private EpisodesAdapter adapter;
    private RecyclerView episodesRecycler;
    private ProgressBar loadingBar;
    private AnimeModel anime;
    private JsonRequest episodesRequest;
    /**
     * Plays and downloads counted since the last reset in maybeShowInterstitial, which uses them
     * to decide when to show an ad.
     */
    private int playCount = 0;
    private int downloadCount = 0;
    /**
     * Number of plays allowed before the play counter resets. 0 means not picked yet, so
     * maybeShowInterstitial draws it lazily from 2 to 5.
     */
    private int adInterval = 0;

    /**
     * Returns a value from 1 to max, raised to atLeast. For (2, 5) the result is 2 to 5, and 2 is
     * twice as likely because both 1 and 2 map to it. max must be positive or nextInt throws.
     */
    private int randomAtLeast(int atLeast, int max) {
        Random rand = new Random();
        return Math.max((rand.nextInt(max) + 1), atLeast);
    }

    /**
     * Acts on the source picked in the servers dialog. Watching an embed-only source opens the web
     * player. Otherwise it builds one ACTION_VIEW intent carrying the stream URL, a file name and
     * any cookie, and the action decides whether the stream is downloaded, sent to a download or
     * player app, or offered to the system. Any exception on the way ends in an error toast.
     */
    private void launchPlayer(Episode episode, DownloadAction action, StreamSource source) {
        // Default package names; the ADM and watching cases may swap either for an alternative
        // package.
        String packageName = "com.dv.adm";
        String mxPlayerProPackage = "com.mxtech.videoplayer.pro";
        // Stops when detached, since getString, the intents and the system services below need a
        // host activity.
        if (getActivity() == null) return;
        // Checked before the URL is read, so a watched embed-only source never takes the intent
        // path; download actions still use its URL.
        if (source.embedOnly && action == DownloadAction.ACTION_WATCHING) {
            playInEmbed(source);
            return;
        }

        String url = source.url;
        try {
            String fileName;
            // Format arguments are the title, the episode number, an optional label suffix and the
            // extension. Episode stores an empty string when given a null label, so this first
            // branch runs only if label was set to null later.
            if (episode.label == null) {
                fileName = getString(R.string.episode_download_name,
                        anime.getTitle(), episode.number,
                        "", ".mp4");
            } else {
                fileName = getString(R.string.episode_download_name,
                        anime.getTitle(), episode.number,
                        " " + episode.label, ".mp4");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra("secure_uri", true);

            // The same file name goes under three keys, so an app that reads any one of them gets
            // the title.
            intent.putExtra("title", fileName);
            intent.putExtra("name", fileName);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            // Headers travel as a flat name/value array, here just the pair cookie and its value.
            if (source.cookie != null) {
                String[] headers = new String[2];
                headers[0] = "cookie";
                headers[1] = source.cookie;
                intent.putExtra("headers", headers);
            }

            switch (action) {
                // Counted before any ad check, so the first download leaves downloadCount at 1
                // when maybeShowInterstitial runs.
                case ACTION_DOWNLOAD:
                    downloadCount++;
                    if (ApiConfig.adsEnabled) {
                        // With the service already up, the download starts at once. Otherwise a
                        // one-shot receiver waits for the service-started broadcast, and it is
                        // registered before the service is started so that broadcast cannot arrive
                        // first.
                        if (DownloadManagerService.isServiceRunning(getActivity())) {
                            //noinspection ConstantConditions
                            DownloadManagerService.download(getActivity(), fileName, source.pageUrl, url, source.cookie);
                            maybeShowInterstitial();
                        } else {
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    DownloadManagerService.download(context, fileName, source.pageUrl, url, source.cookie);
                                    // Unregistering inside onReceive keeps a later service start
                                    // from repeating this download.
                                    context.unregisterReceiver(this);
                                    maybeShowInterstitial();
                                }
                            };
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("com.dorteza.animex.android.gp2.service_started");
                            requireActivity().registerReceiver(receiver, intentFilter);
                            DownloadManagerService.startDownloadService(getActivity());
                        }

                    } else {
                        //noinspection ConstantConditions
                        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        // Without ads, the system DownloadManager saves into the public Downloads
                        // folder under the same file name and keeps a notification after
                        // completion.
                        Uri uri = Uri.parse(url);
                        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
                        downloadRequest.setTitle(getString(R.string.app_name));
                        downloadRequest.setDescription(getString(R.string.downloading) + fileName);
                        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        if (manager != null) manager.enqueue(downloadRequest);
                        else if (getActivity() != null)
                            ToastUtils.normal(getActivity(), getString(R.string.error_happened)).show();
                    }

                    break;

                case ACTION_DOWNLOAD_WITH_ADM:
                    // Pins the intent to the first package name when the helper reports it, else
                    // to the paid package name. If the pinned package is not installed,
                    // startActivityForResult throws and the catch shows a toast.
                    packageName = (DateTimeHelper.hasLauncherProcess(getActivity(), packageName) ? packageName : "com.dv.adm.pay");
                    intent.setPackage(packageName);
                    startActivityForResult(intent, 234);
                    downloadCount++;
                    break;

                case ACTION_WATCHING:
                    // The MX Player setting wins over preferEmbed. With it on, the intent is
                    // pinned to the pro package when the helper reports it, else to the
                    // ad-supported one, and any embed preference is ignored.
                    boolean transferUsingMxPlayer = AppSettings.isMxPlayerEnabled(getActivity());
                    if (transferUsingMxPlayer) {
                        packageName = DateTimeHelper.hasLauncherProcess(getActivity(), mxPlayerProPackage) ? mxPlayerProPackage : "com.mxtech.videoplayer.ad";
                        intent.setPackage(packageName);
                    } else if (source.preferEmbed) {
                        // playInEmbed counts the play itself
                        playInEmbed(source);
                        break;
                    }
                    // increase playCount
                    playCount++;
                    // else use normal play method using system chooser
                    startActivityForResult(intent, 234);
                    break;

                // Sends the unpinned intent and lets the system resolve the video or offer its app
                // picker.
                case ACTION_OTHERS:
                    startActivityForResult(intent, 234);
                    playCount++;
                    break;
            }
        } catch (Exception exception) {
            // Also reached through ActivityNotFoundException from a pinned package that is not
            // installed, and through a null action reaching the switch.
            exception.printStackTrace();
            if (getActivity() != null)
                ToastUtils.normal(getActivity(), getString(R.string.error_happened_on_sending_url)).show();
        }
    }

    /**
     * Posts a type 1 (not working) report for the episode with the anime slug, the episode number
     * and a fixed message, adding the user id only when signed in. A successful reply mirrors the
     * row's menu view horizontally and shows the server message as a warning toast; an
     * unsuccessful one shows it as a normal toast.
     */
    private void reportNotWorking(View view, Episode episode, DialogInterface d, int w) {
        JsonRequest report = JsonRequest.newRequest(getActivity(), Request.Method.POST, ApiConfig.BASE_URL + "/v3/episodes/report-episode", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply can arrive after the fragment has left the screen, in which case
                // nothing is shown.
                if (isVisible() && getActivity() != null) {
                    String message = response.optString("message", "");
                    boolean success = response.optBoolean("success", false);
                    if (success) view.setScaleX(-1f);
                    (success ?
                            ToastUtils.warning(getActivity(), message) :
                            ToastUtils.normal(getActivity(), message)).show();
                }
            }

            @Override
            public void onMessage(String message) {
                // A null message falls back to the generic error text.
                if (isVisible() && getActivity() != null)
                    ToastUtils.normal(getActivity(), message == null ? getString(R.string.error_happened) : message).show();
            }
        });

        report.putBodyParam("primary_key", anime.getSlug());
        report.putBodyParam("episode", episode.number);
        report.putBodyParam("type", 1);
        report.putBodyParam("message", getString(R.string.episode_not_working));
        if (getUserSession().isSignedIn()) {
            report.putBodyParam("reported_by", getUserSession().getUid());
        }
        report.send();
    }

    /**
     * Shows an ad only when one is ready and either counter is exactly 1. Otherwise it resets
     * downloadCount once it reaches 6, or resets playCount and draws a new interval once plays
     * exceed adInterval. A reset shows nothing, but the next play or download lifts that counter
     * back to 1. Example with adInterval 3: play 1 shows an ad, plays 2 and 3 do nothing, play 4
     * resets, and play 5 shows an ad. While no ad is ready, the counters keep growing untouched.
     */
    private void maybeShowInterstitial() {
        if (adInterval == 0) adInterval = randomAtLeast(2, 5);
        if (FullScreenAds.isReady()) {
            if (downloadCount == 1 || playCount == 1) {
                FullScreenAds.showAd();
            } else {
                if (downloadCount >= 6) {
                    downloadCount = 0;
                } else if (playCount > adInterval) {
                    playCount = 0;
                    adInterval = randomAtLeast(2, 5);
                }
            }
        }
    }

    /**
     * Binds the tapped episode, so the servers dialog's callback reaches launchPlayer with the
     * right episode.
     */
    private SourceSelectionListener createActionListener(Episode episode) {
        return (action, streamSource) -> launchPlayer(episode, action, streamSource);
    }

    /**
     * Counts the play, then opens the in-app web player on the source's page URL rather than its
     * stream URL, passing the block-ads flag. Request code 234 makes its return run the ad check.
     */
    private void playInEmbed(StreamSource source) {
        playCount++;
        Intent intent = new Intent(getActivity(), EmbedPlayer.class);
        intent.putExtra(EmbedPlayer.EXTRA_KEY_URL, source.pageUrl);
        intent.putExtra(EmbedPlayer.EXTRA_KEY_BLOCK_ADS, source.blockAds);
        startActivityForResult(intent, 234);
    }

    /**
     * Opens comments or related titles with this fragment's arguments, similar titles with a
     * bundle built from the anime, or the story dialog. Every path returns false, so no bottom-bar
     * item stays selected, and nothing happens when the fragment has no arguments.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Bundle args;
        if (getArguments() != null) {
            Intent intent;
            int id = item.getItemId();
            if (id == R.id.bottom_bar_episodes_activity_action_commecnts) {
                intent = new Intent(getActivity(), CommentsActivity.class);
                args = getArguments();
            } else if (id == R.id.bottom_bar_episodes_activity_action_related) {
                intent = new Intent(getActivity(), RelatedActivity.class);
                args = getArguments();
            } else if (id == R.id.bottom_bar_episodes_activity_action_story) {
                AnimeStoryDialog d = AnimeStoryDialog.create(getActivity());
                d.loadInfo(anime.getTitle(), anime.getSlug());
                d.show();
                return false;
            } else if (id == R.id.bottom_bar_episodes_activity_action_similar) {
                intent = new Intent(getActivity(), SimilarAnimeListActivity.class);
                args = AnimeModel.toBundle(anime);
            } else return false;
            intent.putExtras(args);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Saves a watched or unwatched mark for the episode when a user id exists and silently skips
     * otherwise. A repository failure becomes an error toast.
     */
    @Override
    public void onStateChanged(boolean completed, String episodeNumber) {
        try {
            if (getUserSession().getUid() == null) return;
            listRepository.updateEpisodeMark(getUserSession().getUid(), completed, anime.getSlug(), episodeNumber);
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null)
                ToastUtils.normal(getActivity(), getString(R.string.error_happened)).show();
        }
    }

    @Override
    public void onEpisodeClicked(Episode episode, int adapterPosition) {
        // position is the index in the full episodes list, whatever a search shows. Next and back
        // close this dialog and open a new one for the neighbouring episode.
        int position = episodes.indexOf(episode);
        ServersDialog dialog = new ServersDialog(getActivity(), position, episodes.size(), createActionListener(episode)) {
            @Override
            protected void onNext() {
                // On the last episode onNext does nothing and the dialog stays open; onBack
                // behaves the same way on the first.
                if (position + 1 < episodes.size()) {
                    this.dismiss();
                    onEpisodeClicked(episodes.get(position + 1), position + 1);
                }
            }

            @Override
            protected void onBack() {
                if (position - 1 >= 0) {
                    this.dismiss();
                    onEpisodeClicked(episodes.get(position - 1), position - 1);
                }
            }
        };
        dialog.showEpisodeNumber(episode);
        dialog.fetchEpisodeServers(anime.getSlug(), episode);
        dialog.show();
    }

    /**
     * Asks which problem to report, with one button per report type. Negative sends type 1 through
     * reportNotWorking, positive sends type 2 for bad subtitles, and neutral opens a free-text
     * dialog that sends type 3. A successful report of any type mirrors the row's menu view.
     */
    @Override
    public void onEpisodeMenuClicked(View view, Episode episode) {
        // Rounded background in the theme's card colour, applied to the dialog window just before
        // it is shown.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(50f);
        drawable.setColor(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.card_background_color));
        StyledAlertDialog dialog = new StyledAlertDialog(getActivity());
        dialog.setTitle(getString(R.string.report_the_episode));
        dialog.setMessage(getString(R.string.report_the_episode_message));
        dialog.setButton(StyledAlertDialog.BUTTON_NEGATIVE, getString(R.string.episode_not_working), (d, w) -> reportNotWorking(view, episode, d, w));
        dialog.setButton(StyledAlertDialog.BUTTON_POSITIVE, getString(R.string.bad_subtitle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                JsonRequest report = JsonRequest.newRequest(getActivity(), Request.Method.POST, ApiConfig.BASE_URL + "/v3/episodes/report-episode", new JsonRequest.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (isVisible() && getActivity() != null) {
                            String message = response.optString("message", "");
                            boolean success = response.optBoolean("success", false);
                            if (success) view.setScaleX(-1f);
                            (success ?
                                    ToastUtils.warning(getActivity(), message) :
                                    ToastUtils.normal(getActivity(), message)).show();
                        }
                    }

                    @Override
                    public void onMessage(String message) {
                        // Unlike the type 1 report, a null message here shows no toast at all.
                        if (getActivity() != null && message != null)
                            ToastUtils.normal(getActivity(), message).show();
                    }
                });

                report.putBodyParam("primary_key", anime.getSlug());
                report.putBodyParam("episode", episode.number);
                report.putBodyParam("type", 2);
                report.putBodyParam("message", getString(R.string.bad_subtitle));
                if (getUserSession().isSignedIn()) {
                    report.putBodyParam("reported_by", getUserSession().getUid());
                }
                report.send();
            }
        });
        dialog.setButton(StyledAlertDialog.BUTTON_NEUTRAL, getString(R.string.other), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The choice dialog closes before the text dialog opens, so only one is on screen.
                dialog.dismiss();
                StyledAlertDialog reportDialog = new StyledAlertDialog(getActivity());
                reportDialog.setTitle(getString(R.string.report_a_problem));
                final EditText problemText = new EditText(getActivity());
                problemText.setMaxLines(10);
                problemText.setHint(getString(R.string.type_the_problem));
                problemText.setHintTextColor(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.text_color_hint));
                problemText.setTextColor(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.text_color));
                reportDialog.setView(problemText);
                reportDialog.setButton(StyledAlertDialog.BUTTON_POSITIVE, getString(R.string.report), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int b) {

                        // Whitespace-only input is trimmed to empty and sends nothing.
                        String problem = problemText.getText().toString().trim();
                        if (problem.isEmpty()) return;

                        JsonRequest report = JsonRequest.newRequest(getActivity(), Request.Method.POST, ApiConfig.BASE_URL + "/v3/episodes/report-episode", new JsonRequest.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                if (isVisible()) {
                                    String message = response.optString("message", "");
                                    boolean success = response.optBoolean("success", false);
                                    if (success) view.setScaleX(-1f);
                                    (success ?
                                            ToastUtils.warning(getActivity(), message) :
                                            ToastUtils.normal(getActivity(), message)).show();
                                }
                            }

                            @Override
                            public void onMessage(String message) {
                                if (getActivity() != null && message != null)
                                    ToastUtils.normal(getActivity(), message).show();
                            }
                        });

                        report.putBodyParam("primary_key", anime.getSlug());
                        report.putBodyParam("episode", episode.number);
                        // Type 3 carries the user's own text as the message.
                        report.putBodyParam("type", 3);
                        report.putBodyParam("message", problem);

                        if (getUserSession().isSignedIn()) {
                            report.putBodyParam("reported_by", getUserSession().getUid());
                        }

                        report.send();
                    }
                });
                reportDialog.show();
            }
        });

        dialog.getWindow().setBackgroundDrawable(drawable);
        dialog.show();
    }

    /**
     * Any return from an activity started with 234 (player, download app, system-resolved app or
     * web player) runs the ad check, whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case 234:
                // this request code is used for playing and downloading videos
                maybeShowInterstitial();
                break;
        }
    }

    /**
     * Without anime info it shows an error, finishes the activity and returns the bare layout.
     * Otherwise it wires the bottom bar and the adapter over the shared episodes list, shows the
     * progress bar and sends a cached request for the episode list, whose callbacks fill, sort and
     * reveal it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_episodes_list, container, false);
        anime = getAnimeInfo();
        if (anime == null) {
            if (getActivity() != null) {
                ToastUtils.normal(getActivity(), getString(R.string.error_happened)).show();
                getActivity().finish();
            }
            return root;
        }
        episodesRecycler = root.findViewById(R.id.fragment_episodes_list_episodesRecyclerView);
        loadingBar = root.findViewById(R.id.fragment_episodes_list_loadingProgressBar);
        BottomNavigationView actionsBar = root.findViewById(R.id.fragment_episodes_list_bottomNavigationView);
        actionsBar.setOnNavigationItemSelectedListener(this);
        adapter = new EpisodesAdapter(getActivity(), episodes, anime.getSlug(), anime.getTitle(), EpisodesListFragment.this);
        episodesRecycler.setAdapter(adapter);

        loadingBar.setVisibility(View.VISIBLE);
        // A layout pass that throws IndexOutOfBoundsException or OutOfMemoryError is logged and
        // dropped instead of crashing the screen.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                    Log.e("EpisodesListFragment", "meet a IOOBE in RecyclerView");
                }
            }
        };
        episodesRecycler.setLayoutManager(layoutManager);
        // Stored so onDestroy can cancel it.
        episodesRequest = JsonRequest.newCachedRequest(getActivity(), ApiConfig.BASE_URL + "/v4/episodes/" + anime.getSlug(), new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String message) {
                if (getActivity() != null)
                    ToastUtils.normalWithDuration(getActivity(), message == null ? getString(R.string.error_happened_on_loading_episodes) : message, Toast.LENGTH_SHORT).show();
                // Hides the progress bar on failure so it does not keep spinning.
                if (loadingBar.getVisibility() == View.VISIBLE) loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {

                    // A missing data array or episode number throws and lands in the catch, which
                    // shows a read error and leaves the progress bar as it is.
                    JSONArray data = response.getJSONArray("data");
                    // An empty array is not an error: a long toast says there are no episodes yet.
                    if (data.length() < 1) {
                        if (getActivity() != null)
                            ToastUtils.errorWithDuration(getActivity(), getString(R.string.no_episodes_for_this_anime_yet), Toast.LENGTH_LONG).show();
                        loadingBar.setVisibility(View.GONE);
                        return;
                    }

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        // Kept as a string because numbers may hold text or decimals; sortEpisodes
                        // pulls the numeric part out.
                        String number = object.getString("number");

                        // first mark episode to last
                        String marked = (object.optInt("last") == 1 ? "الأخيرة" : null);

                        // not episode last, should check if it is filler
                        if (marked == null && object.optInt("filler") == 1) marked = "فلر";

                        // add episode
                        episodes.add(new Episode(number, marked));
                    }

                    // sort episodes list
                    sortEpisodes(true);

                    if (loadingBar.getVisibility() == View.VISIBLE) loadingBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    if (getActivity() != null)
                        ToastUtils.normal(getActivity(), getString(R.string.failed_in_reading_data)).show();
                }
            }
        });

        episodesRequest.send();
        return root;
    }

    @Override
    public void onDestroy() {
        // Cancels the episode request so its callbacks do not run on a destroyed fragment.
        if (episodesRequest != null) episodesRequest.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_episodes_list_downloadMultipleEpisodes) {
            // Sends the fragment arguments plus the whole episode list as Gson JSON, which covers
            // every non-transient field of Episode, including its source groups.
            if (episodes.size() > 0) {
                Intent intent = new Intent(getActivity(), DownloadGroupOfEpisodesActivity.class);
                intent.putExtras(getArguments());
                intent.putExtra("EPISODES_LIST_DATA", new Gson().toJson(episodes));
                startActivity(intent);
            } else if (getActivity() != null)
                ToastUtils.error(getActivity(), getString(R.string.episodes_list_is_empty)).show();

        }
        // The item is still passed on to the superclass, whether or not it was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isSearchEnabled() {
        // Search is off only when the type is exactly Movie; with no anime or no type it stays on.
        return anime == null || anime.getType() == null || !anime.getType().equals("Movie");
    }

    /**
     * Keeps episodes whose number starts with the query, putting an exact match first and the rest
     * in list order. Example: query 1 over 12, 11, 10, 2, 1 gives 1, 12, 11, 10. Emptiness is
     * checked on the trimmed query, but matching uses it untrimmed. An empty query hands the
     * adapter the full list itself.
     */
    @Override
    protected void onSearchQuery(String query) {
        ArrayList<Episode> list;
        if (!query.trim().isEmpty()) {
            list = new ArrayList<>();
            for (Episode episode : episodes) {
                if (episode.number.startsWith(query)) {
                    if (episode.number.equals(query)) {
                        list.add(0, episode);
                    } else {
                        list.add(episode);
                    }
                }
            }
        } else {
            list = episodes;
        }

        adapter.setEpisodes(list);
    }

    /**
     * Sorts the shared list in place by the first number found in each episode's number,
     * descending when newFirst, then notifies the adapter. A comparison that throws counts as
     * equal.
     */
    @Override
    protected void sortEpisodes(boolean newFirst) {
        Collections.sort(episodes, (episode, episode2) -> {
            try {
                // The decimal alternative comes first, so 7.5 is read whole rather than as 7.
                Pattern pattern = Pattern.compile("([0-9]+[.][0-9]+|[0-9]+)");
                Matcher matcher = pattern.matcher(episode.number);
                Matcher matcher2 = pattern.matcher(episode2.number);
                // A number with no digits counts as 0. OVA 2 compares as 2 and Special as 0, so
                // with newFirst, Special sorts after episode 1.
                double num1 = (matcher.find() ? Double.parseDouble(matcher.group()) : 0);
                double num2 = (matcher2.find() ? Double.parseDouble(matcher2.group()) : 0);
                return (newFirst ? Double.compare(num2, num1) : Double.compare(num1, num2));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        });

        adapter.notifyDataSetChanged();
    }
}
