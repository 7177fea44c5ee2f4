// Stand-in for FishBun: the picker entry under its minified name a; e(activity) starts a builder
// whose k() opens PickerActivity for result (request code 27, picked uris in "intent_path").
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.sangcomz.fishbun.image.ImageLoader;
import com.sangcomz.fishbun.ui.picker.PickerActivity;

public class a {
    public static final int ALBUM_REQUEST_CODE = 27;

    /** The settings of the picker that was started last. */
    public static Builder current;

    public static Builder e(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        public ImageLoader imageLoader;
        public int maxCount = 10;
        public String limitMessage;
        public int actionBarColor, statusBarColor, titleColor;
        public boolean lightStatusBar, flagE, flagH;
        public Drawable drawableD, drawableF, drawableG;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder d(ImageLoader loader) {
            imageLoader = loader;
            return this;
        }

        public Builder d(Drawable drawable) {
            drawableD = drawable;
            return this;
        }

        public Builder e(boolean value) {
            flagE = value;
            return this;
        }

        public Builder f(Drawable drawable) {
            drawableF = drawable;
            return this;
        }

        public Builder g(Drawable drawable) {
            drawableG = drawable;
            return this;
        }

        public Builder h(boolean value) {
            flagH = value;
            return this;
        }

        /** The most images that can be picked. */
        public Builder i(int count) {
            maxCount = count;
            return this;
        }

        /** The message shown when the most images are picked. */
        public Builder l(String message) {
            limitMessage = message;
            return this;
        }

        /**
         * PickerActivity here reads only actionBarColor, while FishBun also colors the status bar
         * from these settings.
         */
        public Builder b(int actionBarColor, int statusBarColor, boolean lightStatusBar) {
            this.actionBarColor = actionBarColor;
            this.statusBarColor = statusBarColor;
            this.lightStatusBar = lightStatusBar;
            return this;
        }

        /**
         * Kept but never shown here, while FishBun colors the action bar title with it.
         */
        public Builder c(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public void k() {
            current = this;
            activity.startActivityForResult(new Intent(activity, PickerActivity.class), ALBUM_REQUEST_CODE);
        }
    }
}
