/*
 * Runs downloads end to end against the stub server: the app asks for DownloadManagerService, the
 * test starts it by hand, and files appear in the app's folder under external storage. Downloads
 * are started from the servers dialog, from the multiple-episodes options screen, or by calling
 * the service directly, and the tests check notifications, files, Fetch's download list and the
 * stub's count of hosting-page reads. Some tests cover expired links, which are read again from
 * their hosting page, and the service ending at a given step. stepUntil stops the main looper at
 * an exact point for those cases. service holds the running service so tearDown can destroy it.
 */
package com.dorteza.animex.android.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import apistub.Fixtures;

import com.dorteza.animex.android.episodes.list.DownloadGroupOfEpisodesActivity;
import com.dorteza.animex.android.episodes.list.EpisodesListActivity;
import com.dorteza.animex.android.episodes.list.EpisodesScreenTest;
import com.dorteza.animex.android.episodes.list.ServersDialogTest;
import com.dorteza.animex.android.episodes.list.servers.ServersDialog;
import com.dorteza.animex.android.gp2.R;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Status;
import com.dorteza.animex.android.downloadmanager.ui.AllDownloadsFragment;
import com.dorteza.animex.android.downloadmanager.ui.CompletedDownloadsFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Fresh for each test; its store counts hosting-page reads as generation.
     */
    private ApiServer server;
    /**
     * The Robolectric application, whose shadow records the services started and stopped.
     */
    private Application app;
    /**
     * Null until startAskedService runs. Tests that destroy the service themselves set it back to
     * null, so tearDown does not destroy it a second time.
     */
    private ServiceController<DownloadManagerService> service;

    @Before
    public void setUp() {
        server = StubApi.start();
        app = RuntimeEnvironment.getApplication();
        // Without this permission, files could not be written under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Some tests never start the service or have already ended it.
        if (service != null)
            service.destroy();
        server.stop();
    }

    /** Runs the download service the app asked to start, as the system would. */
    private void startAskedService() {
        // Robolectric records startService calls without running them. The test takes the next
        // recorded intent and checks that it is for DownloadManagerService.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(DownloadManagerService.class.getName(), asked.getComponent().getClassName());
        // Creates the service and gives it one start command with flags 0 and startId 1.
        service = Robolectric.buildService(DownloadManagerService.class, asked).create().startCommand(0, 1);
        // Registering the service as running makes ActivityManager list it to code that asks which
        // services run.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = asked.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    }

    /** Downloads a quality of a server of episode 12, the first row of the two of northwind-riders. */
    private static void download(EpisodesListActivity activity, String server, String quality) {
        // Opens the servers dialog on the episode's row, as the doc comment above describes, then
        // presses the download button for the given quality of the named server.
        ServersDialog dialog = ServersDialogTest.open(activity, 2, 0);
        ServersDialogTest.choose(ServersDialogTest.server(dialog, server), quality, R.id.row_item_server_btnDownload);
    }

    private List<String> notificationTexts() {
        // String.valueOf turns a missing text into "null", so a notification without text never
        // throws here.
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    /** The notification showing this text, once there is one. */
    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits first, then returns the matching notification. The throw runs only if the
        // notification is gone by the time of the search.
        StubApi.await(() -> notificationTexts().contains(text));
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return n;
        throw new AssertionError(text);
    }

    private static File downloads() {
        // All downloads are written to this folder under external storage; group downloads can add
        // a subfolder in it.
        return new File(Environment.getExternalStorageDirectory(), "AnimeX");
    }

    @Test
    public void downloadOneEpisodeFromTheServersDialog() {
        EpisodesListActivity activity = EpisodesScreenTest.open("northwind-riders", "Northwind Riders");
        download(activity, "[Mirror] EN", "1080p");
        startAskedService();

        // The expected name is built from the same string resource the app uses, with title,
        // number, suffix and an empty last argument, and then "[app name].mp4" is appended.
        String name = activity.getString(R.string.episode_download_name, "Northwind Riders", "12", " الأخيرة", "");
        File done = new File(downloads(), name + "[" + activity.getString(R.string.app_name) + "].mp4");
        // A progress text such as "40% | ..." shows that progress was posted before the end.
        StubApi.await(() -> notificationTexts().stream().anyMatch(t -> t.matches("\\d+% \\| .*")));
        StubApi.await(done::exists);
        // The stub's media file is 192 KiB, 196608 bytes, so the whole file was written.
        assertEquals(192 * 1024, done.length());
        Notification completed = notification(activity.getString(R.string.download_completed));
        // The completed notification opens the downloaded file with ACTION_VIEW.
        Intent open = shadowOf(completed.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(done.getPath(), open.getDataString());
    }

    @Test
    public void aDownloadAskedBeforeTheServiceRunsIsQueued() {
        // The download is asked for before any service exists. Its completion after
        // startAskedService shows it was queued and not lost.
        DownloadManagerService.download(app, "Northwind Riders 12.mp4", server.baseUrl() + "/host/northwind-riders-12",
                server.baseUrl() + "/media/northwind-riders-12-1080p.mp4", null);
        startAskedService();
        notification(app.getString(R.string.download_completed));
    }

    /** The options screen of "download multiple episodes", opened from the episodes screen's menu. */
    private DownloadGroupOfEpisodesActivity groupOptions(String slug, String title, int count) {
        EpisodesListActivity episodes = EpisodesScreenTest.open(slug, title);
        // Waits until the episodes list holds count rows, so the menu works on loaded episodes.
        EpisodesScreenTest.loadedList(episodes, count);
        shadowOf(episodes).clickMenuItem(R.id.menu_episodes_list_downloadMultipleEpisodes);
        Intent next = shadowOf(episodes).getNextStartedActivity();
        // Robolectric does not launch the started activity, so it is built from the intent the
        // menu sent.
        DownloadGroupOfEpisodesActivity options = Robolectric.buildActivity(DownloadGroupOfEpisodesActivity.class, next).setup().get();
        Spinner qualities = options.findViewById(R.id.activity_download_group_of_episodes_options_qualitiesSpinner);
        qualities.setSelection(3); // 720p
        // Spinner reports a selection through the main looper, so idling makes the 720p choice
        // take effect before the options are used.
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    private static void customRange(DownloadGroupOfEpisodesActivity options, String start, String end) {
        // The custom range must be chosen, or the start and end fields are not used.
        options.findViewById(R.id.activity_download_group_of_episodes_options_customSelect_radioButton).performClick();
        ((EditText) options.findViewById(R.id.activity_download_group_of_episodes_options_startEpisode)).setText(start);
        ((EditText) options.findViewById(R.id.activity_download_group_of_episodes_options_endEpisode)).setText(end);
    }

    private static void pressDownload(View view) {
        // Clicks every Button in the tree that is not a CompoundButton, so checkboxes and radio
        // buttons keep their state.
        if (view instanceof Button && !(view instanceof CompoundButton))
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                pressDownload(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void downloadARangeOfEpisodesIntoANewFolder() {
        DownloadGroupOfEpisodesActivity options = groupOptions("ember-academy", "Ember Academy", 3);
        customRange(options, "1", "3");
        options.<CheckBox>findViewById(R.id.activity_download_group_of_episodes_options_createNewFolder_checkBox).setChecked(true);
        options.<CheckBox>findViewById(R.id.activity_download_group_of_episodes_options_wifiOnly_checkBox).setChecked(true);
        // A valid range makes the options screen finish and ask for the service.
        pressDownload(options.getWindow().getDecorView());
        assertTrue(options.isFinishing());
        startAskedService();

        File folder = new File(downloads(), "Ember Academy");
        String app = options.getString(R.string.app_name);
        // With the new-folder box set, each episode goes into a folder named after the title, as
        // "<title> n[app name].mp4".
        for (int n = 1; n <= 3; n++) {
            File done = new File(folder, "Ember Academy " + n + "[" + app + "].mp4");
            StubApi.await(done::exists);
            // A generation of 1 means each episode's hosting page was read once, by the extractor.
            assertEquals("its hosting page was read by the extractor", 1,
                    server.store().copy("host_pages", "page", "/host/ember-academy-" + n).get("generation").getAsInt());
        }
        List<Download> queued = fetchDownloads();
        // All three are queued in Fetch, and each keeps the Wi-Fi-only choice.
        assertEquals(3, queued.size());
        for (Download d : queued)
            assertEquals(NetworkType.WIFI_ONLY, d.getNetworkType());
    }

    /** Northwind Riders' two episodes are numbered 11 and 12. */
    @Test
    public void aBadRangeIsRefusedAndTheLastEpisodeAloneIsNot() {
        DownloadGroupOfEpisodesActivity options = groupOptions("northwind-riders", "Northwind Riders", 2);
        // A start above the end is refused: the error is set on the start field, the screen stays
        // open and no service is asked for.
        customRange(options, "12", "11");
        pressDownload(options.getWindow().getDecorView());

        assertEquals(options.getString(R.string.download_group_of_episodes_invalid_startAndEnd_numbers),
                String.valueOf(options.<EditText>findViewById(R.id.activity_download_group_of_episodes_options_startEpisode).getError()));
        assertFalse(options.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // A range of one episode is accepted. Episode 12 is the last one, so its file name has the
        // suffix shown.
        customRange(options, "12", "12");
        pressDownload(options.getWindow().getDecorView());
        assertTrue(options.isFinishing());
        startAskedService();
        StubApi.await(new File(downloads(), "Northwind Riders 12 Final[" + options.getString(R.string.app_name) + "].mp4")::exists);
    }

    @Test
    public void aGroupCancelledByTheServicesEndShowsNothingMore() throws Exception {
        // Emptying the first episode's video_files and wlinks leaves it no link, so the group's
        // first item fails and the next is read.
        server.store().change(root -> root.getAsJsonArray("anime").forEach(anime -> {
            if (anime.getAsJsonObject().get("slug").getAsString().equals("ember-academy")) {
                JsonObject first = anime.getAsJsonObject().getAsJsonArray("episodes").get(0).getAsJsonObject();
                first.add("video_files", new JsonArray());
                first.add("wlinks", new JsonArray());
            }
        }));
        DownloadGroupOfEpisodesActivity options = groupOptions("ember-academy", "Ember Academy", 3);
        // The default choices are kept and all three episodes are downloaded.
        pressDownload(options.getWindow().getDecorView());
        startAskedService();
        // stepUntil stops right when the progress text shows, so the service ends in the middle of
        // the group.
        stepUntil(() -> notificationTexts().contains("يتم معالجة الطلب 66%")); // the first episode failed, the second is read
        service.destroy();
        service = null;
        long ended = System.currentTimeMillis();
        // Waits 2.5 s of wall time so anything still pending has a chance to post.
        StubApi.await(() -> System.currentTimeMillis() > ended + 2500);
        // No text may start with the failure prefix, so the group's end posted no failure; the
        // message lists all texts when this check fails.
        assertFalse(notificationTexts().toString(), notificationTexts().stream().anyMatch(t -> t.startsWith("فشل")));
    }

    /**
     * The text the service shows while it reads a hosting page again to renew a link.
     */
    private static final String UPDATING = "يتم تحديث البيانات..";

    /** Another visit to a hosting page: the links read from it before are stale from now on. */
    private void visit(String page) throws Exception {
        // A full GET whose body is read completely, so the stub counts it as one more read of the
        // page.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + page).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().readAllBytes();
        connection.disconnect();
    }

    private List<Download> fetchDownloads() {
        List<Download> all = new ArrayList<>();
        // The answer comes through a callback and a lambda cannot assign a local, so a one-element
        // array serves as the flag. The list is filled before the flag is set.
        boolean[] answered = {false};
        DownloadManagerService.fetch.getDownloads(list -> {
            all.addAll(list);
            answered[0] = true;
        });
        StubApi.await(() -> answered[0]);
        return all;
    }

    @Test
    public void anExpiredLinkIsExtractedAgainFromItsPageAndTheDownloadGoesOn() throws Exception {
        EpisodesListActivity activity = EpisodesScreenTest.open("northwind-riders", "Northwind Riders");
        ServersDialog dialog = ServersDialogTest.open(activity, 2, 0);
        // The dialog's read makes generation 1, and this visit makes 2, so the link the dialog
        // holds is stale by the time it is downloaded.
        visit("/host/northwind-riders-12");
        ServersDialogTest.choose(ServersDialogTest.server(dialog, "[Host] Cedar Fansub"), "720p", R.id.row_item_server_btnDownload);
        startAskedService();

        String name = activity.getString(R.string.episode_download_name, "Northwind Riders", "12", " الأخيرة", "");
        File done = new File(downloads(), name + "[" + activity.getString(R.string.app_name) + "].mp4");
        StubApi.await(done::exists);
        assertEquals(192 * 1024, done.length());
        // The renewal changes the existing download, so Fetch still lists only one.
        assertEquals(1, fetchDownloads().size());
        // The renewal read the page a third time, and the download still completed at full size.
        assertEquals("read by the dialog, the visit and the renewal", 3,
                server.store().copy("host_pages", "page", "/host/northwind-riders-12").get("generation").getAsInt());
    }

    @Test
    public void aLinkThatCannotBeRenewedShowsItsFailureCode() throws Exception {
        EpisodesListActivity activity = EpisodesScreenTest.open("northwind-riders", "Northwind Riders");
        ServersDialog dialog = ServersDialogTest.open(activity, 2, 0);
        // With the page removed, the link cannot be renewed and the failure notification carries
        // code 602.
        Fixtures.removeHostPage(server, "/host/northwind-riders-12");
        ServersDialogTest.choose(ServersDialogTest.server(dialog, "[Host] Cedar Fansub"), "720p", R.id.row_item_server_btnDownload);
        startAskedService();
        notification(activity.getString(R.string.download_failed_with_error_code, 602));

        EpisodesListActivity other = EpisodesScreenTest.open("crimson-harbor", "Crimson Harbor");
        // The service is still running from the first download, so no second startAskedService is
        // needed.
        dialog = ServersDialogTest.open(other, 2, 0);
        visit("/host/crimson-harbor-12");
        ServersDialogTest.choose(ServersDialogTest.server(dialog, "[Host] Nile Subs"), "Normal", R.id.row_item_server_btnDownload);
        // Stops the looper exactly when renewal starts, so the service ends during the renewal and
        // the failure code is 604.
        stepUntil(() -> notificationTexts().contains(UPDATING));
        service.destroy(); // the service ends while the page is read again
        service = null;
        notification(activity.getString(R.string.download_failed_with_error_code, 604));
    }

    /** Runs the main looper one task at a time until done holds, so nothing after that point runs. */
    private static void stepUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            // When the looper has nothing queued, a 5 ms sleep lets background work post more.
            // Otherwise only one task runs, so the state freezes right after done turns true.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The rows of one tab of the download manager. */
    private static RecyclerView tab(DownloadManagerActivity manager, Class<? extends Fragment> kind) {
        // Finds the tab's fragment by class; requireView throws if that fragment has no view.
        for (Fragment fragment : manager.getSupportFragmentManager().getFragments())
            if (kind.isInstance(fragment))
                return fragment.requireView().findViewById(R.id.recycler_view_recycler_view);
        throw new AssertionError(kind.getName());
    }

    private static View onlyRow(RecyclerView list) {
        // Waits for a single item, a bound holder and no pending layout, so the row's views hold
        // current data.
        StubApi.await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null && !list.isLayoutRequested());
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static void awaitStatus(RecyclerView list, String status) {
        StubApi.await(() -> ((TextView) onlyRow(list).findViewById(R.id.row_item_download_status_TextView)).getText().toString().equals(status));
    }

    @Test
    public void theDownloadManagerPausesResumesAndDeletesDownloads() {
        // Opening the manager asks for the service, which is then started by hand before the
        // download is picked.
        ActivityController<DownloadManagerActivity> screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        DownloadManagerActivity manager = screen.get();
        startAskedService();
        download(EpisodesScreenTest.open("northwind-riders", "Northwind Riders"), "[Mirror] EN", "1080p");
        RecyclerView waiting = tab(manager, AllDownloadsFragment.class);
        String downloading = manager.getString(R.string.downloading), paused = manager.getString(R.string.paused);

        awaitStatus(waiting, downloading);
        // The row's action button pauses a running download and resumes a paused one.
        onlyRow(waiting).findViewById(R.id.row_item_download_actionButton).performClick();
        awaitStatus(waiting, paused);
        onlyRow(waiting).findViewById(R.id.row_item_download_actionButton).performClick();
        awaitStatus(waiting, downloading);
        shadowOf(manager).clickMenuItem(3); // stop all
        awaitStatus(waiting, paused);
        shadowOf(manager).clickMenuItem(2); // start all
        // After start all, the status may be queued or downloading, so the check only asks that it
        // is not PAUSED.
        StubApi.await(() -> fetchDownloads().get(0).getStatus() != Status.PAUSED);

        screen.pause(); // the screen is left while the download ends
        StubApi.await(() -> fetchDownloads().get(0).getStatus() == Status.COMPLETED);
        screen.resume();
        // The download ended while the screen was paused. After resume it has left the waiting
        // tab, and it should be the completed tab's only row.
        StubApi.await(() -> waiting.getAdapter().getItemCount() == 0);
        RecyclerView completed = tab(manager, CompletedDownloadsFragment.class);
        onlyRow(completed).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubApi.await(() -> completed.getAdapter().getItemCount() == 0 && fetchDownloads().isEmpty());
    }

    @Test
    public void exitStopsTheServiceAndClosingTheManagerStopsItWhenIdle() throws Exception {
        ActivityController<DownloadManagerActivity> screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        startAskedService();
        // The foreground notification's first action is the exit action.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.exit), running.actions[0].title.toString());

        // Sending its PendingIntent and running the looper stops the service.
        running.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With no download left, closing the manager asks for the service to stop again.
        screen.pause().stop().destroy();
        StubApi.await(() -> shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void theServiceStaysWhileADownloadRunsAndItsEndClosesTheManager() {
        ActivityController<DownloadManagerActivity> screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        startAskedService();
        download(EpisodesScreenTest.open("northwind-riders", "Northwind Riders"), "[Mirror] EN", "1080p");
        // Waits until Fetch reports the download as running before the manager closes.
        StubApi.await(() -> !fetchDownloads().isEmpty() && fetchDownloads().get(0).getStatus() == Status.DOWNLOADING);
        screen.pause().stop().destroy();
        long asked = System.currentTimeMillis();
        // After 300 ms the download still runs and no stop was asked for, because a running
        // download keeps the service alive.
        StubApi.await(() -> System.currentTimeMillis() > asked + 300);
        assertEquals(Status.DOWNLOADING, fetchDownloads().get(0).getStatus());
        assertNull(shadowOf(app).getNextStoppedService());

        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // The service's end finishes the manager that is open and closes Fetch.
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isFinishing());
        assertTrue(DownloadManagerService.fetch.isClosed());
    }
}
