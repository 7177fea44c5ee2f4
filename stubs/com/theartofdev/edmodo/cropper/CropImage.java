// Stand-in for the edmodo image cropper: starts CropImageActivity for result (request code 203),
// which crops the picked image (c: aspect ratio, e: minimum size, f: start; g: the result's uri).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

public class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        // A null intent gives a result whose uri is null here, while the library returns null for
        // it.
        return new ActivityResult(data == null ? null : data.getData());
    }

    public static class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.setData(source);
        }

        public ActivityBuilder c(int aspectRatioX, int aspectRatioY) {
            intent.putExtra("aspect_x", aspectRatioX).putExtra("aspect_y", aspectRatioY);
            return this;
        }

        public ActivityBuilder e(int minWidth, int minHeight) {
            intent.putExtra("min_width", minWidth).putExtra("min_height", minHeight);
            return this;
        }

        public ActivityBuilder setInitialCropWindowRectangle(Rect rect) {
            intent.putExtra("rect", rect);
            return this;
        }

        public void f(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri g() {
            return uri;
        }
    }
}
