/*
 * Static helpers for the download screen: row text (file name, status, error, size and speed),
 * choosing a stream source by resolution, building the Fetch configuration from saved settings,
 * and notification channel and permission checks. The adapter calls getFileName, getErrorMessage,
 * getStatusText and formatFileSize while binding rows. Resolution strings are compared through
 * parseResolution, which maps anything it cannot read to 0. Such sources therefore count as
 * resolution 0 when the closest match is chosen.
 */
package com.dorteza.animex.android.downloadmanager;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.PrioritySort;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Downloader;

import com.dorteza.animex.android.episodes.list.models.StreamSource;
import com.dorteza.animex.android.episodes.list.models.VideoSourceGroup;
import com.dorteza.animex.android.gp2.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DownloadUtils {
    /**
     * Shared Fetch settings; ascendingSort is also applied in createFetchConfig.
     */
    public static final NetworkType networkType = NetworkType.ALL;
    public static final Priority highPriority = Priority.HIGH;
    public static final Priority normalPriority = Priority.NORMAL;
    public static final PrioritySort ascendingSort = PrioritySort.ASC;

    /**
     * Tracks the smallest absolute difference and updates only on a strictly smaller one, so on a
     * tie the earlier source wins. Example: target 720 with 480p, 1080p and 360p gives differences
     * 240, 360 and 360, so 480p is returned. An empty list leaves the map empty and returns null.
     */
    public static StreamSource findClosestDownload(int resolution, List<StreamSource> list) {
        HashMap<Integer, StreamSource> sources = new HashMap<>();
        int difference = Integer.MAX_VALUE;
        int key = resolution;
        for (StreamSource streamSource : list) {
            int streamResolution = DownloadUtils.parseResolution(streamSource.resolution);
            int diff = Math.abs(streamResolution - resolution);
            if (diff < difference) {
                difference = diff;
                key = streamResolution;
                sources.put(key, streamSource);
            }
        }
        if(sources.size() > 0){
            return sources.get(key);
        }
        return null;
    }

    /**
     * Falls back to the system service when none is passed and stops if that is also null.
     * Channels exist only from API 26, so nothing is created on older versions; the channel uses
     * low importance.
     */
    public static void createNotificationChannel(Context context, NotificationManager notificationManager, String id, String name, boolean badge) {
        if (notificationManager == null) {
            notificationManager = DownloadUtils.getNotificationManager(context);
        }
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setShowBadge(badge);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Flattens all groups, skipping those without sources, and returns the first source whose
     * resolution string equals downloadOption exactly. Failing that, the numerically closest
     * source is chosen: "720p" with "480p" and "1080p" gives 480p. A null argument, or no sources
     * at all, gives null.
     */
    public static StreamSource findEpisodeDownload(ArrayList<VideoSourceGroup> groups, String downloadOption) {
        if (groups == null || downloadOption == null) {
            return null;
        }
        ArrayList<StreamSource> allSources = new ArrayList<>();
        ArrayList<Integer> resolutions = new ArrayList<>();
        for (VideoSourceGroup group : groups) {
            if (group.sources == null) {
                continue;
            }
            allSources.addAll(group.sources);
        }
        for (StreamSource source : allSources) {
            if (source.resolution.equals(downloadOption)) {
                return source;
            }
            resolutions.add(DownloadUtils.parseResolution(source.resolution));
        }
        // resolutions is non-empty exactly when at least one source was seen.
        if (resolutions.size() > 0) {
            final int res = DownloadUtils.parseResolution(downloadOption);
            return findClosestDownload(res, allSources);
        }
        return null;
    }

    /**
     * Uses 1024 as the step.
     * Examples: 3,145,728 bytes gives "3MB", and 1,610,612,736 bytes gives "1.5GB". One decimal
     * place is shown only for GB and TB. A null locale uses the default locale's symbols.
     */
    public static String formatFileSize(final long size, Locale loc) {
        double kilobytes = (double) size / 1024;
        double megabytes = kilobytes / 1024;
        double gigabytes = megabytes / 1024;
        double terabytes = gigabytes / 1024;
        // Each unit must be strictly more than 1. Exactly 1,048,576 bytes gives megabytes of 1.0
        // and prints "1024KB" rather than "1MB", and 0 bytes prints "0KB".
        boolean useGB = terabytes > 1 || gigabytes > 1;
        String pattern = useGB ? "0.0" : "0";

        DecimalFormatSymbols symbols = null;
        DecimalFormat decimalFormat = null;
        if (loc != null) {
            symbols = new DecimalFormatSymbols(loc);
            decimalFormat = new DecimalFormat(pattern, symbols);
        } else {
            decimalFormat = new DecimalFormat(pattern);
        }

        if (terabytes > 1) {
            return decimalFormat.format(terabytes).concat("TB");
        } else if (gigabytes > 1) {
            return decimalFormat.format(gigabytes).concat("GB");
        } else if (megabytes > 1) {
            return decimalFormat.format(megabytes).concat("MB");
        } else {
            return decimalFormat.format(kilobytes).concat("KB");
        }
    }

    /**
     * Defaults to one download at a time when the setting was never saved.
     */
    public static int getConcurrentLimit(Context context) {
        return DownloadUtils.getPreferences(context).getInt("SPK_DOWNLOAD_CONCURRENT_LIMIT", 1);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("DOWNLOAD_MANAGER_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * Builds the folder path on shared external storage; nothing here creates the folder.
     */
    public static String getDownloadDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/AnimeX";
    }

    /**
     * Reads the name from the download's extras, falling back to the localized unknown text. It
     * then removes every ".mp4" and ".ni" occurrence, so "Episode 1.mp4" shows as "Episode 1".
     */
    public static String getFileName(Context context, Download download) {
        return download.getExtras().getString("FILENAME", context.getString(R.string.unknown)).replace(".mp4", "").replace(".ni", "");
    }

    /**
     * Uses steps of 1000 with >= thresholds, unlike formatFileSize, and US symbols so the decimal
     * mark is always a point. A negative speed shows as 0 KB. Example: 2,400,000 bytes per second
     * gives megabytes of 2.4 and pattern "0", so "2" goes into the MB string.
     */
    public static String formatSpeed(Context context, long speed) {
        if (speed < 0) {
            return context.getString(R.string.download_speed_kb, "0");
        }
        double kilobytes = (double) speed / 1000;
        double megabytes = kilobytes / 1000;
        double gigabytes = megabytes / 1000;
        String pattern = gigabytes >= 1 ? "0.0" : "0";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        if (gigabytes >= 1) {
            return context.getString(R.string.download_speed_gb, decimalFormat.format(gigabytes));
        } else if (megabytes >= 1) {
            return context.getString(R.string.download_speed_mb, decimalFormat.format(megabytes));
        } else {
            return context.getString(R.string.download_speed_kb, decimalFormat.format(kilobytes));
        }
    }

    /**
     * Errors without their own case get the general failure text; HTTP_NOT_FOUND reuses the
     * unknown host text.
     */
    public static String getErrorMessage(Context context, Error error) {
        int id;
        switch (error) {
            case CONNECTION_TIMED_OUT: {
                id = R.string.connection_timed_out;
                break;
            }
            case NO_STORAGE_SPACE: {
                id = R.string.the_device_has_no_storage_space_to_download;
                break;
            }
            case FILE_NOT_CREATED: {
                id = R.string.app_unable_to_create_the_file_on_storage;
                break;
            }
            case UNKNOWN_HOST: {
                id = R.string.unknown_host;
                break;
            }
            case WRITE_PERMISSION_DENIED: {
                id = R.string.the_app_need_permission_access_to_the_storage;
                break;
            }
            case HTTP_NOT_FOUND: {
                id = R.string.unknown_host;
                break;
            }
            default: {
                id = R.string.download_failed;
                break;
            }
        }
        return context.getString(id);
    }

    /**
     * The concurrent limit is read once here, so a changed setting applies only to a configuration
     * built afterwards. Downloads do not start automatically, progress is reported once a second,
     * and retries happen when the network returns.
     */
    public static FetchConfiguration createFetchConfig(Context context) {
        int limit = DownloadUtils.getConcurrentLimit(context);
        FetchConfiguration.Builder builder = new FetchConfiguration.Builder(context);
        builder.setDownloadConcurrentLimit(limit);
        builder.setPrioritySort(DownloadUtils.ascendingSort);
        builder.setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL));
        builder.setNamespace("DownloadManager");
        builder.enableAutoStart(false);
        builder.enableLogging(false);
        builder.setProgressReportingInterval(1000L);
        builder.enableRetryOnNetworkGain(true);
        return builder.build();
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lowercases, removes every "p" and parses the rest, so "720P" gives 720. "1080" or "4k" give
     * 0 because they contain no p, and null gives 0 because the exception is caught.
     */
    public static int parseResolution(String resolution) {
        try {
            resolution = resolution.toLowerCase();
            if (resolution.contains("p")) {
                resolution = resolution.replace("p", "");
                return Integer.parseInt(resolution);
            }
        } catch (Exception ex) {
            // unparsable resolutions fall through to 0
        }
        return 0;
    }

    /**
     * PAUSED and CANCELLED share the paused text; ADDED and other statuses without a case get the
     * unknown text.
     */
    public static String getStatusText(Context context, Status status) {
        int id;
        switch (status) {
            case COMPLETED: {
                id = R.string.download_completed;
                break;
            }
            case DOWNLOADING: {
                id = R.string.downloading;
                break;
            }
            case FAILED: {
                id = R.string.download_failed;
                break;
            }
            case PAUSED:
            case CANCELLED:
                id = R.string.paused;
                break;
            case REMOVED: {
                id = R.string.removed;
                break;
            }
            case QUEUED: {
                id = R.string.waiting_in_queue;
                break;
            }
            default: {
                id = R.string.unknown;
                break;
            }
        }
        return context.getString(id);
    }

    /**
     * True whenever write access to external storage is not currently granted.
     */
    public static boolean isStoragePermissionDenied(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }
}
