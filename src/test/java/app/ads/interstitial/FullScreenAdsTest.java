/*
 * Robolectric test against the stub API. It starts the main screen and checks that no interstitial
 * is ready and that a pause and resume leaves the screen running. It then opens a news item and
 * checks that back finishes the news screen at once with no dialog shown.
 */
package app.ads.interstitial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.ViewNewsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void interstitialsGoThroughTheStandInAndNothingWaitsForAnAd() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted during setup before isReady is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FullScreenAds.isReady());
        // A pause and resume is a point where a full-screen ad could appear, and the screen must
        // stay open through it.
        main.pause().resume();
        assertFalse(main.get().isFinishing());

        Intent item = new Intent().putExtra("ID", "1").putExtra("TITLE", "موسم جديد")
                .putExtra("PUBLISH_DATE", "2025-05-01").putExtra("HTML_CONTENT_BODY", "<p>خبر</p>");
        ViewNewsActivity news = Robolectric.buildActivity(ViewNewsActivity.class, item).setup().get();
        news.onBackPressed();
        assertTrue(news.isFinishing());
        // No shown dialog means nothing held the screen back waiting for an ad.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
