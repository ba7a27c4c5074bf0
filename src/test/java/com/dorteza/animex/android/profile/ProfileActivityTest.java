/*
 * Covers ProfileActivity and EditProfileActivity against the stub server. The first test opens one
 * profile without the verified mark and one with it, checks names and counts, and follows each
 * list button into its screen, paging the completed list from 20 to 23. The second signs a user
 * up, goes from the edit button into EditProfileActivity, passes a picture through the real
 * cropper, and checks the upload: result code 101, the stored header path, the served bytes and
 * the profile drawing the new header. The third checks that a refused upload and a failed upload
 * each show a toast, close the latest dialog and set no 101 result.
 */
package com.dorteza.animex.android.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.myanimelist.CompletedListActivity;
import com.dorteza.animex.android.profile.myanimelist.CurrentlyWatchingListActivity;
import com.dorteza.animex.android.profile.myanimelist.FavoriteListActivity;
import com.dorteza.animex.android.profile.myanimelist.OnHoldListActivity;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import support.Accounts;
import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private ApiServer server;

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
    public void aProfileShowsTheUserAndOpensTheirListsWhichPage() {
        // open returns only once the info container is visible, so the fields read below are
        // filled.
        ProfileActivity omar = open("u-omar");
        StubApi.await(() -> ((ImageView) omar.findViewById(R.id.activity_profile_header_image)).getDrawable() != null);
        assertEquals("Omar", text(omar, R.id.activity_profile_username));
        // This user shows no verified mark; the second one does.
        assertEquals(View.GONE, omar.findViewById(R.id.activity_profile_icon_verified_account).getVisibility());
        StubApi.await(() -> ((ImageView) omar.findViewById(R.id.activity_profile_icon)).getDrawable() != null);

        ProfileActivity sara = open("u-sara");
        assertEquals("Sara", text(sara, R.id.activity_profile_username));
        assertEquals("3", text(sara, R.id.activity_profile_currently_watching_count));
        assertEquals("1", text(sara, R.id.activity_profile_on_hold_count));
        assertEquals("23", text(sara, R.id.activity_profile_completed_count));
        // The total is the sum of the three counts: 3 + 1 + 23 = 27.
        assertEquals("27", text(sara, R.id.activity_profile_total_count));
        assertEquals(View.VISIBLE, sara.findViewById(R.id.activity_profile_icon_verified_account).getVisibility());
        // Nobody is signed in during this test and the button is hidden; the next test shows it on
        // the signed-in user's own profile.
        assertEquals(View.GONE, sara.findViewById(R.id.activity_profile_button_edit_profile).getVisibility());

        RecyclerView completed = list(sara, R.string.animes_completed, CompletedListActivity.class);
        StubApi.await(() -> completed.getAdapter().getItemCount() == 20);
        Views.scrollToEnd(completed);
        StubApi.await(() -> completed.getAdapter().getItemCount() == 23);
        RecyclerView watching = list(sara, R.string.currently_watching, CurrentlyWatchingListActivity.class);
        StubApi.await(() -> watching.getAdapter().getItemCount() == 3);
        RecyclerView onHold = list(sara, R.string.on_hold, OnHoldListActivity.class);
        StubApi.await(() -> onHold.getAdapter().getItemCount() == 1);
        // The favorites screen uses the base recycler layout rather than the list layout, so it is
        // started here instead of through list.
        Views.click(sara, R.string.favorite);
        Intent next = shadowOf(sara).getNextStartedActivity();
        assertEquals(FavoriteListActivity.class.getName(), next.getComponent().getClassName());
        Activity favorites = Robolectric.buildActivity(FavoriteListActivity.class, next).setup().get();
        RecyclerView favoriteList = favorites.findViewById(R.id.base_recycler_view_fragment_recyclerView);
        StubApi.await(() -> favoriteList.getAdapter().getItemCount() == 4);
    }

    @Test
    public void editingTheHeaderImageUploadsItAndTheProfileShowsIt() throws IOException {
        String uid = Accounts.signUp(server, "Header");
        ProfileActivity profile = open(uid);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.activity_profile_button_edit_profile).getVisibility());
        profile.findViewById(R.id.activity_profile_button_edit_profile).performClick();
        // The edit screen is started for a result; its intent is kept so that the result can be
        // handed back to the profile later.
        ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, edit.intent).setup().get();

        Views.click(screen, R.string.add_photo);
        Intent cropper = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Users.crop runs the cropper with the picture and returns what the cropper hands back.
        Instrumentation.ActivityResult cropped = Users.crop(cropper, image());
        shadowOf(screen).receiveResult(cropper, cropped.getResultCode(), cropped.getResultData());
        // The upload finishes later, so the test waits for the edit screen to set result code 101,
        // which the profile receives further down.
        StubApi.await(() -> shadowOf(screen).getResultCode() == 101);

        // the server keeps the cropped image, serves it and names it on the profile
        String url = shadowOf(screen).getResultIntent().getStringExtra("NEW_HEADER_IMAGE");
        // The result carries the full URL while the server's user record holds only the path, so
        // base URL plus stored path must equal the URL.
        assertEquals(url, server.baseUrl() + server.store().copy("users", "uid", uid).get("headerImage").getAsString());
        // The file the cropper wrote is what should have been uploaded; matching its bytes with
        // what the URL serves shows that the server keeps them unchanged.
        File sent = new File(cropped.getResultData().<Uri>getParcelableExtra("CROP_IMAGE_EXTRA_RESULT_URI").getPath());
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(sent.toPath()), served.readAllBytes());
        }
        assertEquals(screen.getString(R.string.update_successful), Views.latestToast());

        ImageView header = profile.findViewById(R.id.activity_profile_header_image);
        // The header stays empty until the edit result is delivered, so the drawable seen
        // afterwards comes from the upload.
        assertEquals(null, header.getDrawable());
        shadowOf(profile).receiveResult(edit.intent, 101, shadowOf(screen).getResultIntent());
        StubApi.await(() -> header.getDrawable() != null);
    }

    @Test
    public void aFailedHeaderUploadSaysSo() throws IOException {
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("uid", "u-nobody")).setup().get();
        Views.click(screen, R.string.add_photo);
        Intent cropper = shadowOf(screen).getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult cropped = Users.crop(cropper, image());

        // the server refuses an unknown user: its message
        shadowOf(screen).receiveResult(cropper, cropped.getResultCode(), cropped.getResultData());
        StubApi.await(() -> "unknown user: u-nobody".equals(Views.latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // no server: the upload failed
        server.stop();
        // The same cropper result is delivered again, now with no server running.
        shadowOf(screen).receiveResult(cropper, cropped.getResultCode(), cropped.getResultData());
        StubApi.await(() -> screen.getString(R.string.failed_on_upload_image).equals(Views.latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Neither failure may set the success code.
        assertNotEquals(101, shadowOf(screen).getResultCode());
    }

    private static ProfileActivity open(String uid) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", uid)).setup().get();
        // The profile loads in the background; the info container turning visible marks its data
        // as shown.
        StubApi.await(() -> profile.findViewById(R.id.activity_profile_info_container).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Clicks the profile's button for a list and opens the screen it starts; returns its list. */
    private static RecyclerView list(ProfileActivity profile, int button, Class<? extends Activity> screen) {
        Views.click(profile, button);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Each list screen must receive the uid that the profile was opened with.
        assertEquals(profile.getIntent().getStringExtra("uid"), next.getStringExtra("uid"));
        // The started screen is built from that intent so it loads that uid's list.
        return Robolectric.buildActivity(screen, next).setup().get().findViewById(R.id.recycler_view_recycler_view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A picture in the app's files, as a gallery would hand it over. */
    private static Uri image() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        // A 300 by 200 bitmap of one solid colour, written as a PNG at quality 100, gives the
        // cropper a real file to read.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
