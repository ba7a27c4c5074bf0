/*
 * Tests SettingsActivity against a fresh ApiServer per test by clicking its views. Each test
 * checks local state (ThemeUtils, AppSettings, the local databases, the FirebaseMessaging topic
 * set) and, where the setting reaches the server, the user's stored record. open builds the
 * screen, signIn seeds a signed-in user the server knows, user reads that record back, next
 * follows an activity the screen started, and idle runs queued main-looper work. Local effects are
 * asserted straight after a click, while server effects go through StubApi.await because replies
 * arrive later. tearDown signs out and stops the server so no account or data reaches the next
 * test.
 */
package com.dorteza.animex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.CommonQuestions;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.PrivacyView;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.FavoritesDatabase;
import com.dorteza.animex.android.utils.KeyHistoryDatabase;
import com.dorteza.animex.android.utils.RecentlyViewedStore;
import com.dorteza.animex.android.utils.SubscriptionDatabase;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.thebluealliance.spectrum.internal.ColorItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.Accounts;
import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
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

    /**
     * The screen is built with no intent extras and taken through create, start and resume.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Signs in a new account that the server knows, with one completed-episode mark. */
    private String signIn() {
        // The account exists only in Firebase auth; the record added next is what the server
        // returns for this uid.
        String uid = Accounts.signIn();
        // The seeded record has username Sara, icon default and one ecm entry (ember-academy,
        // episode 1). The data test expects that entry to be removed and the profile test renames
        // Sara.
        server.store().add("users", JsonParser.parseString("{\"uid\":\"" + uid + "\",\"username\":\"Sara\",\"icon\":\"default\","
                + "\"ecm\":[{\"primary_key\":\"ember-academy\",\"episode_number\":\"1\"}]}").getAsJsonObject());
        return uid;
    }

    private JsonObject user(String uid) {
        return server.store().copy("users", "uid", uid);
    }

    /** The screen the activity started, built and shown. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is removed from the shadow's queue, so successive calls see successive
        // screens. If nothing was started, the intent is null and getComponent throws before the
        // assert.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle() {
        // Runs tasks already due on the main looper without moving its clock, such as a dialog
        // fragment a click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeModeAndColourApplyAtOnceAndTheMainScreenRelaunches() {
        // The main screen is kept as a controller so it can later be paused and resumed to trigger
        // its relaunch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = main.get().findViewById(R.id.navigation_view);
        // Settings is opened through the drawer so that this MainActivity is the one that must
        // notice the theme change at the end.
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = next(main.get(), SettingsActivity.class);

        // The dark-mode button stores mode 1, then finishes settings and starts it again. The new
        // instance is the one that shows the dark theme.
        settings.findViewById(R.id.activity_Settings_enableDarkMode_Button).performClick();
        assertEquals(1, ThemeUtils.getThemeMode(settings));
        assertTrue(settings.isFinishing());
        SettingsActivity dark = next(settings, SettingsActivity.class);
        assertEquals(Color.WHITE, ThemeUtils.resolveThemeAttribute(dark, R.attr.text_color));
        assertFalse(dark.findViewById(R.id.activity_Settings_enableDarkMode_Button).isEnabled());

        dark.findViewById(R.id.activity_Settings_btnChangeThemeColor).performClick();
        idle();
        // The colour picker is shown as a dialog fragment, the only fragment on the screen at this
        // point.
        DialogFragment picker = (DialogFragment) dark.getSupportFragmentManager().getFragments().get(0);
        List<View> swatches = new ArrayList<>();
        // The swatches are ColorItem views inside the picker's window; 14 are expected. Clicking
        // index 2 should store theme value 7 and give the next instance colorPrimaryRedTheme as
        // its primary colour.
        collect(picker.getDialog().getWindow().getDecorView(), ColorItem.class, swatches);
        assertEquals(14, swatches.size());
        swatches.get(2).performClick();
        idle();
        assertEquals(7, ThemeUtils.getAppTheme(dark));
        SettingsActivity red = next(dark, SettingsActivity.class);
        assertEquals(red.getResources().getColor(R.color.colorPrimaryRedTheme), ThemeUtils.resolveThemeAttribute(red, R.attr.colorPrimary));

        // On resume the main screen sees the changed theme, finishes, and starts itself again with
        // the new colour.
        main.pause().resume();
        MainActivity relaunched = next(main.get(), MainActivity.class);
        assertTrue(main.get().isFinishing());
        assertEquals(red.getResources().getColor(R.color.colorPrimaryRedTheme), ThemeUtils.resolveThemeAttribute(relaunched, R.attr.colorPrimary));
    }

    @Test
    public void gridViewTypeChangesTheLists() {
        // The click sets the static MainActivity.relaunchPending flag, which the test reads
        // directly.
        open().findViewById(R.id.activity_settings_grid_type_view_item).performClick();
        assertTrue(MainActivity.relaunchPending);

        // A MainActivity built after the change reads the grid setting when it creates its lists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.base_recycler_view_fragment_recyclerView);
        // The list is filled from the server; two items are needed to compare row positions.
        StubApi.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        assertTrue(list.getLayoutManager() instanceof FlexboxLayoutManager);
        assertEquals(1, list.getAdapter().getItemViewType(0));
        // Two cards with the same top share one line, which a one-column list would not give.
        assertEquals("several cards a line", list.getChildAt(0).getTop(), list.getChildAt(1).getTop());
    }

    @Test
    public void dataClearsTheHistoryAndTheCompletedMarksLocallyAndOnTheServer() {
        String uid = signIn();
        SettingsActivity settings = open();
        // The completed-mark key joins the primary key and the episode number with an underscore
        // ("ember-academy_1"), mirroring the server's ecm entry.
        RecentlyViewedStore.create(settings).add("ember-academy");
        new KeyHistoryDatabase(settings, "mark_is_completed.db").addKey("ember-academy_1");

        // Clearing the history asks no confirmation and takes effect at once.
        settings.findViewById(R.id.activity_settings_delete_last_views).performClick();
        assertTrue(RecentlyViewedStore.create(settings).getAll().isEmpty());

        settings.findViewById(R.id.activity_settings_remove_completed_mark_of_episodes).performClick();
        // Removing the completed marks asks for confirmation in a SweetAlert dialog, whose confirm
        // button has that library's id.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(new KeyHistoryDatabase(settings, "mark_is_completed.db").getAllKeys().isEmpty());
        // The local keys are gone right after the confirm, but the server's ecm array empties only
        // when the request completes.
        StubApi.await(() -> user(uid).getAsJsonArray("ecm").size() == 0);
    }

    @Test
    public void playerSwitchIsOfferedOnlyWhenThePlayerIsInstalled() {
        SettingsActivity settings = open();
        SwitchCompat mxPlayer = settings.findViewById(R.id.activity_settings_use_mx_player_app_as_a_default_player);
        // With no launcher activity for the player package, the switch falls back to off and the
        // screen opens a store page ending in id= that package.
        mxPlayer.performClick();
        assertFalse(mxPlayer.isChecked());
        assertFalse(AppSettings.isMxPlayerEnabled(settings));
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("id=com.mxtech.videoplayer.ad"));

        // The package is registered as a launcher activity, with its package name on both the
        // activity and the application info, so the package manager lists the player as installed.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = launcher.activityInfo.processName = "com.mxtech.videoplayer.ad";
        launcher.activityInfo.name = "com.mxtech.videoplayer.ad.ActivityScreen";
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = launcher.activityInfo.applicationInfo.processName = "com.mxtech.videoplayer.ad";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        mxPlayer.performClick();
        assertTrue(mxPlayer.isChecked());
        assertTrue(AppSettings.isMxPlayerEnabled(settings));

        // One click on the auto-marking switch leaves that setting disabled.
        settings.findViewById(R.id.activity_settings_auto_episodes_marking).performClick();
        assertFalse(AppSettings.isAemEnabled(settings));
    }

    @Test
    public void notificationSwitchesSubscribeAndUnsubscribeTheirTopics() throws Exception {
        // The favourite's title gives the episode topic with spaces turned into underscores:
        // "Ember Academy" becomes "Ember_Academy".
        new FavoritesDatabase(RuntimeEnvironment.getApplication()).addFavorite("ember-academy", "Ember Academy");
        SettingsActivity settings = open();
        View episodes = settings.findViewById(R.id.activity_settings_receive_notifications_for_new_episodes_for_favorite_animes);
        View news = settings.findViewById(R.id.activity_settings_receive_notifications_for_news);

        // The first click on each switch turns it on and subscribes its topic.
        news.performClick();
        episodes.performClick();
        assertTrue(AppSettings.isRnfEnabled(settings));
        assertTrue(topics().containsAll(List.of("Ember_Academy", "news")));
        assertTrue(new SubscriptionDatabase(settings).isSubscribed("Ember_Academy"));
        assertTrue(new SubscriptionDatabase(settings).isSubscribed("news"));

        // A second click turns each switch off; both topics must leave the set, and the local
        // record of news must go.
        episodes.performClick();
        news.performClick();
        assertFalse(topics().contains("Ember_Academy") || topics().contains("news"));
        assertFalse(new SubscriptionDatabase(settings).isSubscribed("news"));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws ReflectiveOperationException {
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    @Test
    public void profileEditsTheNameAndTheIconOnTheServer() throws Exception {
        String uid = signIn();
        SettingsActivity settings = open();

        settings.findViewById(R.id.activity_settings_edit_username).performClick();
        // The name editor is the latest dialog, and its first EditText holds the name.
        Dialog edit = ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        collect(edit.getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText("Sara K");
        // Confirming sends the new name both to the server and to the Firebase profile.
        edit.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        StubApi.await(() -> user(uid).get("username").getAsString().equals("Sara K"));
        assertEquals("Sara K", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        settings.findViewById(R.id.activity_settings_edit_icon).performClick();
        // The icon edit starts the cropper for a result. The test then plays both sides: the
        // cropper asks for a picked image, is given a file, and its result is handed back to
        // settings.
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        File photo = new File(settings.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300x200 bitmap saved as PNG in the cache dir serves as the picked photo.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cropper receives the pick result as if a gallery had returned the file's Uri.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Settings gets the cropper's own result code and intent, as it would on a device, and
        // then uploads the image.
        shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        StubApi.await(() -> FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null);
        // The photo URL set on the Firebase user is the server's base URL followed by the icon
        // path the server stored.
        assertEquals(server.baseUrl() + user(uid).get("icon").getAsString(), FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
        ImageView icon = settings.findViewById(R.id.activity_settings_user_icon);
        // The view holds a BitmapDrawable only once the uploaded image has been loaded.
        StubApi.await(() -> icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinksTheFaqAndThePrivacyScreen() {
        SettingsActivity settings = open();
        // The version text is expected at the end of the label, after a space and a colon.
        assertTrue(((TextView) settings.findViewById(R.id.activity_settings_version_app)).getText().toString().endsWith(" :1.1.9 GPV"));

        settings.findViewById(R.id.activity_settings_twitter).performClick();
        // The social link is sent as an ACTION_VIEW intent for an https address, not to an
        // activity of the app.
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://"));

        settings.findViewById(R.id.activity_settings_common_questions).performClick();
        CommonQuestions faq = next(settings, CommonQuestions.class);
        assertTrue(((TextView) faq.findViewById(R.id.activity_common_questions_text)).getText().length() > 0);
        settings.findViewById(R.id.activity_settings_privacyPolicy).performClick();
        // next checks the component and builds the screen, which is enough to show it starts.
        next(settings, PrivacyView.class);
    }

    /**
     * Depth-first and in child order, this adds every view of the type, the root included; it is
     * used for colour swatches and edit fields.
     */
    private static void collect(View root, Class<?> type, List<View> into) {
        if (type.isInstance(root))
            into.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                collect(((ViewGroup) root).getChildAt(i), type, into);
    }
}
