/*
 * Lists downloads in the COMPLETED or FAILED state from the shared DownloadManagerService.fetch
 * instance and sends row actions back to it. On each onResume and each service start broadcast,
 * subscribeToService asks fetch for all downloads, and showFinished filters and sorts them into
 * the adapter; it also attaches downloadListener so later events add or drop rows. onPause
 * detaches the listener, and onDestroy unregisters the broadcast receiver and detaches the
 * listener again. onCreateView builds the adapter before either path can run, and every path
 * relies on that order.
 */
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
import com.dorteza.animex.android.downloadmanager.DownloadUtils;
import com.dorteza.animex.android.downloadmanager.listeners.DownloadStatusListener;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Shows downloads in the COMPLETED or FAILED state and passes row actions from the adapter on to
 * DownloadManagerService.fetch, but only while fetch is non-null and isClosed() is false.
 */
public class CompletedDownloadsFragment extends Fragment implements DownloadStatusListener {

    private RecyclerView recyclerView;
    /**
     * Built once in onCreateView and shared by showFinished, the row callbacks and
     * downloadListener.
     */
    private DownloadAdapter adapter;

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast with no action makes requireNonNull throw a NullPointerException
                // with the message NO_ACTION. The catch below prints it, so the receiver returns
                // without acting.
                switch (Objects.requireNonNull(intent.getAction(), "NO_ACTION")) {
                case "com.dorteza.animex.android.gp2.service_started":
                    subscribeToService();
                    break;
                // Once the service is gone, fetch can no longer serve this list, so the hosting
                // activity is closed.
                case "com.dorteza.animex.android.gp2.service_destroyed":
                    if (getActivity() != null) {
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
     * downloadListener from being added a second time.
     */
    private void subscribeToService() {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            // getDownloads hands back its result through the callback, so showFinished runs after
            // this method has returned, not inside it.
            DownloadManagerService.fetch.getDownloads(downloads -> CompletedDownloadsFragment.this.showFinished(downloads));

            if (!DownloadManagerService.fetch.getListenerSet().contains(downloadListener)) {
                DownloadManagerService.fetch.addListener(downloadListener);
            }
        }
    }

    public static CompletedDownloadsFragment newInstance() {
        return new CompletedDownloadsFragment();
    }

    /**
     * Works on a copy, so sorting leaves the caller's list untouched. Entries with getCreated() of 30, 10
     * and 20 reach the adapter as 10, 20, 30. Only COMPLETED and FAILED entries are added.
     */
    private void showFinished(List<Download> downloads) {
        ArrayList<Download> sortedDownloads = new ArrayList<>(downloads);
        //Sort the downloads in ascending order of getCreated()
        Collections.sort(sortedDownloads, (first, second) -> Long.compare(first.getCreated(), second.getCreated()));

        for (Download download : sortedDownloads) {
            // Every other state is skipped. For example, three downloads in COMPLETED, PAUSED and
            // FAILED yield two rows.
            if ((download.getStatus() == Status.COMPLETED) || (download.getStatus() == Status.FAILED)) {
                adapter.addDownload(download);
            }
        }
    }

    @Override public void onDeleteDownload(int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.delete(downloadId);
        }
    }

    /**
     * This listener has no handlers for resume or pause events, so this call does not change the
     * row's state here.
     */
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
            DownloadManagerService.fetch.retry(downloadId);
            // After retry() the row is dropped here at once rather than waiting for a listener event.
            adapter.removeDownload(downloadId);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group 0, item id 34, order 0. onOptionsItemSelected matches on the same id 34, so the
        // two numbers must change together.
        menu.add(0, 34, 0, getString(R.string.delete_all));
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = fragmentView.findViewById(R.id.recycler_view_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A null item animator turns off RecyclerView's add, remove and change animations, so rows
        // appear and vanish at once.
        recyclerView.setItemAnimator(null);
        adapter = new DownloadAdapter(this);
        recyclerView.setAdapter(adapter);

        // The receiver is registered only after the adapter exists, because a start broadcast
        // leads to showFinished, which uses the adapter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorteza.animex.android.gp2.service_started");
        intentFilter.addAction("com.dorteza.animex.android.gp2.service_destroyed");
        requireActivity().registerReceiver(serviceReceiver, intentFilter);

        // The swipe gesture is switched off, since the list is refreshed only by
        // subscribeToService and listener events.
        fragmentView.findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);

        return fragmentView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the activity in onCreateView, so it is unregistered from
        // that same activity here.
        requireActivity().unregisterReceiver(serviceReceiver);
        // A service start broadcast while paused adds the listener again, and no onPause follows.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.removeListener(downloadListener);
        }
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any other id goes straight to the superclass call.
        if (item.getItemId() == 34) {
            if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                // Applies deleteAllWithStatus() to both states this list shows.
                DownloadManagerService.fetch.deleteAllWithStatus(Status.COMPLETED);
                DownloadManagerService.fetch.deleteAllWithStatus(Status.FAILED);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows change only through these events: onError and onCompleted add a row, while onDeleted
     * and onRemoved remove it.
     */
    private final FetchListener downloadListener = new AbstractFetchListener() {

        @Override public void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable) {
            adapter.addDownload(download);
        }

        @Override public void onDeleted(@NotNull Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override public void onRemoved(@NotNull Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override public void onCompleted(@NotNull Download download) {
            adapter.addDownload(download);
            // The listener can fire while the fragment has no activity. In that case the row is
            // still added, but no toast is shown, since getFileName and getString both need the
            // activity.
            if (getActivity() != null) {
                // The name from DownloadUtils fills the placeholder in the
                // file_downloaded_successfully string.
                String fileName = DownloadUtils.getFileName(getActivity(), download);
                ToastUtils.warning(getActivity(), getString(R.string.file_downloaded_successfully, fileName)).show();
            }
        }
    };

    @Override public void onPause() {
        super.onPause();
        // Detaching here stops adapter updates while the screen is not in front. onResume reads
        // the full list from fetch again.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.removeListener(downloadListener);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // This repeats the check inside subscribeToService. If fetch is missing or closed, the
        // list stays as it was when paused.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            subscribeToService();
        }
    }
}
