/*
 * Shares all of a Memory's pictures to Facebook as one multi-photo post, and logs the user out of
 * Facebook. Sharing needs a current access token: each picture's largest image is downloaded with
 * Picasso, the bitmaps are wrapped in one SharePhotoContent, and that content is shown in a
 * ShareDialog tied to the given Activity.
 */
package com.veltavo.android.proxy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Picture;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Helper to share a memory's photos to Facebook and to log out of Facebook.
 */
public class FacebookShareHelper {

    private static final String TAG = "FacebookShareHelper";

    public static final List<String> READ_PERMISSIONS;
    static {
        READ_PERMISSIONS = new ArrayList<>();
        READ_PERMISSIONS.add("email");
    }

    /**
     * Returns null on every path, because the outcome is the dialog rather than a value; nothing
     * happens without a current token or with a null or empty picture list.
     */
    public static JSONObject shareMemoryPhotos(Memory memory, Activity activity) {
        if (AccessToken.getCurrentAccessToken() != null && memory.getPictures() != null && memory.getPictures().size() > 0) {
            final List<SharePhoto> photos = new ArrayList<> ();
            for (final Picture picture : memory.getPictures()) {
                Bitmap bitmap = null;

                final String sourceURL = picture.getLargestImage().getSourceURL();
                try {
                    // Picasso's get() loads synchronously and blocks until the image arrives; an
                    // IOException is swallowed and leaves bitmap null.
                    bitmap = Picasso.get().load(sourceURL).get();
                } catch (IOException ignored) {
                }

                // One failed download aborts the whole share, even if earlier pictures loaded: if
                // the third of five fails, no dialog is shown.
                if (bitmap == null) {
                    Log.e(TAG, "Error uploading Facebook photo: bitmap is null");
                    return null;
                }

                photos.add(new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build());
            }

            final SharePhotoContent content = new SharePhotoContent.Builder()
                    .setPhotos(photos)
                    .build();

            final ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }

        return null;
    }

    public static void logoutFacebook() {
        // Without a current token there is nothing to log out of, so the call is skipped.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            Log.v(TAG, "Facebook now unregistered.");
        }
    }
}
