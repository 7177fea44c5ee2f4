/*
 * Runs the flow for one media selection: pick or capture an image or video, optionally crop it,
 * upload it to an S3 bucket chosen by mediaType, then register the uploaded key with the API. The
 * hosting activity must forward onRequestPermissionsResult and onActivityResult. The request codes
 * link each launched intent to the branch that handles its result, and every branch ends in
 * startUpload. UploadTask fetches a token and uploads in the background. When its transfer
 * completes, it starts PictureSaveTask or VideoSaveTask, which reports through the callbacks and
 * stores the resulting Picture or UserVideo. imagePath, videoPath, pendingMedia and uploadTask
 * carry state between these steps, so the launcher must run before its result handler.
 */
package com.veltavo.android.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.UploadToken;
import com.veltavo.android.model.UserVideo;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.S3Uploader;
import com.veltavo.android.proxy.UploadTokenCache;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUploader {

    /**
     * Set by captureImage before the camera opens, and read back when result code 2 arrives.
     */
    private String imagePath;
    private AppCompatActivity activity;
    private String mediaType;
    /**
     * Set by captureVideo or pickVideo to a freshly created empty file. The result branches for
     * codes 4 and 5 upload that file, and code 5 first copies the picked content into it.
     */
    private String videoPath;
    /**
     * Non-null while an upload is running, and cleared in UploadTask.onPostExecute. startUpload
     * uses it to refuse a second concurrent upload.
     */
    private UploadTask uploadTask;
    private UploadProgressListener progressListener;
    private ActionCallback startListener;
    private CompletionCallbacks resultListener;
    /**
     * Replaced on each startUpload. The save tasks read the local path from it and move its status
     * to SAVED.
     */
    private PendingMedia pendingMedia;
    private Picture picture;
    private UserVideo userVideo;
    private final String tag = "MediaUploadUtility";
    /**
     * When true, images whose aspect ratio is not exact are sent to the cropper instead of
     * straight to upload.
     */
    private boolean checkDimensions = false;

    public interface ActionCallback {
        void onUploadStarted();
    }

    public interface CompletionCallbacks {
        void onSuccess();
        void onError(MySeatApiException error);
    }

    /**
     * Receives progress and transfer events from the S3 progress listener. Every call is posted to
     * the UI thread.
     */
    public interface UploadProgressListener {
        void onSaving();
        // The transfer ended unfinished (S3's failed event); success comes through onSuccess.
        void onTransferFailed();
        void onError(MySeatApiException exception);
        /**
         * Receives whole percentages below 100 only.
         */
        void onProgress(int percentage);
    }

    public ImageUploader(AppCompatActivity activity,
                         String mediaType,
                         ActionCallback startListener,
                         UploadProgressListener progressListener,
                         CompletionCallbacks resultListener) {
        // checkDimensions stays false with this constructor.
        this.mediaType = mediaType;
        this.activity = activity;
        this.startListener = startListener;
        this.progressListener = progressListener;
        this.resultListener = resultListener;
    }

    public ImageUploader(AppCompatActivity activity,
                         String mediaType,
                         ActionCallback startListener,
                         UploadProgressListener progressListener,
                         CompletionCallbacks resultListener,
                         boolean checkDimensions) {
        this(activity, mediaType, startListener, progressListener, resultListener);
        this.checkDimensions = checkDimensions;
    }

    private void captureImage() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";

        File image;
        try {
            // If getPicturesDirectory returns null, createTempFile falls back to the system temp
            // directory.
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    DrawableTinter.getPicturesDirectory(activity)        /* directory */
            );
        } catch (IOException e) {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setMessage("Error creating file.");
            ad.setPositiveButton(R.string.ok, (dialog, arg1) -> dialog.dismiss());
            ad.create().show();

            // On failure an error dialog is shown and the camera is not launched.
            return;
        }

        imagePath = image.getAbsolutePath();

        // The authority must match a FileProvider declared for this package, so the camera app can
        // write to the file through a content Uri.
        String authorities = activity.getApplicationContext().getPackageName() + ".provider";
        Uri fileUri = FileProvider.getUriForFile(activity, authorities,
                image);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Request code 2 is also the permission request code, and onActivityResult handles it as a
        // captured image.
        activity.startActivityForResult(takePictureIntent, 2);
    }

    private void captureVideo() {
        File video = createVideoFile();
        if(video == null) {
            return;
        }

        videoPath = video.getAbsolutePath();

        String authorities = activity.getApplicationContext().getPackageName() + ".provider";
        Uri fileUri = FileProvider.getUriForFile(activity, authorities,
                video);

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        activity.startActivityForResult(takeVideoIntent, 4);
    }

    /**
     * Only the team_video media type picks videos; for every other type this method does nothing.
     */
    private void pickVideo() {
        if(mediaType.equals("team_video")) {
            File video = createVideoFile();
            if(video == null) {
                return;
            }
            videoPath = video.getAbsolutePath();

            Intent pickVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickVideoIntent.setType("video/*");
            activity.startActivityForResult(pickVideoIntent, 5);
        }
    }

    /**
     * Stops at the first denied entry, and shows the camera message if that entry is CAMERA,
     * otherwise the storage message. An empty grantResults array returns true.
     */
    private boolean permissionsGranted(String[] permissions, int[] grantResults) {
        for(int i=0; i<grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if(permissions[i].equals(Manifest.permission.CAMERA)) {
                    Toast.makeText(activity, R.string.permission_camera, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.permission_local_access, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        return true;
    }

    private void pickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        activity.startActivityForResult(pickPhoto, 1);
    }

    /**
     * Opens the cropper with an initial window that is centred and as large as fits the target
     * ratio. With the 9/16 values, a 1080x1920 image gets finalHeight 1080*9/16 = 607, spanning
     * rows 656..1263. A 2000x1000 image instead gets finalWidth 1000*16/9 = 1777, spanning columns
     * 111..1888.
     */
    private void cropImage(Uri uri, String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        Rect rect;
        if(imageHeight >= imageWidth * getAspectWidth() /  getAspectHeight()) {
            //Height is too large
            int finalHeight = imageWidth * getAspectWidth() /  getAspectHeight();
            rect = new Rect(0, (imageHeight-finalHeight)/2, imageWidth, (imageHeight+finalHeight)/2);
        } else {
            //Width is too large
            int finalWidth = imageHeight * getAspectHeight() / getAspectWidth();
            rect = new Rect((imageWidth - finalWidth)/2, 0, (imageWidth + finalWidth)/2, imageHeight);
        }

        // The cropper is given the aspect values (height getter first), the minimum sizes and the
        // starting rectangle. Its result returns with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
                .c(getAspectHeight(), getAspectWidth())
                .e(getMinWidth(), getMinHeight())
                .setInitialCropWindowRectangle(rect)
                .f(activity);
    }

    /**
     * The values depend on whether mediaType is "user", then on the device type and version code
     * from GameConfig. The paired getters must use the same conditions so their ratios stay
     * consistent.
     */
    private int getAspectWidth() {
        if(mediaType.equals("user")) {
            return 1;
        } else if(GameConfig.getDeviceType(activity) == 3
                && GameConfig.getVersionCode(activity) != 528) {
            return 208;
        } else {
            return 9;
        }
    }

    private int getAspectHeight() {
        if(mediaType.equals("user")) {
            return 1;
        } else if(GameConfig.getDeviceType(activity) == 3
                && GameConfig.getVersionCode(activity) != 528) {
            return 620;
        } else {
            return 16;
        }
    }

    /**
     * The cropped-result check in onActivityResult uses these minimums. The value 0 for "user"
     * means a user picture never fails that check.
     */
    private int getMinHeight() {
        if(mediaType.equals("user")) {
            return 0;
        } else if(GameConfig.getDeviceType(activity) == 3
                && GameConfig.getVersionCode(activity) != 528) {
            return 302;
        } else {
            return 507;
        }
    }

    /**
     * Non-user types require 900, which is the same width hard-coded into the too-small message.
     */
    private int getMinWidth() {
        if(mediaType.equals("user")) {
            return 0;
        } else {
            return 900;
        }
    }

    /**
     * Works like captureImage's file creation but with an ".mp4" suffix. It returns null after
     * showing the error dialog, and callers then stop.
     */
    private File createVideoFile() {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "VID_" + timeStamp + "_";

        File image;
        try {
            image = File.createTempFile(
                    videoFileName,  /* prefix */
                    ".mp4",         /* suffix */
                    DrawableTinter.getPicturesDirectory(activity)        /* directory */
            );
        } catch (IOException e) {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setMessage("Error creating file.");
            ad.setPositiveButton(R.string.ok, (dialog, arg1) -> dialog.dismiss());
            ad.create().show();

            return null;
        }

        return image;
    }


    /**
     * Only one UploadTask runs at a time. A call while one is running is ignored.
     * onPostExecute clears uploadTask so the next call can start.
     */
    private void startUpload(String fileToUpload) {

        if (uploadTask != null && !uploadTask.isCancelled()) {
            return;
        }

        // The start callback fires before the pending media record and the task are created.
        if(startListener != null) {
            startListener.onUploadStarted();
        }

        // save media as a pending media
        pendingMedia = new PendingMedia();
        pendingMedia.setLocalPath(fileToUpload);

        if (uploadTask == null || uploadTask.isCancelled()) {
            Log.d(tag, "Starting upload to s3");
            pendingMedia.setStatus(PendingMedia.Status.UPLOADING);
            // upload media asynchronously
            uploadTask = new UploadTask(fileToUpload);
            uploadTask.execute();
        }
    }

    /**
     * Runs the token fetch and the S3 upload on a background thread. Its result is an exception to
     * report, or null.
     */
    private class UploadTask extends AsyncTask<Void, Void, MySeatApiException> {

            private String filePath;
            private String remoteKey;

            public UploadTask(String fileToUpload) {
                this.filePath = fileToUpload;
            }

            @Override
            protected MySeatApiException doInBackground(Void... voids) {
                // mediaType picks the bucket, and any unrecognised type falls to the last bucket.
                String bucketName;
                if(mediaType.equals("team_video")) {
                    bucketName = "com.veltavo.videos-raw";
                } else if(mediaType.equals("user")) {
                    bucketName = "com.veltavo.profile_pictures";
                } else if(mediaType.equals("exhibitor")) {
                    bucketName = "com.veltavo.exhibitors";
                } else if(mediaType.equals("marketplace")) {
                    bucketName = "com.veltavo.marketplace";
                } else if(mediaType.equals("promotion")) {
                    bucketName = "com.veltavo.promotions";
                } else {
                    bucketName = "com.veltavo.memories";
                }

                UploadToken uploadToken;
                try {
                    // A failure from the token cache is returned as the task result, and
                    // onPostExecute passes it to progressListener.onError.
                    uploadToken = UploadTokenCache.getInstance(activity).getUploadToken(bucketName);
                } catch (MySeatApiException e) {
                    return e;
                }

                if (uploadToken != null) {
                    File file = new File(filePath);

                    // The remote key is kept in a field, because the save task started on
                    // completion needs it.
                    remoteKey = DrawableTinter.buildUploadName(activity.getContentResolver(), file);

                    PutObjectRequest objectRequest = new PutObjectRequest(bucketName, remoteKey, file);

                    // Team videos are uploaded private, and every other type is public-read.
                    if(mediaType.equals("team_video")) {
                        objectRequest.setCannedAcl(CannedAccessControlList.Private);
                    } else {
                        objectRequest.setCannedAcl(CannedAccessControlList.PublicRead);
                    }

                    objectRequest.setGeneralProgressListener(new ProgressListener() {
                        // Events carry deltas, so they are summed here to get the total sent so
                        // far.
                        long bytesTransferred = 0;

                        private void notifySaving() {
                            progressListener.onSaving();
                        }

                        private void notifyTransferFailed() {
                            progressListener.onTransferFailed();
                        }

                        private void notifyProgress(int percent) {
                            progressListener.onProgress(percent);
                        }


                        // The percentage is computed from the bytes transferred against the local file size.
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            bytesTransferred += progressEvent.getBytesTransferred();

                            switch (progressEvent.getEventCode()) {
                                // The save task starts from inside the listener, so the API save
                                // can run alongside or after UploadTask's own onPostExecute.
                                case ProgressEvent.COMPLETED_EVENT_CODE:
                                    // file transferred, save details to the api
                                    Log.d(tag, "Saving Media MetaData to MySeat API");
                                    pendingMedia.setStatus(PendingMedia.Status.SAVING);

                                    if (progressListener != null) {
                                        // Progress events arrive on the transfer thread, so every
                                        // listener call is posted to the UI thread.
                                        activity.runOnUiThread(this::notifySaving);
                                    }

                                    if(mediaType.equals("team_video")) {
                                        new VideoSaveTask(remoteKey).execute();
                                    } else {
                                        new PictureSaveTask(remoteKey).execute();
                                    }
                                    break;
                                case ProgressEvent.FAILED_EVENT_CODE:
                                    if (progressListener != null) {
                                        activity.runOnUiThread(this::notifyTransferFailed);
                                    }
                                    break;
                                default:    // progress
                                    if (progressListener != null) {
                                        // For example, 2,500,000 of 10,000,000 bytes gives 25. At
                                        // 100 the update is skipped, leaving completion to
                                        // onSaving.
                                        int percentage = (int)((float)bytesTransferred / (float)file.length() * 100.0);

                                        if(percentage < 100) {
                                            // only progress below 100% is reported here
                                            activity.runOnUiThread(()->notifyProgress(percentage));
                                        }
                                    }
                                    break;
                            }
                        }
                    });

                    try {
                        new S3Uploader(uploadToken).upload(objectRequest);
                    } catch (AmazonClientException awsException) {
                        // Client-side S3 errors are wrapped so the listener always receives one
                        // exception type.
                        return new MySeatApiException(awsException);
                    }
                } else {
                    // A null token ends the task with a null result, so no error or success
                    // callback fires.
                    Log.e(tag, "Couldn't retrieve valid credentials");
                }

                return null;
            }

            @Override
            public void onPostExecute(MySeatApiException exception) {
                // Clearing the field is what lets the next startUpload begin a new task.
                uploadTask = null;
                if (exception != null && progressListener != null) {
                    progressListener.onError(exception);
                }
            }
        }

        /**
         * Registers an uploaded picture with the API, sending its key, its displayed dimensions
         * and mediaType.
         */
        private class PictureSaveTask extends AsyncTask<Void, Void, Picture> {
            private String key;
            private MySeatApiException error;

            public PictureSaveTask(String key) {
                this.key = key;
            }

            private void notifyError() {
                resultListener.onError(error);
            }

            private void notifySuccess() {
                resultListener.onSuccess();
            }

            @Override
            protected Picture doInBackground(Void... voids) {

                Picture picture = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Only the bounds are decoded, to get the pixel size without loading the image.
                BitmapFactory.decodeFile(pendingMedia.getLocalPath(), options);
                int picWidth = options.outWidth;
                int picHeight = options.outHeight;
                try {
                    int orientation = new ExifInterface(pendingMedia.getLocalPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    // For 90- and 270-degree EXIF orientations width and height are swapped, so
                    // the API gets the displayed size. For example, a 4000x3000 file tagged
                    // ROTATE_90 is sent as 3000x4000.
                    if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        picWidth = options.outHeight;
                        picHeight = options.outWidth;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    picture = MySeatApiClient.getInstanceWithTask(activity, this)
                            .uploadPictureOfType(key, picWidth, picHeight, mediaType);
                } catch (MySeatApiException e) {
                    error = e;
                } catch (NullPointerException e) {
                    // A NullPointerException from the client call is wrapped too, so it is
                    // reported as an error instead of crashing the task.
                    error = new MySeatApiException(e);
                }
                return picture;
            }

            @Override
            public void onPostExecute(Picture picture) {
                // onPostExecute already runs on the UI thread, so runOnUiThread calls the callback
                // at once. If both error and picture are null, no callback fires.
                if (error != null) {
                    if (resultListener != null) {
                        activity.runOnUiThread(() -> notifyError());
                    }
                } else if (picture != null) {
                    // The result is stored for getPicture before the success callback runs.
                    ImageUploader.this.picture = picture;
                    pendingMedia.setStatus(PendingMedia.Status.SAVED);

                    if (resultListener != null) {
                        activity.runOnUiThread(()->notifySuccess());
                    }
                }
            }
        }

    /**
     * Does the same save step for team videos, registering the key through createUserVideo and
     * storing the result for getUserVideo.
     */
    private class VideoSaveTask extends AsyncTask<Void, Void, UserVideo> {
        private String key;
        private MySeatApiException error;

        public VideoSaveTask(String key) {
            this.key = key;
        }

        private void notifyError() {
            resultListener.onError(error);
        }

        private void notifySuccess() {
            resultListener.onSuccess();
        }

        @Override
        protected UserVideo doInBackground(Void... voids) {

            UserVideo video = null;

            try {
                video = MySeatApiClient.getInstanceWithTask(activity, this)
                        .createUserVideo(key, "team_video", null, null);
            } catch (MySeatApiException e) {
                error = e;
            } catch (NullPointerException e) {
                error = new MySeatApiException(e);
            }
            return video;
        }

        @Override
        public void onPostExecute(UserVideo video) {
            if (error != null) {
                if (resultListener != null) {

                    activity.runOnUiThread(() -> notifyError());
                }
            } else if (video != null) {
                userVideo = video;
                pendingMedia.setStatus(PendingMedia.Status.SAVED);

                if (resultListener != null) {
                    activity.runOnUiThread(()->notifySuccess());
                }

            }
        }
    }

    /**
     * Opens the image picker directly, with no permission check. Its result arrives with request
     * code 1.
     */
    public void selectImage() {
        pickImage();
    }

    /**
     * Code 2 comes from checkCameraPermissionAndCapture and code 3 from
     * checkStoragePermissionAndPickVideo. Any other code is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if(permissionsGranted(permissions, grantResults)) {
                    if(mediaType.equals("team_video")) {
                        captureVideo();
                    } else {
                        captureImage();
                    }
                }

                return;
            }

            case 3: {
                if(permissionsGranted(permissions, grantResults)) {
                    pickVideo();
                }

                return;
            }
        }
    }

    public void checkCameraPermissionAndCapture() {
        // Both permissions are requested together whenever either one is missing. The answer comes
        // back through onRequestPermissionsResult with code 2.
        if(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        } else {
            if(mediaType.equals("team_video")) {
                captureVideo();
            } else {
                captureImage();
            }
        }
    }

    /**
     * Null until a PictureSaveTask succeeds.
     */
    public Picture getPicture() {
        return picture;
    }

    /**
     * Null until a VideoSaveTask succeeds.
     */
    public UserVideo getUserVideo() {
        return userVideo;
    }

    // This must be called from the activity
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The scanner broadcast makes the captured file visible to the media store. User pictures
        // always go through the cropper; other types go there only when checkDimensions is set and
        // the ratio is not exact.
        if(requestCode == 2 && resultCode == android.app.Activity.RESULT_OK) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(imagePath));
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);

            if(mediaType.equals("user") ||
                    (checkDimensions && !matchesAspectRatio(imagePath))) {
                cropImage(contentUri, imagePath);
            } else {
                startUpload(imagePath);
            }

        } else if(requestCode == 1 && resultCode == android.app.Activity.RESULT_OK) {
            if (imageReturnedIntent != null) {
                Uri selectedImage = imageReturnedIntent.getData();
                if (selectedImage != null) {
                    String filepath;

                    // The picked content is copied into a timestamped cache file, so the crop and
                    // upload steps have a real file path. The copy ends when read returns -1.
                    try {
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA).format(new Date());
                        String fileName = "IMG_" + timeStamp + ".jpg";
                        File newFile = new File(activity.getCacheDir(),fileName);
                        InputStream inputStream = activity.getContentResolver().openInputStream(selectedImage);
                        OutputStream output = new FileOutputStream(newFile);


                        // A null stream returns here, after the empty output file has already been
                        // created.
                        if(inputStream == null)
                            return;
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, bytesRead);
                        }
                        output.close();
                        inputStream.close();
                        filepath = newFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        filepath = "";
                    }

                    if(mediaType.equals("user") ||
                            (checkDimensions && !matchesAspectRatio(filepath))) {
                        cropImage(selectedImage, filepath);
                    } else {
                        startUpload(filepath);
                    }
                }
            }
        } else if(requestCode == 4 && resultCode == android.app.Activity.RESULT_OK) {
            // Code 4 handles the recorded video, which is written straight to videoPath because
            // that file was passed as the capture output.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(videoPath));
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);

            startUpload(videoPath);
        } else if(requestCode == 5 && resultCode == android.app.Activity.RESULT_OK) {
            if (imageReturnedIntent != null) {
                Uri selectedVideo = imageReturnedIntent.getData();
                if (selectedVideo != null) {
                    try {
                        InputStream inputStream = activity.getContentResolver().openInputStream(selectedVideo);
                        // The picked video is copied over the empty file that pickVideo created at
                        // videoPath. The upload starts even if the copy threw.
                        OutputStream out= new FileOutputStream(new File(videoPath));


                        if(inputStream == null)
                            return;
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                        out.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    startUpload(videoPath);
                }
            }
        } else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(CropImage.getActivityResult(imageReturnedIntent).g().getPath(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            if(imageWidth < getMinWidth() || imageHeight < getMinHeight()) {
                AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                ad.setMessage(activity.getString(R.string.image_must_at_least,
                        900, getMinHeight(), imageWidth, imageHeight));
                ad.setPositiveButton(R.string.ok, (dialog, arg1) -> dialog.dismiss());
                ad.create().show();
                return;
            }

            startUpload(CropImage.getActivityResult(imageReturnedIntent).g().getPath());
        }
    }

    /**
     * Requires exact integer equality with the expected height. With the 9/16 values, a 1600-wide
     * image matches only at 1600*9/16 = 900 rows.
     */
    private boolean matchesAspectRatio(String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filepath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        return imageHeight == (imageWidth * getAspectWidth() / getAspectHeight());
    }

    /**
     * Only storage permission is requested here. If it was already granted, pickVideo runs at
     * once.
     */
    public void checkStoragePermissionAndPickVideo() {
        if(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            pickVideo();
        }
    }
}
