/*
 * Lets the user pick, crop and upload a new profile header image, then reports the new URL back to
 * the caller. onCreate reads the uid and current header URL from the launching intent and builds a
 * progress dialog that cannot be cancelled. btnAddPhoto opens the crop screen, and
 * onActivityResult takes the cropped file, shows the dialog and hands the file to ProfileUploader.
 * Each of the four upload callbacks dismisses the dialog. Only onUploaded sets a result: code 101,
 * with the new URL under NEW_HEADER_IMAGE, which is what ProfileActivity checks for.
 */
package com.dorteza.animex.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.callbacks.UploadCallback;
import app.anime.request.ProfileUploader;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.StyledProgressDialog;
import com.dorteza.animex.android.utils.ToastUtils;

public class EditProfileActivity extends BaseActivity {


    private ImageView headerImage;
    private String userId;

    private StyledProgressDialog progressDialog;




    /**
     * Click handler from the layout; it starts the crop screen with guidelines shown, and the crop
     * outcome comes back in onActivityResult under the crop request code.
     */
    public void btnAddPhoto(View view){

        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setGuidelines((CropImageView.Guidelines.ON)).start(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        //203: the crop image activity request code
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // The crop result is read before resultCode is checked because both branches use it:
            // success needs its Uri and the error branch needs its error. Any other result code,
            // such as a cancel, does nothing.
            final CropImageView.CropResult result =  CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK){

                final Uri resultUri = result.getUri();

                // The dialog was made non-cancelable in onCreate, so it stays on screen until one
                // of the callbacks below dismisses it.
                progressDialog.show();

                ProfileUploader.uploadProfileImage(this,
                        ProfileUploader.PROFILE_HEADER_UPLOAD_URL,
                        userId,
                        resultUri,
                        new UploadCallback() {
                            @Override
                            public void onError(String error) {
                                ToastUtils.normalWithDuration(getApplicationContext(),
                                        (error == null) ? getString(R.string.unknown_error) : error, Toast.LENGTH_LONG).show();

                                progressDialog.dismiss();
                            }

                            @Override
                            public void onUploadFailed() {

                                ToastUtils.normalWithDuration(getBaseContext(),
                                        getString(R.string.failed_on_upload_image), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onProfileNotUpdated() {
                                ToastUtils.normalWithDuration(getApplicationContext(),
                                        getString(R.string.error_updating_profile), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onUploaded(Uri uri) {
                                ToastUtils.warning(getApplicationContext(),
                                        getString(R.string.update_successful)).show();

                                progressDialog.dismiss();

                                //update our Image View header
                                Picasso.get()
                                        .load(resultUri)
                                        .into(headerImage);

                                //send the new uri back to the profile activity
                                Intent intent = new Intent();
                                // The header view shows the local cropped file, while the caller
                                // gets the URL returned by the upload. The key and the code 101
                                // must match what ProfileActivity checks for request 99. If no
                                // upload succeeds, no result is set, and the caller receives the
                                // default canceled result.
                                intent.putExtra("NEW_HEADER_IMAGE", uri.toString());

                                setResult(101, intent);

                            }
                        });


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                //204: the crop image activity error result code
                result.getError().printStackTrace();
                ToastUtils.normal(this, getString(R.string.error_happened)).show();
            }
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        setTitle(getString(R.string.edit_profile));

        headerImage = findViewById(R.id.activity_edit_profile_header_image);
        //the information was sent from the profile activity

        Intent intent = getIntent();
        // These extras come from ProfileActivity.createIntent, where "non" is the default meaning
        // no header, so only a real URL is loaded into the view.
        String header = intent.getStringExtra("header_url");

        userId = intent.getStringExtra("uid");
        if (header != null && !header.equals("non")){
            Picasso.get()
                    .load(header)
                    .into(headerImage);
        }

        progressDialog = new StyledProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.updating));
        progressDialog.setCancelable(false);


    }


}
