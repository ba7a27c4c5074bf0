package app.callbacks;

import android.net.Uri;

/**
 * Profile image upload outcomes: the upload failed, the server refused it, the profile was not
 * updated, or the image was uploaded to the given URI.
 */
public interface UploadCallback {
    void onUploadFailed();

    void onError(String error);

    void onProfileNotUpdated();

    void onUploaded(Uri uri);
}
