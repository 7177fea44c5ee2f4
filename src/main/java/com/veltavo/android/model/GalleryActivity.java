/*
 * Loads the team's gallery in the background and shows it as a three-column grid of picture cells.
 * A tap on a cell opens that item's details screen. load starts a GalleryLoadTask only when none
 * is running. The task hides the retry button, shows the spinner and fetches the list. It then
 * either shows retry on failure or replaces galleryItems and refreshes the adapter. loadTask is
 * cleared when the task finishes or is cancelled, so retry can start a new one, and onDestroy
 * cancels any pending load.
 */
package com.veltavo.android.model;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.android.gallery.GalleryMediaDetailsActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The team's gallery as a grid of pictures; a picture opens with its comments.
 */
public class GalleryActivity extends SlidingMenuHostActivity {
    /**
     * Used for both the grid's span count and the cell size, so the two stay in step.
     */
    private static final int COLUMNS = 3;
    /**
     * Backs the adapter; changed only in onPostExecute, on the UI thread.
     */
    private List<GalleryMedia> galleryItems = new ArrayList<>();
    private RecyclerView.Adapter<GalleryItemHolder> adapter;
    private ProgressBar loadingIndicator;
    private Button retryButton;
    private GalleryLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_gallery);

        loadingIndicator = findViewById(R.id.empty);
        retryButton = findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(v -> load());

        // For example, a 1080 px wide screen gives 360 px cells.
        int cellSize = ScreenMetrics.getInstance(this).getWidth() / COLUMNS;
        RecyclerView grid = findViewById(R.id.gallery_grid);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        adapter = new RecyclerView.Adapter<GalleryItemHolder>() {
            @Override
            public GalleryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
                // The height is forced to the column width, so each row is one cell tall.
                view.getLayoutParams().height = cellSize;
                return new GalleryItemHolder(view);
            }

            @Override
            public void onBindViewHolder(GalleryItemHolder holder, int position) {
                holder.bind(galleryItems.get(position), cellSize);
            }

            @Override
            public int getItemCount() {
                return galleryItems.size();
            }
        };
        grid.setAdapter(adapter);
        load();
    }

    private void load() {
        // A retry tap while a load is running does nothing.
        if (loadTask == null) {
            loadTask = new GalleryLoadTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private class GalleryItemHolder extends RecyclerView.ViewHolder {
        private final ImageView image;

        GalleryItemHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
        }

        void bind(GalleryMedia galleryMedia, int size) {
            if (galleryMedia.getPicture() != null) {
                // Asks the picture for the image that best fits a size-by-size cell.
                Picasso.get().load(galleryMedia.getPicture().getBestImage(size, size).getSourceURL()).into(image);
            } else {
                // A recycled cell may still have a load pending for its old item; cancelling it
                // and clearing the image stops the old picture from showing here.
                Picasso.get().cancelRequest(image);
                image.setImageDrawable(null);
            }
            // Set again on each bind because holders are reused for other items.
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(GalleryActivity.this, GalleryMediaDetailsActivity.class);
                // The cast selects the Parcelable overload of putExtra.
                intent.putExtra("gallery_media", (Parcelable) galleryMedia);
                startActivity(intent);
            });
        }
    }

    private class GalleryLoadTask extends AsyncTask<Void, Void, List<GalleryMedia>> {
        @Override
        protected void onPreExecute() {
            retryButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<GalleryMedia> doInBackground(Void... params) {
            try {
                // The gallery belongs to the team (its id is the version code).
                return MySeatApiClient.getInstanceWithTask(GalleryActivity.this, this).getGallery(GameConfig.getVersionCode(GalleryActivity.this));
            } catch (MySeatApiException e) {
                // A failure returns null, which onPostExecute shows as the retry button.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<GalleryMedia> result) {
            // Cleared first, so the retry button can start a new load.
            loadTask = null;
            loadingIndicator.setVisibility(View.GONE);
            if (result == null) {
                retryButton.setVisibility(View.VISIBLE);
                return;
            }
            // The whole list is replaced, not appended to.
            galleryItems.clear();
            galleryItems.addAll(result);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after cancel, so the field must be cleared here or later
            // loads would be blocked.
            loadTask = null;
        }
    }
}
