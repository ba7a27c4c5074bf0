/*
 * Robolectric tests cover the servers dialog that a tap on an episode row opens, using
 * EpisodesScreenTest's helpers and a stub API server for each test. Helpers open the dialog, wait
 * for its progress bar to go, collect its bound server rows, and pick a quality and a play option
 * on a row; open, server and choose are public for reuse. Tests check server names and qualities,
 * and next and previous navigation. They also check what watch and download do: the view intent
 * and its package under MX_PLAYER, the system DownloadManager, the embedded WebView player with
 * optional ad blocking, and links resolved from an external host.
 */
package com.dorteza.animex.android.episodes.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import app.adblock.HostBlocklist;
import app.config.ApiConfig;

import com.dorteza.animex.android.episodes.list.servers.ServersDialog;
import com.dorteza.animex.android.episodes.list.webview.EmbedPlayer;
import com.dorteza.animex.android.gp2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class ServersDialogTest {
    private ApiServer server;
    /**
     * Set by servers or directly by a test, so assertions can read the intents this screen
     * started.
     */
    private EpisodesListActivity activity;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        // ApiConfig.adsEnabled is a static flag that one test clears; setting it back to true
        // keeps that change from reaching later tests.
        ApiConfig.adsEnabled = true;
        server.stop();
    }

    /** Opens the episodes of an anime and the servers dialog of its row at position, loaded. */
    private ServersDialog servers(String slug, int count, int position) {
        // The slug also serves as the title.
        activity = EpisodesScreenTest.open(slug, slug);
        RecyclerView list = EpisodesScreenTest.loadedList(activity, count);
        Views.row(list, position).performClick();
        // The row tap makes the new dialog the latest one Robolectric tracks, and loaded waits for
        // its data.
        return loaded((ServersDialog) ShadowDialog.getLatestDialog());
    }

    /** The servers dialog of the row at position (of count rows) of an open episodes screen, loaded. */
    public static ServersDialog open(EpisodesListActivity activity, int count, int position) {
        Views.row(EpisodesScreenTest.loadedList(activity, count), position).performClick();
        return loaded((ServersDialog) ShadowDialog.getLatestDialog());
    }

    private static ServersDialog loaded(ServersDialog dialog) {
        // rows reads getItemCount once, so the progress bar going GONE is the signal that the
        // server list has arrived.
        StubApi.await(() -> dialog.findViewById(R.id.dialog_servers_progressBar).getVisibility() == View.GONE);
        return dialog;
    }

    private static List<View> rows(ServersDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.dialog_servers_recyclerView);
        int count = list.getAdapter().getItemCount();
        // Waits until the last position has a holder and no layout is pending, so every position
        // from 0 to count - 1 can be read below. With an empty list, count - 1 is -1, which never
        // has a holder, so the wait cannot succeed.
        StubApi.await(() -> list.findViewHolderForAdapterPosition(count - 1) != null && !list.isLayoutRequested());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static List<String> names(ServersDialog dialog) {
        List<String> names = new ArrayList<>();
        for (View row : rows(dialog))
            names.add(text(row, R.id.row_item_server_textServer));
        // Natural ordering makes the assertions independent of the dialog's display order; for
        // example, "[Direct] AR" sorts before "[Embed] Cedar Fansub".
        names.sort(null);
        return names;
    }

    public static View server(ServersDialog dialog, String name) {
        for (View row : rows(dialog))
            if (text(row, R.id.row_item_server_textServer).equals(name))
                return row;
        // A missing server fails with its name in the message instead of a null dereference later.
        throw new AssertionError("no server " + name);
    }

    private static List<String> qualities(View row) {
        ViewGroup qualities = row.findViewById(R.id.row_item_server_qualitiesLayout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < qualities.getChildCount(); i++)
            out.add(((TextView) qualities.getChildAt(i)).getText().toString());
        return out;
    }

    /** Picks a quality of a server row, then one of its play options (watch, download, ...). */
    public static void choose(View row, String quality, int option) {
        ViewGroup qualities = row.findViewById(R.id.row_item_server_qualitiesLayout);
        // The row is clicked first, then the quality found by its label, then the option button.
        // If the label is absent, indexOf gives -1, getChildAt returns null and the click throws.
        row.performClick();
        qualities.getChildAt(qualities(row).indexOf(quality)).performClick();
        row.findViewById(option).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void serversDialogListsTheSourcesAndQualitiesOfAnEpisodeAndGoesToTheNext() {
        ServersDialog dialog = servers("northwind-riders", 2, 0);

        // Episode 12 of northwind-riders has four sources, and episode 11, reached through next,
        // has two.
        assertEquals(List.of("[Direct] AR", "[Embed] Cedar Fansub", "[Host] Cedar Fansub", "[Mirror] EN"), names(dialog));
        View mirror = server(dialog, "[Mirror] EN");
        assertEquals(List.of("1080p", "480p"), qualities(mirror));
        // The row's top quality, 1080p, is shown as FHD.
        assertEquals("FHD", text(mirror, R.id.row_item_server_highestQuality));

        dialog.findViewById(R.id.dialog_servers_btnNext).performClick();
        ServersDialog next = loaded((ServersDialog) ShadowDialog.getLatestDialog());
        // Next closes the current dialog and opens a fresh one for the following episode.
        assertFalse(dialog.isShowing());
        assertTrue(((TextView) next.findViewById(R.id.dialog_servers_episodeNumber)).getText().toString().contains("11"));
        assertEquals(List.of("[Direct] AR", "[Host] Cedar Fansub"), names(next));
    }

    @Test
    public void aQualityWithoutItsPMarkStillRanksByItsNumber() {
        // Before the screen opens, one stored direct link of northwind-riders gets the quality
        // "1080" without its p. The mirror row must still show FHD, so ranking goes by the number
        // rather than the exact label.
        server.store().change(root -> root.getAsJsonArray("anime").forEach(anime -> {
            if (anime.getAsJsonObject().get("slug").getAsString().equals("northwind-riders"))
                anime.getAsJsonObject().getAsJsonArray("episodes").get(1).getAsJsonObject().getAsJsonArray("video_files").get(1)
                        .getAsJsonObject().getAsJsonArray("dlinks").get(1).getAsJsonObject().addProperty("quality", "1080");
        }));
        ServersDialog dialog = servers("northwind-riders", 2, 0);
        assertEquals("FHD", text(server(dialog, "[Mirror] EN"), R.id.row_item_server_highestQuality));
    }

    @Test
    public void nextAndPreviousAfterASearchFollowTheFullList() {
        activity = EpisodesScreenTest.open("ember-academy", "Ember Academy");
        RecyclerView list = EpisodesScreenTest.loadedList(activity, 3);
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.action_search_episodes_list).getActionView()).setQuery("1", false);
        Views.row(list, 0).performClick();
        ServersDialog dialog = loaded((ServersDialog) ShadowDialog.getLatestDialog());

        // The search "1" leaves only episode 1, yet navigation follows the full list. Next is
        // hidden because nothing follows episode 1, and back opens episode 2 even though the
        // search hid it.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dialog_servers_btnNext).getVisibility());
        dialog.findViewById(R.id.dialog_servers_btnBack).performClick();
        ServersDialog previous = (ServersDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) previous.findViewById(R.id.dialog_servers_episodeNumber)).getText().toString().contains("2"));
    }

    @Test
    public void watchHandsTheLinkToAVideoPlayerOrMxPlayerWhenSet() {
        ServersDialog dialog = servers("northwind-riders", 2, 0);
        choose(server(dialog, "[Direct] AR"), "720p", R.id.row_item_server_btnWatch);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(server.baseUrl() + "/media/northwind-riders-12.mp4", play.getDataString());
        assertEquals("video/*", play.getType());
        assertTrue(play.getStringExtra(Intent.EXTRA_TITLE).contains("northwind-riders"));
        assertNull(play.getPackage());

        // After MX_PLAYER is set, row 0 is tapped again for a fresh dialog. The watch intent now
        // names a fixed package and carries the 480p link.
        activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("MX_PLAYER", true).commit();
        Views.row(activity.findViewById(R.id.fragment_episodes_list_episodesRecyclerView), 0).performClick();
        choose(server(loaded((ServersDialog) ShadowDialog.getLatestDialog()), "[Mirror] EN"), "480p", R.id.row_item_server_btnWatch);
        play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
        assertEquals(server.baseUrl() + "/media/northwind-riders-12-480p.mp4", play.getDataString());
    }

    @Test
    public void downloadGoesToTheSystemDownloadManagerWhenInAppDownloadsAreOff() {
        // With adsEnabled cleared, the download goes to the system DownloadManager, and its shadow
        // records exactly one request with the 1080p link.
        ApiConfig.adsEnabled = false;
        ServersDialog dialog = servers("northwind-riders", 2, 0);
        choose(server(dialog, "[Mirror] EN"), "1080p", R.id.row_item_server_btnDownload);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(server.baseUrl() + "/media/northwind-riders-12-1080p.mp4", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    }

    @Test
    public void embeddedPlayerShowsTheHostingPageWithScriptsAndBlocksAdHostsWhenAsked() {
        ServersDialog dialog = servers("northwind-riders", 2, 0);
        View embed = server(dialog, "[Embed] Cedar Fansub");
        // Embed rows hide the download button and have one quality whose label is empty, hence the
        // "" passed to choose.
        assertEquals(View.GONE, embed.findViewById(R.id.row_item_server_btnDownload).getVisibility());
        choose(embed, "", R.id.row_item_server_btnWatch);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmbedPlayer.class.getName(), play.getComponent().getClassName());
        // The default true means this assertion passes only if the extra is really set to false.
        assertFalse(play.getBooleanExtra(EmbedPlayer.EXTRA_KEY_BLOCK_ADS, true));
        EmbedPlayer player = Robolectric.buildActivity(EmbedPlayer.class, play).setup().get();
        assertNull("no action bar over the page", player.getSupportActionBar());
        WebView web = player.findViewById(R.id.activity_webview_webview);
        assertEquals(server.baseUrl() + "/host/northwind-riders-12-embed", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A null from shouldInterceptRequest lets the WebView load the request itself; with
        // blocking off, even an ad host request passes.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://ads.example.com/ad.js"));

        // The same intent with blocking on builds a second player.
        play.putExtra(EmbedPlayer.EXTRA_KEY_BLOCK_ADS, true);
        player = Robolectric.buildActivity(EmbedPlayer.class, play).setup().get();
        WebView blocking = player.findViewById(R.id.activity_webview_webview);
        // The blocklist fills asynchronously, so this polls until the ad host counts as blocked
        // before interception is checked.
        StubApi.await(() -> HostBlocklist.isBlockedUrl("http://ads.example.com/"));
        // A blocked host gets a non-null replacement response, while the embed page on the stub
        // server is still not intercepted.
        assertNotNull(shadowOf(blocking).getWebViewClient().shouldInterceptRequest(blocking, "http://ads.example.com/ad.js"));
        assertNull(shadowOf(blocking).getWebViewClient().shouldInterceptRequest(blocking, server.baseUrl() + "/host/northwind-riders-12-embed"));
    }

    @Test
    public void externalServersAreResolvedThroughTheLinkExtractor() {
        ServersDialog dialog = servers("northwind-riders", 2, 0);
        View host = server(dialog, "[Host] Cedar Fansub");
        // The host row offers only 720p. Watching it starts an intent with the stub media link
        // plus a token query, taken through the link extractor and not from the host row's own
        // data.
        assertEquals(List.of("720p"), qualities(host));
        choose(host, "720p", R.id.row_item_server_btnWatch);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/media/northwind-riders-12.mp4?token=1", play.getDataString());
    }
}
