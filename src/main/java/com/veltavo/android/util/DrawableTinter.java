/*
 * Static helpers for images and media files that share no state. One group works on bitmaps and
 * drawables: recoloring with a color-matrix filter, cropping a width-scaled bitmap around an
 * asynchronously computed vertical centre, and decoding a subsampled bitmap. decodeScaledBitmap
 * rotates that bitmap through getExifRotation and orientationToDegrees. Another group serves
 * uploads: ImageUploader takes its randomized remote names from buildUploadName and its capture
 * folder from getPicturesDirectory. loadVideoThumbnail loads a Picasso thumbnail and falls back to
 * a second URL if the first fails.
 */
package com.veltavo.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.veltavo.android.model.Video;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import d.b.c.a.b.a;
import d.b.c.a.b.c_2;

import java.io.File;
import java.io.IOException;

public class DrawableTinter {
    public static Drawable tint(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the color filter does not spread to other
        // drawables loaded from the same resource.
        drawable.mutate();
        // Each channel is masked and divided as an int before becoming a float, which leaves it on
        // a 0..255 scale for the matrix's offset column. For example, 0x800000 gives 8388608/65535
        // = 128, and 0x8000 gives 32768/255 = 128.
        float red = (color & 0xff0000) / 0xffff;
        float green = (color & 0xff00) / 0xff;
        float blue = color & 0xff;
        // With a scale of 1 the source alpha passes through unchanged.
        float alphaScale = 1;

        // In this 4x5 color matrix, each color row ignores the source RGB and takes the constant
        // in its last column. The fourth row keeps the source alpha times alphaScale, so the shape
        // stays and only its color changes.
        float[] matrix = { 0, 0, 0, 0, red
                ,0, 0, 0, 0, green
                ,0, 0, 0, 0, blue
                ,0, 0, 0, alphaScale, 0 };

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(matrix);
        // The same drawable instance is changed in place and returned.
        drawable.setColorFilter(f);
        return drawable;
    }

    public static void tintImageView(Context context,ImageView imageView,int resource){
        // The color resource id is resolved to an ARGB int. tint then mutates the view's current
        // drawable, so the view must already hold a non-null drawable.
        int color = context.getResources().getColor(resource);
        Drawable d = tint(imageView.getDrawable(),color);
        imageView.setImageDrawable(d);
    }


    public static void setCenteredBitmap(final Bitmap originalBitmap, final int width, final int height, final ImageView imageView) {

        // Scales to the requested width while keeping the aspect ratio, multiplying before
        // dividing so the integer math keeps precision. For example, a 1000x2000 bitmap with width
        // 500 becomes 500x1000.
        final Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, width, originalBitmap.getHeight() * width / originalBitmap.getWidth(), true);

        // The resized bitmap goes into the asynchronous call chain. The success lambda gets a list
        // and sets the image. The failure lambda is empty, so on failure the ImageView keeps
        // whatever it already showed.
        c_2.a().A(d.b.c.a.a.a.a(resizedBitmap,0)).f(faces -> {
            // A crop happens only when the scaled bitmap is taller than the target and the list is
            // non-empty. Otherwise the view shows the whole bitmap.
            if (resizedBitmap.getHeight() > height && faces.size()>0) {
                int yFaceSum = 0;
                for(a face: faces) {
                    yFaceSum += face.a().centerY();
                }
                // The crop window's top is set so the mean centerY sits in its middle. For
                // example, centres 300 and 500 average to 400, and with height 200 the window
                // starts at 300.
                int yCenter = yFaceSum/faces.size();
                int jumpToY = yCenter - height / 2;

                // The top is clamped to the range 0..(bitmapHeight - height), so the window stays
                // inside the bitmap. For a 1000-pixel bitmap and height 200, a computed top of 900
                // becomes 800.
                if (jumpToY < 0) {
                    jumpToY = 0;
                }
                if (jumpToY > resizedBitmap.getHeight() - height) {
                    jumpToY = resizedBitmap.getHeight() - height;
                }

                // The crop spans the full scaled width, because the bitmap was already scaled to
                // exactly that width.
                Bitmap justFaces = Bitmap.createBitmap(resizedBitmap, 0, jumpToY, width, height);
                imageView.setImageBitmap(justFaces);
            }else {
                // When no crop was made, CENTER_CROP lets the view trim the bitmap around its
                // centre instead.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(resizedBitmap);
            }
        }).d(e->{

        });
    }

    /**
     * The name is the device's ANDROID_ID, then three hyphen-separated random 15-character
     * segments, then the local file's extension. For example, a file named photo.jpg gives
     * "<id>-<15>-<15>-<15>.jpg".
     */
    public static String buildUploadName(ContentResolver contentResolver, File imgFile) {
        String deviceId = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID);

        String result = deviceId;
        result += "-" + RandomStrings.randomAlphanumeric(15);
        result += "-" + RandomStrings.randomAlphanumeric(15);
        result += "-" + RandomStrings.randomAlphanumeric(15);
        // The extension includes the dot, so the file name must contain a dot for lastIndexOf to
        // give a usable index.
        String extension = imgFile.getName().substring(imgFile.getName().lastIndexOf("."));
        result = result + extension;

        return result;
    }

    /**
     * Returns a folder named after the application_name string under the public Pictures
     * directory. It returns null when external storage is not mounted or when the folder can
     * neither be created nor already exists.
     */
    public static File getPicturesDirectory(Context context) {
        String state = Environment.getExternalStorageState();
        String TAG = "ImageUtils";

        File folder = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String albumName = context.getString(R.string.application_name);
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);

            boolean created = folder.mkdirs();
            // mkdirs() also returns false when the folder already exists, so the exists() check is
            // what tells a real failure apart.
            if(!created && !folder.exists()){
                Log.d(TAG,"failed to create directory");
                return null;
            }
        } else {
            Log.v(TAG, "External storage is not mounted READ/WRITE.");
        }
        return folder;
    }

    /**
     * Returns 0 when the file cannot be read, and also for the default orientation value 1.
     */
    public static float getExifRotation(String path) {
        ExifInterface exif = null;
        float degreesRotated = 0.0f;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            degreesRotated = DrawableTinter.orientationToDegrees(orientation);


        } catch (IOException e) {
            e.printStackTrace();
        }

        return degreesRotated;
    }

    /**
     * Only the three pure rotations map to angles. Every other EXIF value, including the mirrored
     * ones, yields 0.
     */
    public static float orientationToDegrees(int orientation) {
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90.0f;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180.0f;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270.0f;
            default:
                return 0.0f;
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row. Any exception, such as a null cursor or
     * an empty result, falls back to the Uri's own path.
     */
    public static String getFilePath(Uri uri, Context context) {
        String result;
        String[] projection = { MediaStore.Images.Media.DATA };
        try {
            Cursor cursor = context.getContentResolver()
                    .query(uri, projection, null, null, null);
            cursor.moveToFirst();
            result = cursor.getString(cursor
                    .getColumnIndex(projection[0]));
            cursor.close();
        } catch(Exception e) {
            result = uri.getPath();
        }

        return result;
    }

    /**
     * Decodes a bitmap from a local file
     * @param uri The Uri of the file
     * @param reqWidth The desired width of the bitmap to output
     * @param reqHeight The desired height of the bitmap to output
     * @param applyExifRotation true if the bitmap should be rotated to match its EXIF orientation
     *
     * @return the bitmap
     */
    public static Bitmap decodeScaledBitmap(Uri uri, int reqWidth, int reqHeight, boolean applyExifRotation) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in outWidth and outHeight without allocating pixels. Those
        // sizes are used to choose inSampleSize before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);

        float degreesToRotate = DrawableTinter.getExifRotation(uri.getPath());

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The sample size comes from the shorter side: height for landscape images, width
        // otherwise. For example, 4000x3000 requested at 1000x1000 gives round(3000/1000) = 3.
        if(height > reqHeight || width > reqWidth) {
            if(width > height) {
                inSampleSize = Math.round((float) height/reqHeight);
            } else {
                inSampleSize = Math.round((float) width/reqWidth);
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        Bitmap bitmap =  BitmapFactory.decodeFile(uri.getPath(), options);
        // The EXIF angle is read unconditionally but applied only when requested and non-zero.
        // createBitmap with the matrix returns a rotated copy, whose width and height are swapped
        // for 90 and 270 degrees.
        if(applyExifRotation) {
            Matrix m = new Matrix();
            if(degreesToRotate != 0) {
                m.preRotate(degreesToRotate);
                bitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true); //rotating bitmap
            }
        }


        return bitmap;
    }

    /**
     * Nothing loads when context is null. The listener runs only when the primary load fails, and
     * it then loads the secondary URL into the same view through the shared Picasso instance.
     */
    public static void loadVideoThumbnail(Video video, ImageView imageView, Context context)
    {
        if(context != null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.listener((picasso, uri, exception) -> {
                if(context != null) {
                    Picasso p = Picasso.get();
                    //Load the secondary thumbnail if the primary image fails to load
                    p.load(video.getSecondaryYouTubeThumbnailUrl()).into(imageView);
                }
            });
            builder.build().load(video.getPrimaryYouTubeThumbnailUrl()).into(imageView);
        }
    }
}
