/*
 * Lets a signed-in user change their display name and profile picture; for a signed-out user the
 * controls are disabled and the icon is hidden. A name edit flows from the edit dialog through
 * saveUsername to AuthSession.updateName, whose task ends in onUsernameUpdated. An icon edit
 * starts the crop activity, and SettingsActivity hands its result to handleImageResult, which
 * shows the progress dialog and starts the upload. Each upload outcome turns that same dialog into
 * a success or error state.
 */
package com.dorteza.animex.android.settings.sections;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.callbacks.UploadCallback;
import app.anime.request.AuthSession;
import app.anime.request.ProfileUploader;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.dorteza.animex.android.utils.ThemeUtils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Profile name and icon editing. Upload callbacks arrive through UploadCallback, and one shared
 * progressDialog reports the outcome.
 */
public class ProfileSection implements UploadCallback {
    private final SettingsActivity activity;
    private final TextView usernameText;
    private final TextView editIconText;
    private final CircleImageView userIconView;
    private final AuthSession userSession;
    /**
     * Last name known to be saved. It is seeded from the session and replaced only after a
     * successful update, and both the edit dialog's prefill and the unchanged-name check read it.
     */
    private String username;
    /**
     * Null until the first save or upload. After that it keeps its last alert type, which
     * showUpdatingDialog checks to decide whether to rebuild it.
     */
    private SweetAlertDialog progressDialog;



    private ProfileSection(SettingsActivity activity) {
        this.activity = activity;

        usernameText = activity.findViewById(R.id.activity_settings_edit_username);
        editIconText = activity.findViewById(R.id.activity_settings_edit_icon);
        userIconView = activity.findViewById(R.id.activity_settings_user_icon);

        userSession = new AuthSession();
        // Listeners are attached only for a signed-in user, and the icon is loaded only when the
        // session has a photo URL.
        if (userSession.isSignedIn()) {
            if (userSession.getPhotoUrl() != null)
                Picasso.get().load(userSession.getPhotoUrl()).into(userIconView);

            username = userSession.getDisplayName();
            usernameText.setOnClickListener(this::onUsernameClick);
            editIconText.setOnClickListener(view -> {
                CropImage.ActivityBuilder builder = CropImage.activity();
                builder.setGuidelines(CropImageView.Guidelines.ON);
                // Equal sides give a 1:1 crop, drawn as an oval. Starting from the activity makes
                // the result arrive in that activity's onActivityResult.
                builder.setAspectRatio(140, 140);
                builder.setCropShape(CropImageView.CropShape.OVAL);
                builder.start(activity);
            });
        } else {
            userIconView.setEnabled(false);
            editIconText.setEnabled(false);
            usernameText.setEnabled(false);
            userIconView.setVisibility(View.GONE);

            usernameText.setTextColor(activity.getResources().getColor(R.color.disable_color));
            editIconText.setTextColor(activity.getResources().getColor(R.color.disable_color));
        }
    }

    private int resolveThemeColor(int attr) {
        return ThemeUtils.resolveThemeAttribute(activity, attr);

    }

    private void onUsernameClick(View v) {
        showEditUsernameDialog();
    }


    //**********************************************************************************************//


    private void onUsernameUpdated(String newName, Task<Void> task) {
        // Makes the dialog dismissable again, then shows success or error. username changes only
        // on success, so a failed update keeps the old name for the next edit.
        progressDialog.setCancelable(true);

        if (task.isSuccessful()) {
            username = newName;
            progressDialog.setTitleText(activity.getString(R.string.update_successful));
            progressDialog.hideConfirmButton();
            progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

        } else {
            progressDialog.setTitleText(activity.getString(R.string.error_updating_profile));
            progressDialog.hideConfirmButton();
            progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    private void saveUsername(EditText editText, SweetAlertDialog sweetDialog) {
        // The input is trimmed. An empty or unchanged name returns without closing the edit
        // dialog, so the user can keep typing; for example, " abc " against a stored "abc" counts
        // as unchanged.
        String newUsername = editText.getText().toString().trim();

        if (newUsername.isEmpty())
            return; 

        else if (newUsername.equals(username))
            return; 

        else {
            // The edit dialog closes and the progress dialog is shown before the request starts,
            // because the request's callback later updates that dialog.
            sweetDialog.dismissWithAnimation();
            showUpdatingDialog();
            progressDialog.show();

            userSession.updateName(activity, newUsername, task -> onUsernameUpdated(newUsername, task));
        }
    }

    /**
     * Sets the static SweetAlertDialog.DARK_STYLE from the theme mode. Because it is shared by all
     * instances, it must run before each dialog is built, and the edit dialog reads it for its
     * text colour.
     */
    private void updateDialogTheme() {
        // 2 = light mode
        SweetAlertDialog.DARK_STYLE = (ThemeUtils.getThemeMode(activity) != 2);
    }
    //创建
    public static ProfileSection create(SettingsActivity activity) {
        return new ProfileSection(activity);
    }

    private void showUpdatingDialog() {
        // A new dialog is built when none exists or getAlertType() differs from PROGRESS_TYPE.
        // Otherwise the current one is reused as is.
        if (progressDialog == null || progressDialog.getAlertType() != SweetAlertDialog.PROGRESS_TYPE) {
            updateDialogTheme();

            progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.setTitleText(activity.getString(R.string.updating));
            // Not cancelable while a request runs; each result handler makes it cancelable again.
            progressDialog.setCancelable(false);
        }

    }

    private void showEditUsernameDialog() {
        updateDialogTheme();

        // Built right after updateDialogTheme. The text colour below reads the same flag, so the
        // text is white on the dark style and black on the light one.
        SweetAlertDialog sweetDialog = new SweetAlertDialog(activity);
        sweetDialog.setTitleText(activity.getString(R.string.edit_username));

        EditText editText = new EditText(activity);
        editText.setHint(activity.getString(R.string.enter_the_new_username));
        editText.setHintTextColor( resolveThemeColor(R.attr.text_color_hint));
        editText.setTextColor(SweetAlertDialog.DARK_STYLE ? Color.WHITE : Color.BLACK);

        if (username != null) editText.setText(username);

        sweetDialog.setCustomView(editText);
        // The confirm button hands this dialog to saveUsername, which closes it only for a new,
        // non-empty name.
        sweetDialog.setConfirmButton(activity.getString(R.string.edit), sweetAlertDialog -> saveUsername(editText, sweetAlertDialog));
        sweetDialog.setConfirmButtonBackgroundColor( resolveThemeColor(R.attr.button_background));
        sweetDialog.setConfirmButtonTextColor( resolveThemeColor(R.attr.button_text_color));
        sweetDialog.show();
    }


    //**********************************************************************************************//


    @Override
    public void onError(String errorMessage) {
        // A null message falls back to the generic unknown-error text. When no progress dialog
        // exists yet, nothing is shown.
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.setTitleText(errorMessage == null ? activity.getString(R.string.unknown_error) : errorMessage);
            progressDialog.hideConfirmButton();
            progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    @Override
    public void onUploadFailed() {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.setTitleText(activity.getString(R.string.failed_on_upload_user_profile_icon));
            progressDialog.hideConfirmButton();
            progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    @Override
    public void onProfileNotUpdated() {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.setTitleText(activity.getString(R.string.error_updating_profile));
            progressDialog.hideConfirmButton();
            progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    @Override
    public void onUploaded(Uri fileUri) {
        // The session photo is set to the uploaded URI with no completion callback, so the
        // dialog's success state reflects only the upload.
        userSession.updatePhoto(fileUri, null);

        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.setTitleText(activity.getString(R.string.update_successful));
            progressDialog.hideConfirmButton();
            progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }

        // The cached image for this URI is invalidated, and the new one is loaded with memory and
        // network caching skipped, so an upload that reuses the same URI still shows the new
        // picture.
        Picasso.get().invalidate(fileUri);

        RequestCreator creator = Picasso.get().load(fileUri);
        creator.memoryPolicy(MemoryPolicy.NO_CACHE);
        creator.networkPolicy(NetworkPolicy.NO_CACHE);
        creator.into(userIconView);
    }


    //**********************************************************************************************//

    public void handleImageResult(int requestCode, int resultCode, Intent data) {
        // Acts only on an OK result from the crop activity that carries data; other request codes
        // and cancelled crops are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = CropImage.getActivityResult(data).getUri();

            // A null URI goes to onUploadFailed, which shows a message only if a progress dialog already
            // exists.
            if (imageUri == null) {
                onUploadFailed();
                return;
            }

            // The dialog is shown before the upload starts so the callbacks have a dialog to
            // update.
            showUpdatingDialog();
            progressDialog.show();

            // Uploads to the fixed profile-icon URL under the user's uid, with this object
            // receiving the outcome.
            ProfileUploader.uploadProfileImage(activity,
          ProfileUploader.PROFILE_ICON_UPLOAD_URL,
                    userSession.getUid(), imageUri, this);
        }
    }
}
