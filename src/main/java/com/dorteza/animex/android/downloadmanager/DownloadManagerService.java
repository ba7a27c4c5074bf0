/*
 * Runs downloads through a foreground service and one shared static Fetch instance, and mirrors
 * their state in notifications. download() and downloadGroup() queue work and start the service if
 * needed. onStartCommand opens or reuses fetch, registers the service as its listener, goes
 * foreground and broadcasts that it started. The listener callbacks drive a single shared
 * per-download notification builder, which each final state clears. Downloads that fail with a
 * request error are sent to updateRequest, which gets a fresh link from the stored original URL
 * and retries. onDestroy pauses and closes fetch and broadcasts the destruction the activity
 * listens for.
 */
package com.dorteza.animex.android.downloadmanager;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;
import lib.support.extractor.LinkExtractor;
import lib.support.extractor.model.VideoLink;

import com.dorteza.animex.android.downloadmanager.group.DownloadGroupHelper;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Foreground service that owns the single static fetch instance and listens to it for
 * notifications. The static fields are shared with the activity and the static helpers, so they
 * only hold meaningful values while the service lives, or, for fetch, from a download asked just
 * before it starts.
 */
public class DownloadManagerService extends Service implements FetchListener {
    private final static String TAG = "DownloadManagerService";
    /**
     * One channel id serves both the foreground notification and the per-download notifications.
     */
    private static final String channelId = String.valueOf(836111702);
    /**
     * Written by download() and startForegroundNotification, and closed in onDestroy. A closed
     * instance stays non-null, which is why every user tests both null and isClosed().
     */
    public static Fetch fetch;
    private static String downloadDir;
    /**
     * One builder shared by all downloads. Each final event (completed, error, cancelled, deleted,
     * removed, paused) sets it to null, so the next event creates a fresh one through
     * createNotificationBuilder.
     */
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Set only in createNotificationBuilder and never reset, so it stays null until the first
     * download event needs a notification.
     */
    private static NotificationManager notificationManager;
    /**
     * downloadGroup increments it and the helper's finish callback decrements it.
     * stopServiceIfIdle refuses to stop while it is above zero.
     */
    private static int activeGroupCount = 0;

    /**
     * Does nothing until createNotificationBuilder has run at least once.
     */
    public static void cancelNotifications() {
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    /**
     * Runs on a new thread. It stops the service only when hasActiveDownloads reports false and no
     * group task is pending. It does nothing if fetch is null or isClosed() is true.
     */
    public static void stopServiceIfIdle(final Context context) {
        new Thread(() -> {
            if (fetch != null && !fetch.isClosed())
                fetch.hasActiveDownloads(true, hasActiveDownloads -> {
                    // Both conditions must hold: fetch reports no active downloads and no group
                    // task is pending.
                    if (!hasActiveDownloads && activeGroupCount == 0) {
                        Log.d(TAG, "No downloads in queue, Service has been stopped auto.");
                        stopDownloadService(context);
                    }
                });
        }).start();
    }

    /**
     * Checks storage permission before anything else. A denial only shows a toast, and the service
     * is not started.
     */
    public static void download(final Context context, final String fileName, final String originalUrl, final String url, final String cookies) {

        if (DownloadUtils.isStoragePermissionDenied(context)) {
            ToastUtils.error(context, context.getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            return;
        }

        // Start the service if it is not running yet
        if (!isServiceRunning(context))
            startDownloadService(context);

        // Check if the download dir has been initialized yet
        if (downloadDir == null)
            downloadDir = DownloadUtils.getDownloadDirectory();

        // Build the target file path
        String file = downloadDir + "/" + fileName + ".ni";
        // Create a new request
        Request request = new Request(url, file);
        // Set request priority
        request.setPriority(DownloadUtils.highPriority);
        // Extras are what updateRequest reads back. ORIGINAL_URL is required there, while FAV_Q is
        // not set by this method, so a refresh of such a download falls back to the first
        // extracted link.
        request.setNetworkType(DownloadUtils.networkType);
        // Set the increment modifier to increment the file name on the same target path
        request.setEnqueueAction(EnqueueAction.INCREMENT_FILE_NAME);
        // Add original url in the extras, so we can use it when refreshing a request
        HashMap<String, String> extras = new HashMap<>();
        extras.put("FILENAME", fileName);
        extras.put("ORIGINAL_URL", originalUrl);
        request.setExtras(new Extras(extras));

        // A null cookie string adds no header.
        if (cookies != null) request.addHeader("Cookie", cookies);

        // The service starts asynchronously, so the request goes to an instance opened here; the
        // service takes this same instance over when it starts.
        if (fetch == null || fetch.isClosed())
            fetch = Fetch.Impl.getInstance(DownloadUtils.createFetchConfig(context));

        if (fetch != null && !fetch.isClosed()) {
            // Removes any existing download with the same id as this request before enqueuing.
            fetch.delete(request.getId());
            // Success shows a "downloading" toast, and failure shows the library error turned into
            // a message.
            fetch.enqueue(request, updatedRequest -> {
                ToastUtils.info(context, context.getString(R.string.downloading)).show();
            }, error -> {
                ToastUtils.normal(context, DownloadUtils.getErrorMessage(context, error)).show();
            });
        }


    }

    /**
     * The permission check comes before the increment, so a refused call leaves activeGroupCount
     * unchanged. This method does not start the service itself.
     */
    public static void downloadGroup(final Context context, final String animeTitle, final String animeId, final String favouriteQuality, final int startEpisode, int endEpisode, final boolean useTitleFolder, final boolean wifiOnly) {

        if (DownloadUtils.isStoragePermissionDenied(context)) {
            ToastUtils.error(context, context.getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            return;
        }
        activeGroupCount++;
        // The helper gets the application context and is not kept. Only its finish callback, which
        // decrements the counter, links it back here.
        new DownloadGroupHelper(context.getApplicationContext(), animeTitle, animeId, favouriteQuality, startEpisode, endEpisode, useTitleFolder, wifiOnly, task -> {
            activeGroupCount--;
            Log.d(TAG, "downloadGroup: Task finished");
        });
        Log.d(TAG, "downloadGroup: Task was added");
    }

    /**
     * On API 26 and later a service started with startForegroundService must call startForeground
     * soon after. onStartCommand does this through startForegroundNotification.
     */
    public static void startDownloadService(Context context) {
        Intent serviceIntent = new Intent(context, DownloadManagerService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);

    }

    public static void stopDownloadService(Context context) {
        Intent serviceIntent = new Intent(context, DownloadManagerService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Reached from onError for request failures. It reads the stored original URL, marks the
     * notification as updating, asks LinkExtractor for fresh links, picks one, and replaces the
     * request with the same target file before retrying. The notification shows error code 603 for
     * a missing original URL or a failed update, 602 when extraction fails or yields no link, and
     * 604 when fetch closed in the meantime. When fetch is null or closed, nothing happens, and a
     * null download is not even logged.
     */
    public static void updateRequest(final Context context, final Download download) {
        if (fetch != null && !fetch.isClosed()) {
            if (download == null) {
                Log.e(TAG, "updateRequest: download is null");
                return;
            }

            // A missing key falls back to "none", so a stored value of "none" is treated the same
            // as an absent one.
            final String originalUrl = download.getExtras().getString("ORIGINAL_URL", "none");
            final String favQuality = download.getExtras().getString("FAV_Q", "none");
            // Copied so the new request carries the same entries. The lookups above read
            // ORIGINAL_URL and FAV_Q from this same getExtras() object, so a later refresh can run again.
            final Map<String, String> extras = new HashMap<>(download.getExtras().getMap());

            // Change the notification text
            if (notificationBuilder != null)
                notificationBuilder.setContentTitle(DownloadUtils.getFileName(context, download));

            // Make sure we have the original url
            if (originalUrl.equals("none")) {
                Log.e(TAG, "updateRequest: Cannot update the request, original url is empty!");

                if (notificationManager != null && notificationBuilder != null) {
                    notificationBuilder.setContentText(context.getString(R.string.download_failed_with_error_code, 603));
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    notificationManager.notify(DownloadUtils.getFileName(context, download).hashCode(),
                            notificationBuilder.build());
                    // Clearing the builder ends this notification. The next progress or start
                    // event builds a new one.
                    notificationBuilder =  null;
                }
                return;
            }

            // Change the notification text
            if (notificationManager != null && notificationBuilder != null) {
                // Marked ongoing while the extractor runs. Each failure path below turns ongoing
                // off again.
                notificationBuilder.setContentText("يتم تحديث البيانات..");
                notificationBuilder.setOngoing(true);
                notificationManager.notify(DownloadUtils.getFileName(context, download).hashCode(),
                        notificationBuilder.build());
            }

            // If we have an url, pass it to the LinkExtractor
            LinkExtractor parser = new LinkExtractor(context);
            parser.setCallback(new LinkExtractor.Callback() {
                @Override
                public void onLinks(ArrayList<VideoLink> links, boolean errorReceived) {
                    VideoLink downloadLink = null;

                    // The loop keeps going after a match, so the last link with the favourite
                    // quality wins. For example, qualities 720, 480, 720 with FAV_Q 720 select the
                    // third link.
                    if (!favQuality.equals("none")) {
                        for (VideoLink item : links) {
                            if (item.getQuality() != null && item.getQuality().equals(favQuality))
                                downloadLink = item;
                        }
                    }

                    // With no favourite match, the first extracted link is used. An empty list
                    // leaves downloadLink null and falls through to the 602 path.
                    if (downloadLink == null) {
                        if (links.size() > 0) {
                            downloadLink = links.get(0);
                        } else {
                            Log.e(TAG, "onTaskCompleted: Failed fetch url ! ");
                        }

                    }
                    if (downloadLink == null) {
                        if (notificationManager != null && notificationBuilder != null) {
                            notificationBuilder.setContentText(context.getString(R.string.download_failed_with_error_code, 602));
                            notificationBuilder.setOngoing(false);
                            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                            notificationManager.notify(DownloadUtils.getFileName(context, download).hashCode(),
                                    notificationBuilder.build());
                            notificationBuilder = null;
                        }
                        return;
                    }

                    Log.d(TAG, "onTaskCompleted: New direct link " + downloadLink.getUrl());

                    // Keeps the old target path, so the file keeps its ".ni" suffix and onCompleted still
                    // renames it on completion.
                    final Request newRequest = new Request(downloadLink.getUrl(), download.getFile());
                    newRequest.setPriority(Priority.HIGH);
                    newRequest.setNetworkType(download.getNetworkType());
                    // Copies the old download's identifier, group, enqueue action, retry limit,
                    // tag and extras, so the replaced request keeps its grouping and can be
                    // refreshed again.
                    newRequest.setIdentifier(download.getIdentifier());
                    newRequest.setDownloadOnEnqueue(download.getDownloadOnEnqueue());
                    newRequest.setGroupId(download.getGroup());
                    newRequest.setEnqueueAction(download.getEnqueueAction());
                    newRequest.setAutoRetryMaxAttempts(download.getAutoRetryMaxAttempts());
                    newRequest.setTag(download.getTag());
                    newRequest.setExtras(new Extras(extras));

                    // The link's extra value is sent as the Cookie header.
                    if (downloadLink.getExtra() != null) {
                        newRequest.addHeader("Cookie", downloadLink.getExtra());
                    }


                    // fetch is checked again because the extractor callback runs later, and the
                    // service may have closed fetch by then.
                    if (fetch != null && !fetch.isClosed()) {
                        fetch.updateRequest(download.getId(), newRequest, false, updatedRequest -> {
                            Log.d(TAG, "updateRequest: The request has been updated");
                            // Retries with the new request's id, not the id of the old download.
                            fetch.retry(newRequest.getId());
                        }, error -> {
                            Log.e(TAG, "updateRequest: Unable to update the request", error.getThrowable());
                            if (notificationManager != null && notificationBuilder != null) {
                                notificationBuilder.setContentText(context.getString(R.string.download_failed_with_error_code, 603));
                                notificationBuilder.setOngoing(false);
                                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                                notificationManager.notify(DownloadUtils.getFileName(context, download).hashCode(),
                                        notificationBuilder.build());
                                notificationBuilder = null;
                            }
                        });
                    }else{
                        if (notificationManager != null && notificationBuilder != null) {
                            notificationBuilder.setContentText(context.getString(R.string.download_failed_with_error_code, 604));
                            notificationBuilder.setOngoing(false);
                            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                            notificationManager.notify(DownloadUtils.getFileName(context, download).hashCode(),
                                    notificationBuilder.build());
                            notificationBuilder = null;
                        }
                    }
                }

                @Override
                public void onError() {
                    // Uses the same 602 code as an empty link list.
                    Log.e(TAG, "XParser.Error: " + originalUrl);

                    if (notificationManager != null && notificationBuilder != null) {
                        notificationBuilder.setContentText(context.getString(R.string.download_failed_with_error_code, 602));
                        notificationBuilder.setOngoing(false);
                        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                        notificationManager.notify(DownloadUtils.getFileName(context, download).hashCode(),
                                notificationBuilder.build());
                        notificationBuilder = null;
                    }
                }

                @Override
                public void onHttpError(int progress) {
                    // HTTP failures are handled like any extractor error, and the progress value
                    // is ignored.
                    onError();
                }
            });

            // Starts the extraction. All results arrive through the callback above.
            parser.fetch(originalUrl);
        }
    }

    /**
     * Runs on every start command. It opens fetch unless an open instance exists, registers this
     * service as its listener and refreshes downloadDir.
     */
    private void startForegroundNotification() {
        // Reuses the instance that download() may have opened before the service was running, so
        // requests already queued on it keep running.
        if (fetch == null || fetch.isClosed())
            fetch = Fetch.Impl.getInstance(DownloadUtils.createFetchConfig(this)); // Init fetch instance
        fetch.addListener(this);

        downloadDir = DownloadUtils.getDownloadDirectory();

        // Create a notification channel
        DownloadUtils.createNotificationChannel(this, null, channelId, "التنزيلات", false);

        NotificationCompat.Builder stopNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId);

        stopNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
        stopNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        stopNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        stopNotificationBuilder.setColor(getResources().getColor(R.color.notification_color));
        stopNotificationBuilder.setContentTitle(getString(R.string.download_manager));
        stopNotificationBuilder.setContentText(getString(R.string.the_service_is_running));
        stopNotificationBuilder.setSound(null);
        stopNotificationBuilder.setNotificationSilent();

        // Add a pending intent for opening the DownloadManagerActivity
        Intent startActivityIntent = new Intent(this, DownloadManagerActivity.class);
        // Tapping the foreground notification opens DownloadManagerActivity.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0,
                startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        stopNotificationBuilder.setContentIntent(pendingActivityIntent);

        // Actions
        Intent stopServiceIntent = new Intent(this, StopServiceReceiver.class);
        // StopServiceReceiver stops the service without checking this action.
        stopServiceIntent.setAction("STOP_DOWNLOAD_SERVICE");

        PendingIntent piStopService =
                PendingIntent.getBroadcast(DownloadManagerService.this, 0,
                        stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Add exit action
        stopNotificationBuilder.addAction(0, getString(R.string.exit), piStopService);

        // Random notification id from 1 to 998, as 0 is refused. Per-download notifications use
        // file-name hash codes instead.
        startForeground(new Random().nextInt(998) + 1, stopNotificationBuilder.build());
    }

    /**
     * Matches running services by class name. A missing ActivityManager counts as not running,
     * which makes callers start the service.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadManagerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new builder on every call and publishes it to the static field, replacing any
     * previous one. onStarted and onResumed call it unconditionally, and onError and onProgress
     * only when the field is null.
     */
    private void createNotificationBuilder() {
        notificationManager = DownloadUtils.getNotificationManager(getApplicationContext());
        DownloadUtils.createNotificationChannel(getApplicationContext(), notificationManager, channelId, "التنزيلات", true);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId);

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setSound(null);
        notificationBuilder.setOngoing(true);
        // Ongoing stays true until a final event sets it false. Auto-cancel removes the
        // notification once it is tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setNotificationSilent();

        // Add a pending intent for opening the DownloadManagerActivity
        Intent startActivityIntent = new Intent(getApplicationContext(), DownloadManagerActivity.class);
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingActivityIntent);
        DownloadManagerService.notificationBuilder = notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Broadcast before fetch is closed, so an open DownloadManagerActivity finishes itself.
        sendBroadcast(new Intent("com.dorteza.animex.android.gp2.service_destroyed"));

        // Remove fetch resources
        if (fetch != null && !fetch.isClosed()) {
            // Downloads are paused before the listener is removed and fetch is closed. After this,
            // fetch is closed but non-null, and the guards elsewhere skip it.
            fetch.pauseAll();
            fetch.removeListener(this);
            fetch.close();
        }

        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run first: startForeground satisfies the foreground-service requirement, and fetch
        // is opened before the broadcast reaches the activity.
        startForegroundNotification();

        // Lets DownloadManagerActivity refresh its counts and attach its listener to the now-open
        // fetch.
        sendBroadcast(new Intent("com.dorteza.animex.android.gp2.service_started"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCompleted(Download download) {
        // Only files ending in ".ni" are renamed. For example, ".../Ep 1.mp4.ni" becomes target
        // ".../Ep 1.mp4" with extension ".mp4", and the new name is ".../Ep 1[" + app_name +
        // "].mp4".
        File file = new File(download.getFile());
        String newTarget = null;
        Intent openFileIntent = null;
        if (file.exists()) {
            if (download.getFile().endsWith(".ni")) {
                String target = download.getFile().replace(".ni", "");
                String extension = target.substring(target.lastIndexOf("."));
                newTarget = target.replace(extension, String.format("[%s]%s", getString(R.string.app_name), extension));
                File nFile = new File(newTarget);
                if (file.renameTo(nFile)) {
                    Log.d(TAG, "onCompleted: File has been renamed successfully");
                    // The open-file intent is set only after a successful rename. Otherwise the
                    // notification keeps the activity intent from createNotificationBuilder.
                    openFileIntent = new Intent(Intent.ACTION_VIEW);
                    openFileIntent.setDataAndType(Uri.parse(newTarget),
                            "video/*");
                    openFileIntent.putExtra("secure_uri", true);

                } else {
                    Log.e(TAG, "onCompleted: Failed to rename the file !!");
                }
            }

        }
        // Only a notification already shown for this download is finalised. If no builder exists,
        // no completion notification appears.
        if (notificationBuilder != null && notificationManager != null) {
            notificationBuilder.setContentText(getString(R.string.download_completed));
            notificationBuilder.setOngoing(false);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            if (openFileIntent != null)
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, openFileIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            notificationManager.notify(DownloadUtils.getFileName(this, download).hashCode(),
                    notificationBuilder.build());
            notificationBuilder = null;
        }

        // newTarget is set before the rename is tried, so the scan request goes out whenever the
        // file had the ".ni" suffix.
        if (newTarget != null)
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(
                    new File(newTarget))));
    }

    @Override
    public void onAdded(Download download) {

    }

    @Override
    public void onError(Download download, Error error, Throwable throwable) {
        // Makes sure a builder exists, because both branches below update the notification.
        if (notificationBuilder == null) {
            createNotificationBuilder();
        }
        // Only these two errors trigger a link refresh through updateRequest. Every other error
        // ends the download with a toast and a final notification.
        if (error == Error.REQUEST_NOT_SUCCESSFUL || error == Error.HTTP_NOT_FOUND)
            updateRequest(this, download);
        else {
            ToastUtils.normal(this, DownloadUtils.getFileName(this, download) + ":" +
                    DownloadUtils.getErrorMessage(this, error)).show();
            // Change the Notification
            if (notificationBuilder != null && notificationManager != null) {
                notificationBuilder.setContentText(DownloadUtils.getErrorMessage(this, error));
                notificationBuilder.setOngoing(false);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

                notificationManager.notify(DownloadUtils.getFileName(this, download).hashCode(),
                        notificationBuilder.build());
                notificationBuilder = null;

            }

        }
    }

    @Override
    public void onCancelled(Download download) {
        // Notifications are keyed by the hash of the file name. The same key is used in
        // onCancelled, onDeleted and onRemoved, and cancelling only happens when a builder exists.
        if (notificationBuilder != null && notificationManager != null) {
            notificationManager.cancel(DownloadUtils.getFileName(this, download).hashCode());
            notificationBuilder = null;
        }
    }

    @Override
    public void onDeleted(Download download) {
        if (notificationBuilder != null && notificationManager != null) {
            notificationManager.cancel(DownloadUtils.getFileName(this, download).hashCode());
            notificationBuilder = null;
        }
    }

    @Override
    public void onRemoved(Download download) {
        if (notificationBuilder != null && notificationManager != null) {
            notificationManager.cancel(DownloadUtils.getFileName(this, download).hashCode());
            notificationBuilder = null;
        }
    }

    @Override
    public void onResumed(Download download) {
        // Always starts a fresh builder. cancelAll then clears every posted notification,
        // including other downloads', before this one is posted.
        createNotificationBuilder();
        if (notificationManager != null && notificationBuilder != null) {
            notificationManager.cancelAll();
            String fileName = DownloadUtils.getFileName(this, download);
            // Same layout as onProgress, for example progress 42 gives "42% | downloaded / total |
            // speed", using English digits whatever the device locale.
            notificationBuilder.setContentText(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                    download.getProgress(),
                    DownloadUtils.formatFileSize(download.getDownloaded(), Locale.ENGLISH),
                    DownloadUtils.formatFileSize(download.getTotal(), Locale.ENGLISH),
                    DownloadUtils.formatSpeed(this, download.getDownloadedBytesPerSecond())
            ));
            notificationBuilder.setContentTitle(fileName);

            notificationManager.notify(fileName.hashCode(), notificationBuilder.build());
        }
    }

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
        // The title is set only when the builder is created here. Later progress events change
        // only the text.
        if (notificationBuilder == null) {
            createNotificationBuilder();
            notificationBuilder.setContentTitle(DownloadUtils.getFileName(this, download));
        }
        // Without a manager, nothing can be posted, so the update is skipped.
        if (notificationManager == null) return;
        notificationBuilder.setContentText(
                String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                        download.getProgress(),
                        DownloadUtils.formatFileSize(download.getDownloaded(), Locale.ENGLISH),
                        DownloadUtils.formatFileSize(download.getTotal(), Locale.ENGLISH),
                        DownloadUtils.formatSpeed(this, download.getDownloadedBytesPerSecond())
                )
        );
        notificationManager.notify(DownloadUtils.getFileName(this, download).hashCode(), notificationBuilder.build());
    }

    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
        // Every start gets a new builder. Its timestamp is set to the current time and it stays
        // ongoing until a final event.
        createNotificationBuilder();
        if (notificationBuilder != null && notificationManager != null) {
            String fileName = DownloadUtils.getFileName(this, download);
            notificationBuilder.setContentTitle(fileName);
            notificationBuilder.setContentText(getString(R.string.downloading));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(System.currentTimeMillis());

            notificationManager.notify(fileName.hashCode(), notificationBuilder.build());
        }
    }

    /**
     * Block-level updates are ignored, and progress is handled only in onProgress.
     */
    @Override
    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

    }

    /**
     * Waiting for the network changes no notification.
     */
    @Override
    public void onWaitingNetwork(Download download) {

    }

    /**
     * Queued downloads get no notification until onStarted.
     */
    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {

    }

    @Override
    public void onPaused(Download download) {
        // A paused download's notification is removed, and the builder is cleared so the next
        // start or progress event creates a new one.
        if (notificationBuilder != null && notificationManager != null) {
            notificationManager.cancel(DownloadUtils.getFileName(this, download).hashCode());
            notificationBuilder = null;
        }
    }
}
