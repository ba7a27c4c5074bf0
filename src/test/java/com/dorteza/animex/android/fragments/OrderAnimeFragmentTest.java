/*
 * Checks the order screen reached from the drawer. The link field refuses empty text and links
 * that are not MyAnimeList anime pages, and a valid link is posted to the stub server's "orders"
 * store exactly once. The submit helper fills the field, clears any old error, taps send and reads
 * the error back, so each call sees only its own outcome. Ordering the same link a second time
 * brings a toast, leaves the text in the field and keeps the store at one entry.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.AutoCompleteTextView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class OrderAnimeFragmentTest {
    /**
     * The error text the field shows for every link the app refuses as malformed.
     */
    private static final String BAD_LINK = "يرجى إدخال رابط صحيح!";

    private ApiServer server;
    private MainActivity main;
    private AutoCompleteTextView link;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anOrderRefusesEmptyAndForeignLinksAndPostsAMyAnimeListLink() {
        server = StubApi.start();
        main = Screens.openMain();
        Screens.pick(main, R.id.nav_order_anime);
        link = main.findViewById(R.id.activity_order_anime_animeUrl);

        assertEquals(main.getString(R.string.fill_in_the_field), submit(""));
        assertEquals(BAD_LINK, submit("https://example.com/anime/5114/Some_Title"));
        assertEquals(BAD_LINK, submit("https://myanimelist.net"));
        assertEquals(BAD_LINK, submit("not a link"));
        // None of the refused submissions may reach the server.
        assertEquals(0, server.store().copy("orders").size());

        String wanted = "https://myanimelist.net/anime/5114/Some_Title";
        // A null error means the app accepted the link; the post itself arrives later, hence the
        // wait.
        assertNull(submit(wanted));
        StubApi.await(() -> server.store().copy("orders").size() == 1);
        assertEquals(wanted, server.store().copy("orders").get(0).getAsJsonObject().get("mal_url").getAsString());
        StubApi.await(() -> "order received".equals(Views.latestToast()));
        // A successful order clears the field.
        assertEquals("", link.getText().toString());

        submit(wanted);
        StubApi.await(() -> "already ordered".equals(Views.latestToast()));
        assertEquals(wanted, link.getText().toString());
        assertEquals(1, server.store().copy("orders").size());
    }

    /** Types the link, taps send and returns the error the field then shows. */
    private String submit(String text) {
        link.setText(text);
        // Without this reset, an error left by the previous call would be returned even when this
        // submission passed.
        link.setError(null);
        main.findViewById(R.id.activity_order_anime_btn_insert).performClick();
        return link.getError() == null ? null : link.getError().toString();
    }
}
