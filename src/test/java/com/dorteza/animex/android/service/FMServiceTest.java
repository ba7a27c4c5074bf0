/*
 * Tests how the FMService messaging service turns incoming messages and a new token into
 * notifications, stored messages and server updates. Each test gets a fresh ApiServer in setUp,
 * and tearDown signs out and stops it, so no user or stored data reaches the next test. receive
 * builds a message from key/value pairs and hands it to a newly created service. notifications
 * reads back what was posted. tap and throughSplash follow a notification's tap through
 * SplashScreen to the screen it forwards to, which the test then builds and inspects.
 */
package com.dorteza.animex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.SplashScreen;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.Accounts;
import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class FMServiceTest {
    /**
     * Started fresh for every test; the token test reads its store to see what the service sent.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        // Signing out first keeps an account made by Accounts.signUp from remaining the current
        // Firebase user in the next test.
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    /**
     * Arguments alternate key and value, so ("a", "1", "b", "2") puts a=1 and b=2 into the data.
     * An odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static void receive(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2)
            data.putString(pairs[i], pairs[i + 1]);
        // A new service is built and created for every message, so nothing held in its fields
        // links two calls. The message's bundle holds only the given keys.
        Robolectric.buildService(FMService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static List<Notification> notifications() {
        // Robolectric gives each test a new application, so the shadow manager lists only this
        // test's notifications.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The intent a tap on the notification starts. */
    private static Intent tap(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent was built from, without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Starts SplashScreen as the tap does and returns the screen it goes on to. */
    private static Intent throughSplash(Intent tapped) {
        // setup runs create, start and resume. The splash may start its next screen only after
        // work delivered on the main looper, hence the wait below.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, tapped).setup().get();
        // This is a one-element array so the lambda, which may capture only effectively final
        // locals, can hand back the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept the moment it is
        // non-null rather than fetched again afterwards.
        StubApi.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void dataMessageNotificationOpensTheDrawerScreenItNames() {
        receive("notification_title", "حلقة جديدة", "notification_message", "الحلقة 4 متاحة",
                "action_click_fragment", "ScheduleListFragment");

        Notification notification = notifications().get(0);
        assertEquals("حلقة جديدة", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الحلقة 4 متاحة", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = tap(notification);
        // The tap opens SplashScreen rather than the named screen, so the splash always runs
        // before the target.
        assertEquals(SplashScreen.class.getName(), tapped.getComponent().getClassName());

        Intent next = throughSplash(tapped);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the forwarded intent lets its extras pick the drawer item.
        // ScheduleListFragment is expected to check nav_the_date_of_publication_of_the_episodes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertEquals(R.id.nav_the_date_of_publication_of_the_episodes, drawer.getCheckedItem().getItemId());
    }

    @Test
    public void eachNotificationOpensTheActivityItNamesWithItsOwnExtras() {
        // action_click carries a full class name, and news_id is an extra that must reach the
        // opened activity unchanged.
        receive("notification_title", "أخبار", "action_click", SettingsActivity.class.getName(), "news_id", "1");
        receive("notification_title", "رد جديد", "action_click", MainActivity.class.getName(), "news_id", "2");

        for (Notification notification : notifications()) {
            Intent next = throughSplash(tap(notification));
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            // The title chooses the expectation: the first title means SettingsActivity with "1",
            // the other means MainActivity with "2". If one notification's extras replaced the
            // other's, one of the two would fail.
            assertEquals(title.equals("أخبار") ? SettingsActivity.class.getName() : MainActivity.class.getName(),
                    next.getComponent().getClassName());
            assertEquals(title.equals("أخبار") ? "1" : "2", next.getStringExtra("news_id"));
        }
    }

    @Test
    public void developerMessageIsKeptAndShownOnceAtTheNextStart() {
        // The service receives the HTML as Base64 of its UTF-8 bytes, so the test encodes it the
        // same way.
        String html = Base64.getEncoder().encodeToString("<p>صيانة الخادم الليلة</p>".getBytes(StandardCharsets.UTF_8));
        receive("notification_title", "رسالة", "dev_msg_dialogTitle", "من المطور", "dev_msg_htmlEncodedContent", html);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog uses a custom title view, so the title is read from that TextView.
        TextView title = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        assertEquals("من المطور", title.getText().toString());

        // reset clears the recorded dialog, so a null below means the second start showed no
        // dialog at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newTokenIsSentToTheServerForASignedInUser() {
        // signUp waits until the server holds the user, so the token update below has a record to
        // change.
        String uid = Accounts.signUp(server, "Token");

        Robolectric.buildService(FMService.class).create().get().onNewToken("token-42");

        // The upload finishes off the main looper, so the user record is fetched again on every
        // check until token_id appears.
        StubApi.await(() -> server.store().copy("users", "uid", uid).has("token_id"));
        assertEquals("token-42", server.store().copy("users", "uid", uid).get("token_id").getAsString());
    }
}
