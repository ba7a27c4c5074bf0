/*
 * Hosts the navigation drawer and swaps the screen shown in content_main when a drawer entry or an
 * intent extra picks one. onCreate applies the theme, wires the toolbar toggle, starts loads
 * through AnimeRequests and shows the newest-episodes screen. It also asks for storage permission
 * and, on first run, subscribes to topics. Screens live in two fragment managers, AndroidX for
 * most and the platform one for news, so each show helper first clears what the other manager
 * holds there. checkedItemId follows the open entry, so picking that entry again only closes the
 * drawer. A true relaunchPending at onResume replaces the activity with a fresh copy.
 */
package com.dorteza.animex.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.config.ApiConfig;
import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;
import app.anime.request.TopicUtils;
import app.ads.interstitial.FullScreenAds;

import com.google.android.material.navigation.NavigationView;
import com.dorteza.animex.android.downloadmanager.DownloadManagerActivity;
import com.dorteza.animex.android.fragments.AiringScheduleFragment;
import com.dorteza.animex.android.fragments.FavoritesFragment;
import com.dorteza.animex.android.fragments.BrowseFragment;
import com.dorteza.animex.android.fragments.NewestEpisodesFragment;
import com.dorteza.animex.android.fragments.OrderAnimeFragment;
import com.dorteza.animex.android.fragments.RecentlyViewedFragment;
import com.dorteza.animex.android.fragments.MostWatchedFragment;
import com.dorteza.animex.android.fragments.AnimeCompletedFragment;
import com.dorteza.animex.android.fragments.AnimeCurrentlyWatchingFragment;
import com.dorteza.animex.android.fragments.AnimeListFragment;
import com.dorteza.animex.android.fragments.AnimeNewsFragment;
import com.dorteza.animex.android.fragments.AnimeOnHoldFragment;
import com.dorteza.animex.android.fragments.AnimeRecommendationsFragment;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.dorteza.animex.android.utils.DeveloperMessages;
import com.dorteza.animex.android.utils.SubscriptionDatabase;
import com.dorteza.animex.android.utils.TaskTracker;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.Locale;
import java.util.Objects;

@SuppressLint("NonConstantResourceId")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by the first back press while the drawer is closed, and cleared by resetBackPressed 2000
     * ms later; a second press while it is true finishes the activity.
     */
    boolean backPressedOnce = false;
    private NavigationView navigationView;
    /**
     * Read once from TaskTracker at the start of onCreate; it decides the KitKat-and-lower theme
     * step and the topic subscriptions.
     */
    private boolean firstRun;
    /**
     * Menu id of the screen last opened from the drawer or the intent extra, 0 until onCreate
     * reads the checked item back; the settings, download manager and contact entries never change
     * it.
     */
    private int checkedItemId = 0;
    /**
     * One session object for the whole activity; the three account lists call refreshUser before
     * isSignedIn, while onCreate reads isSignedIn directly.
     */
    private final AuthSession userSession = new AuthSession();

    /**
     * Static, so every instance shares it; onCreate and onResume both reset it to false.
     */
    public static boolean relaunchPending = false;

    /**
     * Negative button of the permission dialog; the dialog and the button index are ignored and
     * the activity finishes.
     */
    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Only the news screen comes through here, and its entry goes on the platform back stack.
     */
    private void replaceFragmentWithBackStack(Fragment f) {
        // The AndroidX screen in content_main, even one still pending, is not replaced by this
        // platform transaction, so it is removed first.
        getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (shown != null)
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, f);
        // onBackPressed never calls the superclass, so the back key does not pop this entry; it
        // closes the drawer or exits instead.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Shows every AndroidX screen, whether it comes from the drawer, the intent extra or the
     * onCreate default, and adds each one to the AndroidX back stack.
     */
    private void showFragment(androidx.fragment.app.Fragment fragment) {
        // The news screen lives in the platform fragment manager, which this transaction does not
        // replace, so it is removed first.
        Fragment news = getFragmentManager().findFragmentById(R.id.content_main);
        if (news != null)
            getFragmentManager().beginTransaction().remove(news).commit();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Asks only while WRITE_EXTERNAL_STORAGE is not granted, using request code 920, which
     * onRequestPermissionsResult matches; called from onCreate and from the dialog's OK button.
     */
    private void requestStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 920);
        }
    }

    /**
     * Runs last in onCreate, so a recognised "action_click_fragment" value replaces the default
     * newest-episodes screen. For example, "NewsListFragment" opens the news screen through the
     * platform path and checks nav_anime_news. A missing extra or a null value changes nothing.
     */
    private void openFragmentFromIntent() {
        if (getIntent().hasExtra("action_click_fragment")) {
            String fragmentName = getIntent().getStringExtra("action_click_fragment");
            if (fragmentName != null) {
                int menuId;
                switch (fragmentName) {
                    case "ScheduleListFragment":
                        showFragment(new AiringScheduleFragment());
                        menuId = R.id.nav_the_date_of_publication_of_the_episodes;
                        break;
                    case "MoviesListFragment":
                        showFragment(new BrowseFragment());
                        menuId = R.id.nav_anime_movies;
                        break;
                    case "NewsListFragment":
                        replaceFragmentWithBackStack(new AnimeNewsFragment());
                        menuId = R.id.nav_anime_news;
                        break;
                    case "LatestEpisodesAddedFragment":
                        showFragment(new NewestEpisodesFragment());
                        menuId = R.id.nav_latest_episodes_adeed;
                        break;
                    case "RecommendationsListFragment":
                        showFragment(new AnimeRecommendationsFragment());
                        menuId = R.id.nav_anime_recommendations;
                        break;
                    case "FavoriteFragment":
                        showFragment(FavoritesFragment.newInstance());
                        menuId = R.id.nav_favorite;
                        break;
                    case "AnimeListFragment":
                        showFragment(new AnimeListFragment());
                        menuId = R.id.nav_anime_list;
                        break;
                    default:
                        // Unknown names return before the check is moved, leaving the default
                        // screen shown and nav_latest_episodes_adeed checked.
                        return;
                }
                // Keeps the reselect test in onNavigationItemSelected in step with the screen the
                // intent opened.
                checkedItemId = menuId;
                navigationView.setCheckedItem(menuId);
            }
        }
    }

    private void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    private void retryPermissionRequest(DialogInterface dialog, int which) {
        requestStoragePermission();
    }

    /**
     * Returns false only when the tapped entry is already the open one; every other path closes
     * the drawer and returns true. Screens built into fragment are shown at the end through
     * showFragment. Settings, download manager and contact start other activities and leave
     * checkedItemId alone. News goes through the platform path, and the three account lists first
     * require a signed-in session.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    @SuppressWarnings({"StatementWithEmptyBody", "rawtypes"})
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
// Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Reselecting the open entry only closes the drawer, so its screen is not rebuilt.
        if (checkedItemId == id) {
            drawer.closeDrawer(GravityCompat.START);
            return false;
        }

        // Stays null for the branches that return early and for any id that matches no branch;
        // those unmatched ids fall through to the final close.
        androidx.fragment.app.Fragment fragment = null;

        if (id == R.id.nav_anime_list) {
            fragment = new AnimeListFragment();
        } else if (id == R.id.nav_the_date_of_publication_of_the_episodes) {
            fragment = new AiringScheduleFragment();
        } else if (id == R.id.nav_anime_movies) {
            fragment = new BrowseFragment();
        } else if (id == R.id.nav_last_views) {
            fragment = new RecentlyViewedFragment();
        } else if (id == R.id.nav_latest_episodes_adeed) {
            fragment = new NewestEpisodesFragment();
        } else if (id == R.id.nav_anime_recommendations) {
            fragment = new AnimeRecommendationsFragment();
        } else if (id == R.id.nav_favorite) {
            fragment = FavoritesFragment.newInstance();
        } else if (id == R.id.nav_order_anime) {
            fragment = new OrderAnimeFragment();
        }  else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_anime_news) {
            replaceFragmentWithBackStack(new AnimeNewsFragment());
            checkedItemId = id;
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_anime_most_watched) {
            fragment = new MostWatchedFragment();
        } else if (id == R.id.nav_currently_watching) {

            userSession.refreshUser();
            if (!userSession.isSignedIn()) {
                ToastUtils.info(this, getString(R.string.you_have_to_login_first)).show();
                openLoginActivity();
                // A signed-out user gets a toast and the login screen. The entry is made
                // uncheckable so that returning true does not highlight it, and checkedItemId
                // keeps the previous screen.
                item.setCheckable(false);
                return true;
            }
            // Restores the checkability that an earlier signed-out tap may have removed.
            item.setCheckable(true);

            fragment = new AnimeCurrentlyWatchingFragment();
        } else if (id == R.id.nav_on_hold_list) {

            userSession.refreshUser();
            if (!userSession.isSignedIn()) {
                ToastUtils.info(this, getString(R.string.you_have_to_login_first)).show();
                openLoginActivity();
                item.setCheckable(false);
                return true;
            }
            item.setCheckable(true);
            fragment = new AnimeOnHoldFragment();


        } else if (id == R.id.nav_animes_completed_list) {

            userSession.refreshUser();
            if (!userSession.isSignedIn()) {
                ToastUtils.info(this, getString(R.string.you_have_to_login_first)).show();
                openLoginActivity();
                item.setCheckable(false);
                return true;
            }
            item.setCheckable(true);
            fragment = new AnimeCompletedFragment();

        } else if (id == R.id.nav_download_manager) {
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_send) {
            // ACTION_SENDTO with bare mailto data limits the chooser to email handlers; the
            // recipient and the subject go in as extras.
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.parse("mailto:"));
            String versionName = "1.1.9 GPV";
            selectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
            // The subject joins the app name, the hard-coded version name and the SDK level, so an
            // SDK level of 33 ends it with "OSV:33". Locale.ENGLISH keeps the digits Western
            // whatever the device locale.
            selectorIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s V:%s OSV:%d", getString(R.string.app_name), versionName, Build.VERSION.SDK_INT));
            Intent emailIntent = Intent.createChooser(selectorIntent, getString(R.string.contact_us));
            startActivity(emailIntent);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }

        // Single exit for every screen branch: show the screen, record its id for the reselect
        // test, then close the drawer.
        if (fragment != null) {
           showFragment(fragment);
            checkedItemId = id;
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }

        // Reached only by ids that match no branch; the drawer closes and the selection is
        // reported as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * An open drawer is closed first; otherwise two presses within 2000 ms exit. For example,
     * presses at 0 s and 1.5 s finish the activity. A second press at 2.5 s only shows the toast
     * again, because the flag was already reset.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                finish();
                return;
            }
            backPressedOnce = true;
            ToastUtils.normalWithDuration(this, getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT).show();
            // The Handler is created on the UI thread during the press, so the reset also runs
            // there.
            new Handler().postDelayed(this::resetBackPressed, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstRun = TaskTracker.isFirstRun(this);

        // On first run on KitKat or lower, ThemeUtils.setAppTheme is called with 10 before the
        // no-action-bar theme is applied.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT &&
                firstRun) {
            ThemeUtils.setAppTheme(this, 10);
        }

        // The theme is applied before setContentView so that the inflated layout uses it; the
        // layout supplies the toolbar that replaces the action bar.
        ThemeUtils.applyNoActionBarTheme(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer, and syncState sets its
        // icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        AnimeRequests repository = new AnimeRequests(this);
        boolean currentUserSignedIn = userSession.isSignedIn();
        // The completed-episode marks load only for a signed-in user, and only when
        // TaskTracker.markIfExpired returns true for key "ECM" with 30.
        if (currentUserSignedIn &&
                TaskTracker.markIfExpired(this, "ECM", null, 30)) {
            repository.loadEpisodesCompletedMarks(userSession.getUid());
        }

        // Airing data is loaded on every creation, whether or not a user is signed in.
        repository.loadAiringAnimesInBackground();

        // Newest episodes is the default screen; checking its entry right after lets the next
        // lines read its id back.
        showFragment(new NewestEpisodesFragment());
        navigationView.setCheckedItem(R.id.nav_latest_episodes_adeed);

        MenuItem currentMenuItem = navigationView.getCheckedItem();
        // Throws if no item is checked, so the setCheckedItem call above must stay before this
        // read.
        Objects.requireNonNull(currentMenuItem);
        checkedItemId = currentMenuItem.getItemId();

        // With ads disabled, the download manager entry is hidden. The catch covers a missing menu
        // item, for which findItem gives null and setVisible would throw.
        if (!ApiConfig.adsEnabled) {
            try {
                navigationView.getMenu()
                        .findItem(R.id.nav_download_manager)
                        .setVisible(false);
            } catch (Exception e) {
                // Menu item not found, ignore
            }
        }

        requestStoragePermission();
        ToastUtils.init(this);

        // First run only: subscribes to the news and dev_msg topics, but records only news in
        // SubscriptionDatabase.
        if (firstRun) {
            SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(this);
            TopicUtils.subscribeToTopic("news");
            subscriptionDatabase.subscribe("news");
            TopicUtils.subscribeToTopic("dev_msg");
        }

        FullScreenAds.getInstance(this);
        DeveloperMessages.create(this);
        // Runs after the default screen is shown, so a screen named by the extra replaces it.
        openFragmentFromIntent();
        // Cleared at the end of creation, so the fresh instance started from onResume does not
        // relaunch again.
        relaunchPending = false;
    }

    @Override
    protected void onPause() {
        // onPause calls FullScreenAds.preload and onResume calls FullScreenAds.release, each
        // before the superclass step.
        FullScreenAds.preload();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only request code 920, issued by requestStoragePermission, is handled; any other code is
        // ignored.
        switch (requestCode) {
            case 920:

                // Any other result, a denial included, shows the error toast. While the system
                // can still ask, a dialog follows whose OK asks again and whose cancel finishes
                // the activity.
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant shows a warning-style toast with fixed text.
                    ToastUtils.warning(this, "تم منح التصريح").show();
                } else {
                    ToastUtils.error(this, getString(R.string.this_app_need_write_sdcard_permission_please_allow)).show();
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        break;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_required));
                    builder.setMessage(getString(R.string.this_app_need_write_sdcard_permission_please_allow));
                    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> retryPermissionRequest(dialog, which));
                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> exitApp(dialog, which));
                    // The dialog can't be cancelled, so the user must pick OK, which asks again,
                    // or cancel, which finishes the activity.
                    builder.setCancelable(false);
                    builder.show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        FullScreenAds.release();
        super.onResume();

        // A true flag replaces this activity: a new MainActivity starts with
        // FLAG_ACTIVITY_NEW_TASK and this one finishes with a fade. The flag is then cleared so
        // the next onResume does not repeat the relaunch.
        if (MainActivity.relaunchPending) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            MainActivity.relaunchPending = false;
        }
    }

}
