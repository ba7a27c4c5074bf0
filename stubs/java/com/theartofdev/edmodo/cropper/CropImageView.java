// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper.CropImageView): the crop options and the
// result type the app uses. The stand-in crops without an on-screen frame (see CropImageActivity).
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * Not a View and cannot be built; each enum holds only the value the app uses, unlike the
 * library's.
 */
public class CropImageView {

    private CropImageView() {
    }

    /** Guide lines drawn in the crop frame. */
    public enum Guidelines {
        ON
    }

    /** The shape of the crop frame; the saved image is the frame's bounding rectangle. */
    public enum CropShape {
        OVAL
    }

    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image file, or null when cropping failed. */
        public Uri getUri() {
            return uri;
        }

        /** Why cropping failed, or null. */
        public Exception getError() {
            return error;
        }
    }
}
