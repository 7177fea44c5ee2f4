/*
 * Displays one zoomable image loaded with Picasso, with an optional save button and tap callbacks
 * for the host screen. newInstance stores the URL and save flag as fragment arguments, onCreate
 * reads them back, and onCreateView starts the load with a per-view Picasso whose listener retries
 * once on an I/O failure. Saving checks storage write permission and asks through the activity
 * with request code 3 when it is missing; otherwise it downloads the file in the background and
 * registers it with the download manager. Double taps toggle between the initial zoom and a
 * halfway zoom, and both tap kinds are forwarded to listeners set through the setters.
 */
package com.veltavo.android.media;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ImageItemFragment extends Fragment {

    private String imageUrl;
    private ImageViewTouch imageView;
    private Button downloadButton;
    /**
     * Scale read right after the view is set up; toggleZoom treats any scale above it as zoomed
     * in.
     */
    private float initialScale;
    private SingleTapListener singleTapListener;
    private DoubleTapListener doubleTapListener;
    private boolean withSaveOption = false;
    /**
     * Limits the I/O retry in loadImage to one per view; it is reset in onCreateView.
     */
    private boolean retried = false;
    /**
     * Per-view loader built in onCreateView and shut down in onDestroyView.
     */
    private Picasso picasso;

    /**
     * Picasso listener that runs on a failed load. On the first IOException it retries with a
     * plain load, without fit and centerInside. Because the retry goes through the same instance,
     * a failed retry calls back here and returns early, and the retry's own onError shows the
     * toast. Any other exception shows the toast directly.
     */
    private void loadImage(ProgressBar progressBar, Picasso picasso, Uri uri, Exception exception) {
        if (exception instanceof IOException) {
            if (retried) return;
            retried = true;
            picasso.load(imageUrl)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            if(getContext() != null)
                                Toast.makeText(getContext().getApplicationContext(), getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // getContext() is null-checked here, as in the retry callback.
            if(getContext() != null)
                Toast.makeText(getContext().getApplicationContext(), getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkPermissionAndDownload(View v) {

        // When permission is missing, the request goes through the host activity with code 3, so
        // the answer arrives in that activity's onRequestPermissionsResult and no download starts
        // from this call.
        if(ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // permission has not been granted; ask for it
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);

        } else {
            //permission was previously granted; do the task you need to do.
            download();
        }


    }

    private void toggleZoom() {

        // When zoomed in, return to the initial scale; otherwise zoom to halfway between initial
        // and max, so initial 1 and max 3 give 2. Both use the platform's short animation time.
        if(imageView.getScale() > initialScale) {
            imageView.zoomTo(initialScale, getResources().getInteger(android.R.integer.config_shortAnimTime));
        } else {
            imageView.zoomTo((imageView.getMaxScale() - initialScale) / 2 + initialScale, getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
        if (doubleTapListener != null) {
            doubleTapListener.onDoubleTap();
        }
    }

    private void notifySingleTap() {
        if (singleTapListener != null) {
            singleTapListener.onSingleTap();
        }
    }

    /**
     * Arguments are used instead of constructor parameters so the URL and save flag are restored
     * when the system recreates the fragment.
     */
    public static ImageItemFragment newInstance(String url, boolean saveFilesFlag) {
        ImageItemFragment iif = new ImageItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString("image_url", url);
        bundle.putBoolean("with_save_option", saveFilesFlag);
        iif.setArguments(bundle);
        return iif;
    }

    /**
     * Same registration as the activity's addToDownloads: the title is the text after the last
     * slash and the MIME type is image/ plus the lowercased extension.
     */
    private void saveToDownloads(String file) {

        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        File newFile = new File(file);
        Uri uri = Uri.fromFile(newFile);

        dm.addCompletedDownload(file.substring(file.lastIndexOf("/") + 1), "Example Club promotion", true, "image/" + file.substring(file.lastIndexOf(".") + 1).toLowerCase(Locale.CANADA), file, newFile.length(), true);

        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    public void download() {
        new AsyncTask<String, Void, String>() {

            @Override
            public String doInBackground(String... params) {
                String imageFile = null;

                try {
                    // A null URL or an API failure returns null, which onPostExecute reports as a
                    // save failure; an empty string is not filtered here.
                    if (imageUrl != null) {
                        MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getContext(), this);
                        imageFile = apiClient.downloadFile(imageUrl);
                    }
                } catch (MySeatApiException e) {
                    e.printStackTrace();
                }

                return imageFile;
            }

            /**
             * @see AsyncTask#onPostExecute(Object)
             */
            @Override
            public void onPostExecute(String result) {
                // The fragment may be detached by the time the download finishes; with no
                // activity, both the registration and the toasts are skipped.
                if (!isCancelled() && getActivity() != null) {
                    if (result != null) {
                        saveToDownloads(result);
                        Toast.makeText(getContext(), result.substring(result.lastIndexOf("/") + 1) + " saved to your Downloads", Toast.LENGTH_SHORT).show();
                    } else if (result == null) {
                        Toast.makeText(getContext(), "There was a problem saving the image to local storage", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            imageUrl = args.getString("image_url");
            withSaveOption = args.getBoolean("with_save_option", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The image stays invisible and the progress bar stays shown until a load succeeds; the
        // save button stays hidden unless the save flag is set.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_fullscreen_image_item, container, false);
        imageView = (ImageViewTouch) rootView.findViewById(R.id.fullscreen_image);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.fullscreen_image_loading);
        downloadButton = (Button) rootView.findViewById(R.id.download_button);
        downloadButton.setVisibility(View.GONE);

        imageView.setVisibility(View.INVISIBLE);
        imageView.setDoubleTapEnabled(false);

        // With no URL, no load starts, so the progress bar stays up and neither the taps nor the
        // button are wired.
        if (imageUrl == null || imageUrl.equals("")) {
            return rootView;
        }

        retried = false;
        // A fresh loader per view lets its listener reach this view's progress bar. Failures are
        // handled by loadImage, which is why the onError below is empty.
        picasso = new Picasso.Builder(getContext()).listener((picasso1, uri, exception) -> loadImage(progressBar, picasso1, uri, exception)).build();

        picasso.load(imageUrl)
                .fit()
                .centerInside()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        if (withSaveOption) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener( v -> checkPermissionAndDownload(v));
        }

        // Baseline that toggleZoom compares against and returns to.
        initialScale = imageView.getScale();

        imageView.setDoubleTapListener(() -> toggleZoom());


        imageView.setSingleTapListener(() -> notifySingleTap());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Shuts down the per-view loader and drops it, so a new view builds its own.
        super.onDestroyView();
        if (picasso != null) {
            picasso.shutdown();
            picasso = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request for imageView held by the shared Picasso.get() instance; the
        // per-view loader was already shut down in onDestroyView.
        Picasso.get().cancelRequest(imageView);
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public interface DoubleTapListener {
        void onDoubleTap();
    }

    public interface SingleTapListener {
        void onSingleTap();
    }
}
