package com.dorteza.animex.android.downloadmanager.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;

import com.dorteza.animex.android.downloadmanager.DownloadAdapter;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;
import com.dorteza.animex.android.downloadmanager.listeners.DownloadStatusListener;
import com.dorteza.animex.android.gp2.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Shows every download that is not COMPLETED, FAILED or REMOVED. Row actions go to
 * DownloadManagerService.fetch only while fetch is non-null and isClosed() is false.
 */
public class AllDownloadsFragment extends Fragment implements DownloadStatusListener {

    private RecyclerView recyclerView;
    private DownloadAdapter adapter;

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast with a null action makes requireNonNull throw, and that exception is
                // caught and only printed.
                switch (Objects.requireNonNull(intent.getAction(), "NO_ACTION")) {
                case "com.dorteza.animex.android.gp2.service_started":
                    subscribeToService();
                    break;
                case "com.dorteza.animex.android.gp2.service_destroyed":
                    if (getActivity() != null) {
                        // Once the service is destroyed the host activity is closed.
                        getActivity().finish();
                    }
                    break;
                default:
                    // do nothing
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both onResume and the start broadcast call this. The getListenerSet() check keeps
     * downloadListener from being added twice.
     */
    private void subscribeToService() {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.getDownloads(downloads -> AllDownloadsFragment.this.showUnfinished(downloads));

            if (!DownloadManagerService.fetch.getListenerSet().contains(downloadListener)) {
                DownloadManagerService.fetch.addListener(downloadListener);
            }
        }
    }

    public static AllDownloadsFragment newInstance() {
        return new AllDownloadsFragment();
    }

    /**
     * Copies the list before sorting so the caller's list is not reordered. Entries with getCreated() of
     * 30, 10 and 20 are added as 10, 20, 30. COMPLETED, FAILED and REMOVED entries are left out.
     */
    private void showUnfinished(List<Download> downloads) {
        // The rows are built anew, so downloads that finished while this screen was paused go.
        adapter = new DownloadAdapter(this);
        recyclerView.setAdapter(adapter);
        ArrayList<Download> sortedDownloads = new ArrayList<>(downloads);
        //Sort the downloads in ascending order of getCreated()
        Collections.sort(sortedDownloads, (first, second) -> Long.compare(first.getCreated(), second.getCreated()));

        for (Download download : sortedDownloads) {
            if ((download.getStatus() != Status.COMPLETED) && (download
                    .getStatus() != Status.FAILED) && (download.getStatus() != Status.REMOVED)) {
                adapter.addDownload(download);
            }
        }
    }

    @Override public void onDeleteDownload(int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.delete(downloadId);
        }
    }

    @Override public void onResumeDownload(int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.resume(downloadId);
        }
    }

    @Override public void onPauseDownload(int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.pause(downloadId);
        }
    }

    @Override public void onRetryDownload(int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            // This only calls retry(). The row leaves the list when the listener's onCompleted event
            // arrives.
            DownloadManagerService.fetch.retry(downloadId);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 2, 3 and 4 must match the cases in onOptionsItemSelected.
        menu.add(0, 2, 0, getString(R.string.start_all));
        menu.add(0, 3, 0, getString(R.string.stop_all));
        menu.add(0, 4, 0, getString(R.string.delete_all));
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = fragmentView.findViewById(R.id.recycler_view_recycler_view);

        // The shared layout's swipe refresh is turned off, and the list changes only through
        // listener events.
        fragmentView.findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Progress updates arrive often, and with no animator each update redraws the row without
        // an item animation.
        recyclerView.setItemAnimator(null);
        adapter = new DownloadAdapter(this);
        recyclerView.setAdapter(adapter);

        // The receiver is registered after the adapter exists, because a start broadcast reaches
        // showUnfinished, which uses it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorteza.animex.android.gp2.service_started");
        intentFilter.addAction("com.dorteza.animex.android.gp2.service_destroyed");
        // Paired with the unregister in onDestroy on the same activity.
        requireActivity().registerReceiver(serviceReceiver, intentFilter);
        return fragmentView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        requireActivity().unregisterReceiver(serviceReceiver);
        // A service start broadcast while paused adds the listener again, and no onPause follows.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.removeListener(downloadListener);
        }
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
        case 2:
            if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                DownloadManagerService.fetch.getDownloads(downloads -> {
                    for (Download download : downloads) {
                        // Skips downloads that are already finished, failed or downloading, so
                        // only the rest are started: retry() takes cancelled ones, resume() paused ones.
                        if (download.getStatus() != Status.COMPLETED && download.getStatus() != Status.FAILED && download.getStatus() != Status.DOWNLOADING) {
                            DownloadManagerService.fetch.retry(download.getId());
                            DownloadManagerService.fetch.resume(download.getId());
                        }
                    }
                });
            }
            break;
        case 3:
            if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                DownloadManagerService.fetch.pauseAll();
                // Notifications are cancelled after pauseAll(), and only when fetch is usable.
                DownloadManagerService.cancelNotifications();
            }
            break;
        case 4:
            if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                // Applies deleteAllWithStatus() to every state shown here, plus REMOVED, DELETED and ADDED, which
                // are listed as well.
                DownloadManagerService.fetch.deleteAllWithStatus(Status.QUEUED);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.DOWNLOADING);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.PAUSED);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.CANCELLED);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.REMOVED);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.DELETED);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.ADDED);
            }
        default:
            //no default
        }
        return super.onOptionsItemSelected(item);
    }

    private final FetchListener downloadListener = new AbstractFetchListener() {

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            // Progress events carry the ETA in milliseconds and the speed in bytes per second, and
            // the row's item keeps them.
            adapter.updateDownload(download, etaInMilliSeconds, downloadedBytesPerSecond);
        }

        @Override public void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable) {
            adapter.removeDownload(download.getId());
        }

        @Override public void onCancelled(@NotNull Download download) {
            // An ETA of -1 and a speed of 0 mark events that carry no timing data. The same values
            // are used in onResumed, onPaused and onQueued.
            adapter.updateDownload(download, -1L, 0);
        }

        @Override public void onResumed(@NotNull Download download) {
            adapter.updateDownload(download, -1L, 0);
        }

        @Override public void onDeleted(@NotNull Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override public void onAdded(@NotNull Download download) {
            adapter.addDownload(download);
        }

        @Override public void onRemoved(@NotNull Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override public void onPaused(@NotNull Download download) {
            adapter.updateDownload(download, -1L, 0);
        }

        @Override public void onCompleted(@NotNull Download download) {
            // A download reaching onCompleted leaves this list. The completed list adds it on the same
            // event.
            adapter.removeDownload(download.getId());
        }

        @Override public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
            adapter.updateDownload(download, -1L, 0L);
        }
    };

    /**
     * The listener is removed while paused, and onResume adds it back through subscribeToService.
     */
    @Override public void onPause() {
        super.onPause();
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.removeListener(downloadListener);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // subscribeToService checks fetch itself, so no guard is needed here.
        subscribeToService();
    }
}
