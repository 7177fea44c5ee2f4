/*
 * Shows one or more images full screen in a swipeable pager and can save the shown image to the
 * device's downloads. onCreate builds the URL list from the intent extras, taking a picture list,
 * an InstagramImage list or a single URL in that order, and opens the pager on the entry matching
 * the selected image. Each page is an ImageItemFragment. When a page's save button needs storage
 * permission, the answer arrives here, and downloadImage then fetches the current page's URL off
 * the main thread and registers the file with the download manager.
 */
package com.veltavo.android.media;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.InstagramImage;
import com.veltavo.android.model.Picture;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageActivity extends FragmentActivity {

    private ImagePagerAdapter adapter;
    private ViewPager viewPager;

    /**
     * Source URLs in pager order; the adapter reads it for page count and content, and
     * downloadImage indexes it by the current page.
     */
    private List<String> imageUrls;

    private InstagramImage instagramImage;
    /**
     * URL of the selected image: set from the extras in onCreate, then overwritten with the
     * current page's URL in downloadImage.
     */
    private String imageUrl;
    /**
     * Passed to every page to decide whether it shows a save button.
     */
    private boolean withSaveOption = false;
    private ArrayList<InstagramImage> instagramImages;
    private ArrayList<Picture> pictures;
    private Picture picture;

    /**
     * Registers a file already on disk with the download manager and asks the media scanner to
     * index it. The title is the text after the last slash and the MIME type is built from the
     * extension, so /sdcard/a/promo.JPG gives title promo.JPG and type image/jpg.
     */
    private void addToDownloads(String file) {
        DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        File newFile = new File(file);
        Uri uri = Uri.fromFile(newFile);

        dm.addCompletedDownload(file.substring(file.lastIndexOf("/") + 1), "Example Club promotion", true, "image/" + file.substring(file.lastIndexOf(".") + 1).toLowerCase(Locale.CANADA), file, newFile.length(), true);

        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    public void downloadImage() {
        // With no pager, onCreate returned before building one, so the imageUrl field is used as
        // it stands.
        if (viewPager != null) {
            imageUrl = imageUrls.get(viewPager.getCurrentItem());
        }
        new AsyncTask<String, Void, String>() {

            @Override
            public String doInBackground(String... params) {
                String imageFile = null;

                try {
                    // A null or empty URL skips the download and yields null, which onPostExecute
                    // reports as a failure.
                    if (imageUrl != null && !imageUrl.equals("")) {
                        MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(ImageActivity.this, this);
                        imageFile = apiClient.downloadFile(imageUrl);
                    }
                } catch (MySeatApiException e) {
                    // An API failure also leaves imageFile null and ends in the failure toast.
                    e.printStackTrace();
                }

                return imageFile;
            }

            /**
             * @see AsyncTask#onPostExecute(Object)
             */
            @Override
            public void onPostExecute(String result) {
                // No toast is shown if the task was cancelled.
                if (!isCancelled()) {
                    if (result != null) {
                        addToDownloads(result);
                        Toast.makeText(ImageActivity.this, result.substring(result.lastIndexOf("/") + 1) + " saved to your Downloads", Toast.LENGTH_SHORT).show();
                    } else if (result == null) {
                        Toast.makeText(ImageActivity.this, "There was a problem saving the image to local storage", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.tracker.trackScreen("Picture fullscreen");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            instagramImages = extras.getParcelableArrayList("instagram_images");
            instagramImage = extras.getParcelable("instagram_image");
            picture = extras.getParcelable("picture");
            imageUrl = extras.getString("image_url");
            withSaveOption = extras.getBoolean("with_save_option", false);
            pictures = extras.getParcelableArrayList("image_list");
        }

        int width = ScreenMetrics.getInstance(this).getWidth();
        int height = ScreenMetrics.getInstance(this).getHeight();

        // A single picture takes priority over a single InstagramImage; its URL is the best source
        // for the screen size.
        if (picture != null) {
            imageUrl = picture.getBestImage(width, height).getSourceURL();
        } else if (instagramImage != null) {
            imageUrl = instagramImage.getUrl();
        }


        imageUrls = new ArrayList<>();

        // List sources win in this order: pictures, then the InstagramImage list, then the single
        // URL. With none of them the method returns before setContentView, so the activity shows
        // no content.
        if (pictures != null && pictures.size() > 0) {
            for (Picture picture : pictures) {
                imageUrls.add(picture.getBestImage(width, height).getSourceURL());
            }
        } else if (instagramImages != null && instagramImages.size() > 0) {
            for (InstagramImage instagramImage : instagramImages) {
                imageUrls.add(instagramImage.getUrl());
            }
        } else if (imageUrl != null && !imageUrl.equals("")) {
            imageUrls.add(imageUrl);
        } else {
            return;
        }

        setContentView(R.layout.activity_fullscreen_image);

        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new ImagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // See whether we'll show the specific image or first in list
        int currentPosition = 0;
        // Opens on the first URL equal to the selected one and stays at 0 when none match; for
        // example, URLs [a, b, c] with imageUrl b give position 1. With no selection, the first
        // URL becomes imageUrl.
        if (imageUrl != null && !imageUrl.equals("")) {
            for (String url : imageUrls) {
                if (url.equals(imageUrl)) {
                    currentPosition = imageUrls.indexOf(url);
                    break;
                }
            }
        } else {
            imageUrl = imageUrls.get(0);
        }

        viewPager.setCurrentItem(currentPosition);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 3 is the code ImageItemFragment uses when asking for storage write permission, so a
            // grant saves the current page through downloadImage.
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; save the image.
                    downloadImage();

                } else {

                    // Permission denied.
                    Toast.makeText(this, "You must grant permission to the app to save images", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }

    /**
     * Feeds the pager one ImageItemFragment per URL, each carrying the shared save flag.
     */
    public class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Page count
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        // Fragment for the page at the given position
        @Override
        public Fragment getItem(int position) {
            // Pages are also built for nearby positions, so the shared imageUrl is left as it is.
            return ImageItemFragment.newInstance(imageUrls.get(position), withSaveOption);
        }
    }
}
