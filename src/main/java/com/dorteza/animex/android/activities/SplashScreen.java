/*
 * Shows a full-screen splash, stops when any of three listed packages has a launcher process, and
 * otherwise runs an update check before moving on to the next activity. startUpdateCheck builds an
 * UpdateChecker whose listener sends errors to showError, a pending update to fetchChangeLog with
 * updateListener, and the no-update case to launchMainScreen. showError swaps the progress bar for
 * the status text and retry button, and onRetryClicked swaps them back and checks again.
 * Permission and install-source results come back through onRequestPermissionsResult and
 * onActivityResult, which call the same updateChecker, so both rely on startUpdateCheck having
 * assigned it. exitRequested, set on back press, keeps launchMainScreen from opening anything
 * afterwards.
 */
package com.dorteza.animex.android.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.anime.request.NetworkUtils;
import app.anime.request.UpdateChecker;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.StyledAlertDialog;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SplashScreen extends AppCompatActivity {

    /** التحكم ----------
     * @param statusText مربع حالة التحديث
     * @param progressBar شريط تحميل عند التحديث
     * @param retryButton لاعادة المحاولة عند فشل التحديث
     * @param updateChecker تحديثات
     */
    private TextView          statusText;
    private TextView          retryButton;
    private ProgressBar       progressBar;
    private UpdateChecker     updateChecker;
    /**
     * Set once back is pressed; any update result that reaches launchMainScreen after that returns
     * without starting an activity.
     */
    private boolean           exitRequested = false;

    /** تحديثات ----------
     * @param updateListener مؤشرات مستمرة
     */
    private final UpdateChecker.UpdateCallback updateListener = new UpdateChecker.UpdateCallback() {
        @Override
        public void onExit() {
            SplashScreen.this.finish();
        }

        @Override
        public void onLater() {
            SplashScreen.this.launchMainScreen();
        }
    };

    /** method to retry to check for updates **/
    private void onRetryClicked(View view) {
        // Restores the loading state that showError replaced; if the next check fails,
        // startUpdateCheck calls showError again, which brings the retry button back.
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("");
        retryButton.setVisibility(View.INVISIBLE);

        startUpdateCheck();
    }

    private void onDuplicateDismissed(DialogInterface dialog, int which) {
        finish();
    }

    /** method to ask for storage permission if it does not exists **/
    private void onStoragePermissionConfirmed(DialogInterface dialog, int which) {
        // Request code 66 is the value onRequestPermissionsResult matches to handle this answer,
        // so both must stay equal.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 66);
    }

    private void onStoragePermissionDenied(DialogInterface dialog, int which) {
        finish();
    }

    /** method to open the main activity **/
    private void launchMainScreen() {
        if (exitRequested) {
            return;
        }
        Intent launchMainScreenIntent;
        // Only the app's own notification may name the activity: it carries a PendingIntent that
        // this app made, which another app cannot make.
        Object sender = getIntent().getParcelableExtra("action_click_sender");
        // Each failed case falls back to MainActivity: a sender that is not this app's
        // PendingIntent, a missing class name, or a name that Class.forName cannot load.
        if (getIntent().hasExtra("action_click") && sender instanceof PendingIntent
                && getPackageName().equals(((PendingIntent) sender).getCreatorPackage())) {
            String classNameString = getIntent().getStringExtra("action_click");
            if (classNameString != null) {
                try {
                    Class<?> classToLaunch = Class.forName(classNameString);
                    launchMainScreenIntent = new Intent(this, classToLaunch);
                } catch (ClassNotFoundException e) {
                    launchMainScreenIntent = new Intent(this, MainActivity.class);
                }
            } else {
                launchMainScreenIntent = new Intent(this, MainActivity.class);
            }
        } else {
            launchMainScreenIntent = new Intent(this, MainActivity.class);
        }
        // Every extra of the incoming intent is passed on to the launched activity, including the
        // action_click ones; finish then takes the splash off the back stack.
        launchMainScreenIntent.putExtras(getIntent());
        startActivity(launchMainScreenIntent);
        finish();
    }

    /**
     * A null message falls back to the generic error string; each call sets the retry listener
     * again, replacing the previous one.
     */
    private void showError(String error) {
        if (error == null) {
            error = getString(R.string.error_happened);
        }
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText(error);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(view -> onRetryClicked(view));
    }

    private void startUpdateCheck() {
        // When offline no UpdateChecker is created, so updateChecker keeps its earlier value,
        // which is null on the first attempt.
        if (NetworkUtils.isOffline(this)) {
            showError(getString(R.string.no_internet_connection));
            return;
        }
        // onUpdateAvailable reads the updateChecker field rather than a local, so it uses
        // whichever checker the field holds when the callback runs.
        updateChecker = new UpdateChecker(this, new UpdateChecker.UpdateStatusListener() {
            @Override
            public void onError(String error) {
                showError(error);
            }

            @Override
            public void onUpdateAvailable() {
                updateChecker.fetchChangeLog(updateListener);
            }

            @Override
            public void onNoUpdate() {
                launchMainScreen();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1234 is handled here: access granted together with
        // canRequestPackageInstalls resumes the checker's permission flow, and any other outcome
        // shows the unknown-sources dialog.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK && getPackageManager().canRequestPackageInstalls() ) {
                ToastUtils.warning(this,"تم منح التصريح!").show();
                updateChecker.checkPermissions();
            } else {
                updateChecker.showUnknownSourcesDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the superclass has handled back, so update callbacks that arrive later and
        // reach launchMainScreen do nothing.
        exitRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNoActionBarTheme(this);
        // requestWindowFeature has to run before setContentView, which is why the title and
        // full-screen settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        statusText = findViewById(R.id.activity_splash_screen_textStatus);
        progressBar = findViewById(R.id.activity_splash_screen_progressBar);
        retryButton = findViewById(R.id.activity_splash_screen_btn);

        // Older devices need an updated security provider to use TLSv1.2
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(getApplicationContext());
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                sslcontext.init(null, null, null);
                sslcontext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }

        // A launcher process for any of these packages blocks startup with a non-cancelable dialog
        // whose only button finishes the activity; the return skips the update check.
        final String[] pkg = { "com.dorteza.animex", "com.dorteza.animex.android.gp", "com.dorteza.animex.android" };
        for (final String s : pkg) {
            if (DateTimeHelper.hasLauncherProcess(this, s)) {
                final StyledAlertDialog dialog = new StyledAlertDialog(this);
                dialog.setTitle(getString(R.string.error));
                dialog.setMessage("لا يمكن إستخدام أكثر من نسخة من التطبيق في جهاز واحد !! يرجى حذف النسخ الأخرى حتى تتمكن من إستخدام هذه النسخة...");
                dialog.setButton(-1, getString(R.string.ok), (d, w) -> onDuplicateDismissed(d,w));
                dialog.setCancelable(false);
                dialog.show();
                return;
            }
        }
        startUpdateCheck();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Success needs the first entry to be the storage permission with grant result 0
        // (PackageManager.PERMISSION_GRANTED); empty result arrays are treated as a refusal.
        if (requestCode == 66) {
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == 0) {
                ToastUtils.warning(this, "تم منح التصريح").show();
                updateChecker.checkPermissions();
            }
            else {
                // A refusal shows a non-cancelable dialog: OK asks for the permission again
                // through onStoragePermissionConfirmed, and Cancel finishes the activity.
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_required));
                builder.setMessage(getString(R.string.msg_need_access_storage_for_update));
                builder.setPositiveButton(getString(R.string.ok), (d, w) -> onStoragePermissionConfirmed(d,w));
                builder.setNegativeButton(getString(R.string.cancel), (d, w) -> onStoragePermissionDenied(d,w));
                builder.setCancelable(false);
                builder.show();
            }
        }
    }
}
