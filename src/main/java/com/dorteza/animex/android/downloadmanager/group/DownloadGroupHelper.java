/*
 * Downloads a range of episodes of one anime as a group. The constructor posts a progress
 * notification, sends a GET for the episode list with start and end query parameters, and
 * registers a receiver that cancels the group when the service-destroyed broadcast arrives. A
 * successful response is parsed on a new thread that walks the episodes in order, builds one Fetch
 * download request per episode and polls the volatile processed flag while external links resolve
 * asynchronously. finish then enqueues the collected requests as one batch, reports per-episode
 * errors in the notification and tells the listener the group is done; cancel stops both the
 * network request and the episode loop.
 */
package com.dorteza.animex.android.downloadmanager.group;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.config.ApiConfig;
import app.net.json.JsonRequest;

import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Extras;

import com.dorteza.animex.android.downloadmanager.DownloadManagerService;
import com.dorteza.animex.android.downloadmanager.DownloadUtils;
import com.dorteza.animex.android.downloadmanager.listeners.DownloadQueueListener;
import com.dorteza.animex.android.episodes.list.Episode;
import com.dorteza.animex.android.episodes.list.models.StreamSource;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;
import com.dorteza.animex.android.episodes.list.servers.ExternalServersLoader;
import com.dorteza.animex.android.episodes.list.servers.JsonServerParser;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadGroupHelper {
    /**
     * Derived from animeId.hashCode(), so two groups for the same anime post to, and overwrite,
     * the same notification.
     */
    private final int notificationId;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private final Context context;

    private final String groupTitle;
    private final String animeName;
    private final String quality;
    private int episodesDone; //number of processed episodes
    /**
     * One line per failed episode; finish shows them in an inbox-style notification, and their
     * count is the numerator of the "n/total" summary.
     */
    private final ArrayList<String> errors = new ArrayList<>();
    /**
     * Set from the length of the response's data array before the loop, so updateProgress can
     * compute percentages against it.
     */
    private int totalCount = 0; //number of all episodes

    private final boolean useTitleFolder;

    private final static String CHANNEL_ID = String.valueOf(2179);
    private final DownloadQueueListener listener;
    private final boolean wifiOnly;
    private String downloadDirectory;
    /**
     * Handshake between the parsing thread and the external loader callback: cleared before each
     * episode, set by markProcessed from either side, and polled by the wait loop in
     * handleResponse.
     */
    private volatile boolean processed = false;
    private final List<Request> pendingRequests = new ArrayList<>();
    /**
     * Poll interval of the wait loop in milliseconds: 1000 by default, 3000 when the group has 10
     * or more episodes, and 5000 from index 31 onward.
     */
    private long retryDelay = 1000L;
    /**
     * Volatile so the parsing thread's loop checks see a cancel() made from another thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Lets cancel() skip cancelling a server request that has already answered.
     */
    private boolean responseReceived = false;
    private final JsonRequest serverRequest;
    /**
     * When true, requests built in the external loader callback are collected in pendingRequests
     * for the final batch instead of being enqueued directly.
     */
    private boolean queueLocally = true;

    /**
     * All work starts here: the notification is shown, the request is sent and the receiver is
     * registered, so each instance drives exactly one group.
     */
    public DownloadGroupHelper(Context context, String animeTitle, String animeId, String quality,
                               int startEpId, int endEpId,
                               boolean useTitleFolder,
                               boolean wifiOnly,
                               DownloadQueueListener listener) {
        this.context = context;
        this.notificationId = animeId.hashCode();
        this.animeName = animeTitle;
        this.quality = quality;
        this.useTitleFolder = useTitleFolder;
        this.wifiOnly = wifiOnly;
        this.episodesDone = 0;
        this.groupTitle = animeName;
        this.listener = listener;

        // Read once here; buildRequest reads it again if it is still null.
        this.downloadDirectory = DownloadUtils.getDownloadDirectory();

        showNotification();

        ToastUtils.info(context,
                context.getString(R.string.downloading_in_background))
                .show();

        String servers_query = ApiConfig.BASE_URL +
                "/v4/episodes/" + animeId + "/play-group/";


        serverRequest = JsonRequest.newRequest(context, com.android.volley.Request.Method.GET,
                servers_query, new JsonRequest.JsonCallback() {
                    @Override
                    public void onApiError(JSONObject error, String
                            errorMessage) {
                        Log.e("DownloadGroupHelper", "Failed request data " +
                                "from server! Error message:" +
                                errorMessage);
                        DownloadGroupHelper.this.onFailure(errorMessage);
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        Log.e("DownloadGroupHelper", "Failed request " +
                                "data from server!", e);
                        DownloadGroupHelper.this.onFailure(e.getMessage());
                    }

                    @Override
                    public void onSuccess(final JSONObject response) {
                        // Set before the cancelled check so a later cancel() does not try to
                        // cancel a request that already completed.
                        responseReceived = true;
                        if (cancelled)
                            return;
                        // handleResponse sleeps between episodes, so it runs on its own thread
                        // rather than blocking the thread that delivers this callback.
                        new Thread(createResponseTask(response)).start();
                    }
                });

        serverRequest.putQueryParam("end", endEpId);
        serverRequest.putQueryParam("start", startEpId);

        serverRequest.send();

        // A registration failure is only printed; the group can then be stopped only by a direct
        // cancel() call.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorteza.animex.android.gp2.service_destroyed");
            context.registerReceiver(cancelReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void clearProcessed() {
        this.processed = false;
    }

    /**
     * Example: animeName "Naruto", number "12", label "Final" gives "Naruto 12 Final"; the empty
     * label that handleResponse uses gives "Naruto 12 " with a trailing space, which buildRequest
     * trims.
     */
    private String buildEpisodeTitle(final Episode episode) {
        if (episode.label != null)
            return String.format(Locale.getDefault(),
                    "%s %s %s",
                    animeName, episode.number, episode.label);
        else {
            return String.format(Locale.getDefault(),
                    "%s %s", animeName, episode.number);
        }
    }

    private Runnable createResponseTask(final JSONObject response) {
        return () -> handleResponse(response);
    }

    /**
     * Builds an ongoing, silent group-summary notification at 0 of 100 progress and keeps the
     * builder so updateProgress, onFailure and finish change the same notification.
     */
    private void showNotification() {
        notificationManager = DownloadUtils.getNotificationManager(context);

        DownloadUtils.createNotificationChannel(
                context,
                notificationManager,
                CHANNEL_ID, "DG", true);


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setSmallIcon(R.drawable.notification_icon)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.notification_color))
                .setContentTitle(context.getString(R.string.download_anime_episodes, animeName))
                .setContentText("يتم معالجة الطلب")
                .setSound(null)    //disable sound
                .setOngoing(true)
                .setNotificationSilent()
                .setGroup(groupTitle)
                .setGroupSummary(true)
                .setProgress(100, 0, false);


        notificationBuilder = builder;

        // With no manager the builder is still kept, so later setters work and only the notify
        // calls are skipped.
        if (notificationManager != null) {
            notificationManager.notify(notificationId,
                    notificationBuilder.build());
        }
    }

    /**
     * Returns null when the episode has no sources, no source matching the requested quality, or
     * no direct URL; each case adds an error line and marks the episode processed.
     */
    private Request buildRequest(Episode
                                   episode) {
        if (episode.getSources().size() < 1) {
            errors.add(buildEpisodeTitle(episode) + " - No servers available");
            markProcessed();
            return null;
        }
        //Episode fileName
        String epTitle = buildEpisodeTitle(episode).trim();
        // Example: trimmed title "Naruto 12" becomes the file name "Naruto 12.mp4.ni".
        String fileName = epTitle.concat(".mp4.ni");

        StreamSource streamSource =
                DownloadUtils.findEpisodeDownload(episode.getSources(), quality);

        if (streamSource == null) {
            errors.add(context.getString(R.string.download_file_has_been_failed,
                    epTitle, 602));
            Log.e("DownloadGroupHelper", fileName + " : qualityModel is null !");
            markProcessed();
            return null;
        }

        if (streamSource.directUrl == null) {
            Log.e("DownloadGroupHelper", fileName + " : directUrl is null !");
            errors.add(context.getString(R.string.download_file_has_been_failed,
                    epTitle, 602));
            markProcessed();
            return null;
        }

        if (downloadDirectory == null)
            downloadDirectory = DownloadUtils.getDownloadDirectory();

        //Full file address
        String file = downloadDirectory + "/"
                + (useTitleFolder ? animeName + "/" : "")
                + fileName;

        final Request request =
                new Request(streamSource.directUrl, file);

        request.setPriority(DownloadUtils.normalPriority);
        request.setNetworkType(wifiOnly ? NetworkType.WIFI_ONLY : NetworkType.ALL);
        // REPLACE_EXISTING makes Fetch replace an existing download with the same file path
        // instead of rejecting the new request.
        request.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);

        // The file name, original URL and requested quality travel with the download as Fetch
        // extras.
        Map<String, String> extras = new HashMap<>();
        extras.put("FILENAME", fileName);
        extras.put("ORIGINAL_URL", streamSource.originalUrl);
        extras.put("FAV_Q", quality);
        String cookie = streamSource.cookie;

        // The Cookie header is added only when the chosen stream source supplies one.
        if (cookie != null)
            request.addHeader("Cookie", cookie);

        request.setExtras(new Extras(extras));

        return request;
    }

    /**
     * Runs on the background thread started in onSuccess. Each episode is parsed, counted in the
     * progress, turned into a request either directly or after its external links load, and waited
     * on before the next episode starts.
     */
    private void handleResponse(final JSONObject response) {
        if (cancelled) {
            Log.d("DownloadGroupHelper", "handlingResponse: The task has " +
                    "been canceled, Stop processing data");
            return;
        }

        try {

            JSONArray episodes = response.getJSONArray("data");

            totalCount = episodes.length();
            if (totalCount >= 10)
                retryDelay = 3000;

            for (int index = 0; index < episodes.length(); index++) {
                if (cancelled) {
                    Log.d("DownloadGroupHelper", "handlingResponse: The task has " +
                            "been canceled, Stop processing data");
                    break;
                }

                // From the 32nd episode (index 31) on, the poll interval is raised to 5000 ms; the
                // comparison keeps it from being reassigned on every pass.
                if (index > 30 && retryDelay != 5000)
                    retryDelay = 5000;


                JSONObject episodeJson = episodes.getJSONObject(index);

                String number = episodeJson.getString("number");
                //(Final/Filler) etc
                String label = null;
                String type = null;

                // "Final" wins over "Filler": last=1 with filler=1 gives "Final", filler=1 alone
                // gives "Filler", and neither gives an empty label.
                if (episodeJson.optInt("last") == 1) {
                    //Final episode
                    label = "Final";
                }

                if (episodeJson.optInt("filler") == 1) {
                    //filler episode
                    type = "Filler";
                }

                if (label == null && type == null)
                    label = "";
                else if (label == null)
                    label = type;

                // getJSONArray throws JSONException when either key is missing, which aborts the
                // whole group through the catch below.
                JSONArray servers = episodeJson.getJSONArray("video_files");
                JSONArray externalServers = episodeJson.getJSONArray("wlinks");

                // Progress counts an episode when it starts, not when it ends: with 4 episodes the
                // first step shows 25% and the last shows 100% before it is processed.
                updateProgress();
                // Cleared before the loader starts so a fast onLoadComplete cannot have its
                // markProcessed overwritten, and so the wait loop waits for this episode.
                clearProcessed();

                // An episode with neither video files nor external links is recorded as an error
                // and marked processed, so the wait loop exits at once.
                if (servers.length() < 1 && externalServers.length() < 1) {
                    //No servers from sources or external links
                    errors.add(animeName + ": Error no URLs!!");
                    markProcessed();
                } else {
                    Episode epModel = new Episode(number, label);

                    //Parse video_files object
                    new JsonServerParser().parse(servers, epModel);

                    //Parse external links
                    if (externalServers.length() > 0) {
                        // onLoadComplete runs after the external links have been resolved into
                        // epModel, so the request is built only then and always ends by marking
                        // the episode processed.
                        ExternalServersLoader loader = new ExternalServersLoader(context, epModel) {
                            @Override
                            protected void onLoadComplete() {
                                super.onLoadComplete();
                                //build the download request for the episode
                                Request request =
                                        buildRequest(epModel);

                                if (request != null) {
                                    // Direct enqueue happens only when queueLocally is false and
                                    // the service's Fetch instance exists and is open; otherwise
                                    // the request waits for the batch in finish.
                                    if (queueLocally)
                                        pendingRequests.add(request);
                                    else {
                                        if (DownloadManagerService.fetch != null
                                                && !DownloadManagerService.fetch.isClosed()) {
                                            DownloadManagerService.fetch
                                                    .enqueue(request,
                                                            queuedRequest -> Log.i(
                                                                    "DownloadGroupHelper",
                                                                    "The request has been direct queued successfully"),
                                                            enqueueError ->
                                                                    addError(epModel, enqueueError));
                                        } else {
                                            Log.e("DownloadGroupHelper",
                                                    "fetch is null or it's has been closed!");
                                        }
                                    }
                                } else
                                    Log.e("DownloadGroupHelper",
                                            "Request is null! " + buildEpisodeTitle(epModel));

                                //set processed
                                markProcessed();
                            }

                            @Override
                            protected void onServerAdded(VideoSourceGroup group) {
                            }

                            private void addError(Episode epModel, Error enqueueError) {
                                errors.add(
                                        buildEpisodeTitle(epModel) + ": " +
                                                DownloadUtils.getErrorMessage(context, enqueueError));
                            }

                        };
                        // The loader receives the external link array and its count before start.
                        loader.setPendingArray(externalServers);
                        loader.setPendingCount(externalServers.length());
                        loader.start();
                    } else {
                        //build the download request for the episode
                        Request request =
                                buildRequest(epModel);

                        if (request != null)
                            pendingRequests.add(request);
                        else
                            Log.e("DownloadGroupHelper", "Request is null!");

                        //set processed
                        markProcessed();
                    }

                    // Sleeps retryDelay at a time until the episode is processed or the group is
                    // cancelled; an interrupt is printed and the loop keeps waiting.
                    while (true) {
                        if (!processed && !cancelled) {
                            //Wait
                            try {
                                Thread.sleep(retryDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }

                        //Processed or cancelled
                        break;
                    }
                }
            }

            // Reached after the loop even when it stopped because of cancellation; finish then
            // queues and shows nothing.
            finish();
            return;
        } catch (JSONException e) {
            e.printStackTrace();

            // A malformed response fails the whole group; finish is not reached, so requests
            // already collected are not enqueued.
            onFailure(context.getString(R.string.download_failed_with_error_code,
                    601));
        }
    }

    private void markProcessed() {
        this.processed = true;
    }

    /**
     * Turns the notification into a dismissible one showing the error, tells the listener the
     * group is finished and unregisters the receiver; the IllegalArgumentException is swallowed
     * when it was already unregistered.
     */
    private void onFailure(final String error) {
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentText(error);
        notificationBuilder.setProgress(0, 0, false);
        if (notificationManager != null) {
            notificationManager.notify(notificationId,
                    notificationBuilder.build());
        }

        if (listener != null)
            listener.onGroupFinished(this);

        try {
            context.unregisterReceiver(cancelReceiver);
        } catch (IllegalArgumentException e) {
            //Receiver is already unregistered
        }


    }

    /**
     * All collected requests are enqueued in a single batch only after every episode has been
     * handled. If the service's fetch is null, they are dropped and only logged. A cancelled group
     * enqueues nothing and leaves its notification removed.
     */
    private void finish() {
        // fetch is a static field of the service; when it is missing or closed the whole batch is
        // dropped with a log line.
        if (DownloadManagerService.fetch == null
                || DownloadManagerService.fetch.isClosed()) {
            Log.e("DownloadGroupHelper",
                    "fetch is null or it's has been closed!");
        } else if (!cancelled && pendingRequests.size() > 0) {
            // The batch result callback ignores the returned pairs, so per-request enqueue
            // failures are not added to errors.
            DownloadManagerService.fetch
                    .enqueue(pendingRequests, enqueuePair -> {
                    });
            Log.d("DownloadGroupHelper", "Requests has been added to downloads queue");
        }

        if (notificationManager != null && !cancelled) {
            if (errors.size() > 0) {
                NotificationCompat.InboxStyle inboxStyle = new
                        NotificationCompat.InboxStyle();

                for (String error : errors)
                    inboxStyle.addLine(error);

                // Example: 2 errors among 12 episodes gives the summary text with "2/12";
                // Locale.ENGLISH keeps the digits Western whatever the device locale.
                inboxStyle.setSummaryText(String.format(Locale.ENGLISH, "فشل %d/%d",
                        errors.size(), totalCount));

                notificationBuilder.setOngoing(false);
                notificationBuilder.setContentText(String.format(Locale.ENGLISH, "فشل %d/%d",
                        errors.size(), totalCount));
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setStyle(inboxStyle);

                notificationManager.notify(notificationId,
                        notificationBuilder.build());
            } else {
                // With no errors the notification is simply removed, since the downloads
                // themselves are now in the Fetch queue.
                notificationManager.cancel(notificationId);
            }
        }

        if (listener != null)
            listener.onGroupFinished(this);

        try {
            context.unregisterReceiver(cancelReceiver);
        } catch (IllegalArgumentException e) {
            //Receiver is already unregistered
        }

    }

    /**
     * Example with totalCount 3: successive calls give 33, 66 and 100, since (int) truncates 33.33
     * and 66.66.
     */
    private void updateProgress() {
        int percentage;

        episodesDone++;

        if (totalCount > 0)
            percentage =
                    (int) ((episodesDone / (double) totalCount) * 100);
        else
            percentage = 0;

        notificationBuilder.setContentText(String.format(Locale.getDefault(),
                "يتم معالجة الطلب %d%%", percentage));
        notificationBuilder.setProgress(100, percentage, false);

        if (percentage == 100) {
            // At 100% the notification dismisses itself after 240000 ms (4 minutes) if finish has
            // not replaced or removed it first.
            notificationBuilder.setTimeoutAfter(240000L);
        }

        if (notificationManager != null) {
            notificationManager.notify(notificationId,
                    notificationBuilder.build());
        }
    }

    /**
     * Setting cancelled first lets both onSuccess and the episode loop see it; the server request
     * is cancelled only if it has not answered yet.
     */
    public void cancel() {
        cancelled = true;
        if (!responseReceived) {
            serverRequest.cancel();
        }

        if (notificationManager != null)
            notificationManager.cancel(notificationId);

        try {
            context.unregisterReceiver(cancelReceiver);
        } catch (IllegalArgumentException e) {
            //Receiver is already unregistered
        }

        Log.d("DownloadGroupHelper", "cancelTask: Task has been canceled");
    }


    /**
     * Cancels the group when the service broadcasts that it was destroyed.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents without an action so the equals call below cannot throw.
            if (intent == null || intent.getAction() == null)
                return;

            if (intent.getAction().equals(
                    "com.dorteza.animex.android.gp2.service_destroyed")) {
                //Cancel
                cancel();
            }
        }
    };
}
