// Stand-in for the edmodo image cropper: crops the image it is given to the crop rectangle (or, with
// none, to the centred aspect ratio), saves it as a JPEG in the cache and returns its uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bitmap source;
            // No crop screen is shown: the image is cropped at once and the activity finishes,
            // where the library lets the user move the crop window; the min_width and min_height
            // extras are never read.
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            Rect rect = getIntent().getParcelableExtra("rect");
            if (rect == null) {
                rect = centred(source.getWidth(), source.getHeight(),
                        getIntent().getIntExtra("aspect_x", 1), getIntent().getIntExtra("aspect_y", 1));
            }
            if (!rect.intersect(0, 0, source.getWidth(), source.getHeight())) {
                rect.set(0, 0, source.getWidth(), source.getHeight());
            }
            Bitmap cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static Rect centred(int width, int height, int aspectX, int aspectY) {
        if (height * aspectX > width * aspectY) {
            int h = width * aspectY / aspectX;
            return new Rect(0, (height - h) / 2, width, (height + h) / 2);
        }
        int w = height * aspectX / aspectY;
        return new Rect((width - w) / 2, 0, (width + w) / 2, height);
    }
}
