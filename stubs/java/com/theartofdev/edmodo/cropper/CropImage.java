// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper.CropImage): starts CropImageActivity, which
// lets the user pick an image, crops it and returns the cropped file's Uri through onActivityResult.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /** A builder for picking and cropping an image. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result carried by the data of a CROP_IMAGE_ACTIVITY_REQUEST_CODE result; null for null data. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null)
            return null;
        // Only the Uri and the error are filled; the library's result also carries the original
        // image and the crop rectangle.
        return new ActivityResult(data.<Uri>getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {

        private int aspectRatioX;
        private int aspectRatioY;

        private ActivityBuilder() {
        }

        /** Only changes the look of the crop frame, which this stand-in does not show. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** Crops to aspectRatioX:aspectRatioY; without it the whole image is kept. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0)
                throw new IllegalArgumentException("Both aspect ratio values must be above 0");
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /** Only changes the look of the crop frame: the saved image is its bounding rectangle. */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        /** The result arrives in activity.onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            // The user cannot move or resize the crop; the largest centred area is taken, unlike
            // the library's crop screen.
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult extends CropImageView.CropResult {

        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }
    }
}
