/*
 * Checks that completed-episode marks saved on the stub server for a signed-up user are copied
 * into the local mark_is_completed.db when the main screen starts. A second start within the time
 * window keeps the local copy. Once the stored sync time is old, the server's set replaces the
 * local one. Marks are written through AnimeRequests and counted on the server with Accounts.list
 * before each start.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import app.anime.request.AnimeRequests;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.KeyHistoryDatabase;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Accounts;
import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class EpisodeMarksTest {
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    @Test
    public void completedEpisodeMarksFollowTheSignedInUser() {
        String uid = Accounts.signUp(server, "Marks");
        AnimeRequests requests = new AnimeRequests(app);
        requests.updateEpisodeMark(uid, true, "ember-academy", "1");
        requests.updateEpisodeMark(uid, true, "ember-academy", "2");
        // The first start must see both marks, so the test waits until the server's ecm list holds
        // them.
        StubApi.await(() -> Accounts.list(server, uid, "ecm").size() == 2);

        // loaded at start
        start();
        StubApi.await(() -> marks().size() == 2);
        // Local keys read slug_episode, and the list is sorted so the check does not depend on the
        // database's order.
        assertEquals(List.of("ember-academy_1", "ember-academy_2"), sorted(marks()));

        // not again within 30 minutes
        requests.updateEpisodeMark(uid, false, "ember-academy", "1");
        StubApi.await(() -> Accounts.list(server, uid, "ecm").size() == 1);
        start();
        // No wait is needed here: start returned only after the list loaded, and the list is
        // requested after the marks, so a sync would already have dropped ember-academy_1.
        assertEquals(2, marks().size());

        // later, the server's marks replace the local ones
        app.getSharedPreferences("TASKS", Context.MODE_PRIVATE).edit().putString("ECM", "2000:01:01 00:00:00").commit();
        // ECM holds the last sync time in the format written just above, and a value far in the
        // past makes this start sync again.
        start();
        // Only episode 2 is left on the server, so the local set must shrink to it.
        StubApi.await(() -> marks().equals(List.of("ember-academy_2")));
    }

    /** Starts the main screen and waits for its first list, which is asked for after the marks. */
    private static void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.base_recycler_view_fragment_recyclerView);
        StubApi.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 20);
    }

    private List<String> marks() {
        // A new database object on every call lets each poll read the current contents.
        return new KeyHistoryDatabase(app, "mark_is_completed.db").getAllKeys();
    }

    private static List<String> sorted(List<String> keys) {
        // Sorts a copy in natural order, leaving the list from the database untouched.
        List<String> out = new ArrayList<>(keys);
        out.sort(null);
        return out;
    }
}
