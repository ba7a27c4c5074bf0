/*
 * Shows a two-tab pager of downloads and keeps the tab titles showing counts taken from the static
 * fetch instance that DownloadManagerService shares. Counts are refreshed on resume, when the
 * service broadcasts that it started, and on the listener callbacks. refreshCounts adds that
 * listener, and onPause and onDestroy remove it. A broadcast that the service was destroyed closes
 * the activity. onCreate starts the service if needed and creates pagerAdapter, which
 * countDownloads later writes into, so it must run before any refresh.
 */
package com.dorteza.animex.android.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;

import com.google.android.material.tabs.TabLayout;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.downloadmanager.ui.AllDownloadsFragment;
import com.dorteza.animex.android.downloadmanager.ui.CompletedDownloadsFragment;
import com.dorteza.animex.android.gp2.R;

import java.util.List;
import java.util.Objects;

public class DownloadManagerActivity extends BaseActivity {

    private ViewPager viewPager;
    private DownloadPagerAdapter pagerAdapter;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it also fires while the
     * activity is paused. A start broadcast in that state re-adds the fetch listener through
     * refreshCounts.
     */
    private BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An intent without an action makes requireNonNull throw a NullPointerException
                // with the message "NO_ACTION". The catch below only prints it. Actions other than
                // the two cases fall through and do nothing.
                switch (Objects.requireNonNull(intent.getAction(), "NO_ACTION")) {
                    case "com.dorteza.animex.android.gp2.service_started":
                        refreshCounts();
                        break;
                    case "com.dorteza.animex.android.gp2.service_destroyed":
                        finish();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Each overridden callback only recomputes the tab counts. Callbacks not overridden keep
     * AbstractFetchListener's behaviour.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {

        @Override
        public void onCompleted(Download download) {
            refreshCounts();
        }


        @Override
        public void onAdded(Download download) {
            refreshCounts();
        }

        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            refreshCounts();
        }

        @Override
        public void onDeleted(Download download) {
            refreshCounts();
        }

        @Override
        public void onCancelled(Download download) {
            refreshCounts();
        }

        @Override
        public void onRemoved(Download download) {
            refreshCounts();
        }

    };

    /**
     * Skipped while fetch is null or isClosed() is true, the same guard the service uses. The
     * getListenerSet() check keeps repeated resumes and service-start broadcasts from adding the
     * listener twice.
     */
    private void refreshCounts() {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.getDownloads(this::countDownloads);
            if (!DownloadManagerService.fetch.getListenerSet().contains(fetchListener)) {
                DownloadManagerService.fetch.addListener(fetchListener);
            }
        }
    }

    /**
     * Runs in the getDownloads callback. COMPLETED and FAILED count toward the completed tab, and
     * every other status counts as waiting. For example, one COMPLETED, one FAILED and one
     * DOWNLOADING give completing 2 and waiting 1. An empty list gives 0 and 0.
     */
    private void countDownloads(List<Download> downloads) {
        int completing = 0;
        int waiting = 0;

        for (Download download : downloads) {
            if (download.getStatus() == Status.COMPLETED || download.getStatus() == Status.FAILED) {
                completing += 1;
            } else {
                waiting += 1;
            }
        }

        updateTabTitles(completing, waiting);
    }

    /**
     * The replace applies only to the " (-)" literal, because the method call binds tighter than
     * +, so the resource text is never altered. For example, waiting = 4 gives the waiting-list
     * string followed by " (4)". Titles are passed in the order the fragments were added in
     * onCreate: waiting first, completed second.
     */
    private void updateTabTitles(int completing, int waiting) {
        pagerAdapter.setTitles(
                getString(R.string.waiting_list) + " (-)".replace("-", String.valueOf(waiting)),
                getString(R.string.completed) + " (-)".replace("-", String.valueOf(completing))
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        // The service start is asynchronous. Until it finishes, refreshCounts may find fetch null
        // or closed and skip, and the later service_started broadcast triggers the refresh
        // instead.
        if (!DownloadManagerService.isServiceRunning(this)) {
            DownloadManagerService.startDownloadService(this);
        }

        viewPager = findViewById(R.id.activity_download_manager_viewPager);
        TabLayout tablayout = findViewById(R.id.activity_download_manager_tablayout);
        pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());

        // Titles start with the "(-)" placeholder and show real numbers after the first
        // countDownloads.
        pagerAdapter.addFragment(
                AllDownloadsFragment.newInstance(),
                getString(R.string.waiting_list) + " (-)");
        pagerAdapter.addFragment(
                CompletedDownloadsFragment.newInstance(),
                getString(R.string.completed) + " (-)");

        viewPager.setAdapter(pagerAdapter);
        tablayout.setupWithViewPager(viewPager);

        // register for broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorteza.animex.android.gp2.service_started");
        filter.addAction("com.dorteza.animex.android.gp2.service_destroyed");
        // Registered after the pager is set up, so a start broadcast that reaches countDownloads
        // finds pagerAdapter ready.
        registerReceiver(serviceStateReceiver, filter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the listener is removed, so no late broadcast can
        // add it back.
        unregisterReceiver(serviceStateReceiver);
        // A service start broadcast while paused adds the listener again, and no onPause follows.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.removeListener(fetchListener);
        }
        // stop the service on idle
        DownloadManagerService.stopServiceIfIdle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here keeps the callbacks from updating titles in the background. onResume
        // attaches the listener again through refreshCounts.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.removeListener(fetchListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also recomputes counts that changed while paused, since the listener was detached then.
        refreshCounts();
    }
}
