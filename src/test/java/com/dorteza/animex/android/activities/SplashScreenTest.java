/*
 * Starts SplashScreen on Robolectric against the stub API and checks where it leads. With a
 * network it starts MainActivity, whose list then loads at least 20 episodes, including when the
 * start intent's action_click names another activity. Without a network it shows the no-connection
 * message and the retry button and starts nothing.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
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
    public void startReachesMainScreenListingTheNewestEpisodes() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll stores it in a
        // one-element array the lambda can write to.
        StubApi.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        // The main screen is built from the splash's own intent, so it gets any extras the splash
        // passed on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        RecyclerView list = main.findViewById(R.id.base_recycler_view_fragment_recyclerView);
        StubApi.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 20);
    }

    @Test
    public void anActivityNamedByAStartThatIsNotTheAppsNotificationGivesWayToTheMainScreen() {
        // action_click names SettingsActivity by class name, yet the splash must still go to
        // MainActivity.
        Intent start = new Intent().putExtra("action_click", SettingsActivity.class.getName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, start).setup().get();
        Intent[] next = new Intent[1];
        StubApi.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void withoutNetworkShowsTheNoConnectionMessageAndRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        TextView status = splash.findViewById(R.id.activity_splash_screen_textStatus);
        assertEquals(splash.getString(R.string.no_internet_connection), status.getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.activity_splash_screen_btn).getVisibility());
        // Nothing is started; the splash waits for the retry button.
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
    }
}
