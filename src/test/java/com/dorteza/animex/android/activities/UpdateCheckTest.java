/*
 * Runs the update check on SplashScreen against the stub API, with a version-52 record added to
 * the versions store. The change-log dialog must appear with readable buttons and a readable title
 * in both themes. Later goes on to the main screen and Exit closes the app. Update asks for
 * storage, leads to the unknown-sources setting, downloads the package from apk_url and opens the
 * installer on it. Stopping the server before the check or before the download must show the retry
 * button.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import apistub.ApiServer;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private ApiServer server;

    /** The server names a newer version than the installed 51. */
    @Before
    public void setUp() {
        server = StubApi.start();
        // Robolectric keeps this from one test to the next
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // version_code 52 is what makes the record newer; apk_url is a path on the stub server,
        // and the package it serves is checked after download.
        JsonObject newer = new JsonObject();
        newer.addProperty("version_name", "1.2.0 GPV");
        newer.addProperty("version_code", 52);
        newer.addProperty("changelog", "حلقات أسرع");
        newer.addProperty("apk_url", "/apk/animex-52.apk");
        server.store().add("versions", newer);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app: the change log of version 52 waits for a choice. */
    private static SplashScreen startWithNewerVersion() {
        // Waits for the change-log dialog, then checks that its custom title names 1.2.0 GPV and
        // that the positive button's text is not white on the white dialog.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        StubApi.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TextView title = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        assertTrue(title.getText().toString().contains("1.2.0 GPV"));
        assertNotEquals("a button's text shows on the white dialog", Color.WHITE, ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).getCurrentTextColor());
        return splash;
    }

    private static void click(int button) {
        // Idling the main looper after the click runs what the click posted before the next step
        // reads state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionDownloadsThePackageFromTheServerAndOpensTheInstaller() throws Exception {
        SplashScreen splash = startWithNewerVersion();

        click(Dialog.BUTTON_POSITIVE);
        // The first positive click asks for storage write access with request code 66.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(66, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission answer itself, so the test grants the
        // permission and calls onRequestPermissionsResult directly.
        splash.onRequestPermissionsResult(66, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Installing from outside the store is not allowed yet: the dialog leads to its setting.
        click(Dialog.BUTTON_POSITIVE);
        // With outside installs still off, the second positive click starts the unknown-sources
        // setting for a result. The test then allows installs and returns RESULT_OK as the setting
        // would.
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(splash.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);

        Intent[] install = new Intent[1];
        // The poll drops started intents until an ACTION_VIEW one appears.
        StubApi.await(() -> (install[0] = shadowOf(splash).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer reads update.apk through a content URI under the app's provider authority.
        assertEquals(splash.getPackageName() + ".provider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("/update.apk"));
        File saved = new File(splash.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // The saved file must be a zip whose first entry, version.json, holds version_code 52,
        // which shows the bytes came from the stub's package.
        try (ZipInputStream apk = new ZipInputStream(new FileInputStream(saved))) {
            assertEquals("version.json", apk.getNextEntry().getName());
            assertTrue(new String(apk.readAllBytes(), "UTF-8").contains("\"version_code\":52"));
        }
    }

    @Test
    public void changeLogLaterGoesOnToTheMainScreenAndExitLeaves() {
        SplashScreen splash = startWithNewerVersion();
        // Later, the neutral button, goes on to MainActivity.
        click(Dialog.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // With theme mode 1 set, the next dialog's title must reach a contrast ratio of at least
        // 4.5 against the window background.
        ThemeUtils.setThemeMode(splash, 1);
        SplashScreen again = startWithNewerVersion();
        AlertDialog dark = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the title reads on the dark dialog", ColorUtils.calculateContrast(((TextView) shadowOf(dark).getCustomTitleView()).getCurrentTextColor(), ((ColorDrawable) dark.getWindow().getDecorView().getBackground()).getColor()) >= 4.5);
        click(Dialog.BUTTON_NEGATIVE);
        // Exit, the negative button, finishes the splash and starts nothing.
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndRetry() {
        // Permission and installs are allowed beforehand, so the positive click goes straight to
        // the download. The download then fails because the server is stopped after the dialog
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        SplashScreen splash = startWithNewerVersion();
        server.stop();
        click(Dialog.BUTTON_POSITIVE);
        View retry = splash.findViewById(R.id.activity_splash_screen_btn);
        StubApi.await(() -> retry.getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedCheckShowsTheErrorAndRetryGoesOn() {
        server.stop();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        View retry = splash.findViewById(R.id.activity_splash_screen_btn);
        StubApi.await(() -> retry.getVisibility() == View.VISIBLE);
        // With the server stopped, the check fails and shows a non-empty status and the retry
        // button. After the server restarts, retry goes on to start the next activity.
        assertTrue(((TextView) splash.findViewById(R.id.activity_splash_screen_textStatus)).getText().length() > 0);

        server = StubApi.start();
        retry.performClick();
        StubApi.await(() -> shadowOf(splash).getNextStartedActivity() != null);
    }
}
