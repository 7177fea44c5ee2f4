/*
 * Shows a swipe-to-refresh list of carousel items loaded in the background, with a retry button
 * when loading fails. onCreateView wires the views and adapter and starts the first
 * CarouselLoadTask. A swipe or a retry cancels any running task and starts a new one.
 * onPostExecute either swaps in the new list or clears it and shows retry. The adapter and row
 * holders read the fragment's items field directly, so replacing that reference and calling
 * notifyDataSetChanged is the only way new data reaches the rows.
 */
package com.veltavo.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.ui.TransitionTouchListener;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CarouselListFragment extends Fragment implements Refreshable {

    private View rootView;
    /**
     * Starts empty so the adapter reports zero rows until the first load ends; a successful load
     * replaces the reference and an error clears it in place.
     */
    private List<CarouselItem> items = new ArrayList<>();
    private Button retryButton;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The single in-flight load, or null; every start cancels the previous one first, and
     * onPostExecute and onDestroy reset it to null.
     */
    private CarouselLoadTask loadTask;


    /**
     * Reads the outer items field on every call, so it needs no copy of the data and follows
     * whatever list onPostExecute assigned.
     */
    private class CarouselAdapter extends RecyclerView.Adapter<CarouselListItemViewHolder> {
        @Override
        public void onBindViewHolder(CarouselListItemViewHolder holder, int position) {
            holder.bindItem(items.get(position));
        }

        @Override
        public CarouselListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            View view = inflater.inflate(R.layout.row_carousel_list, parent, false);
            return new CarouselListItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position){
            // Because onCreateView turns on stable ids, RecyclerView tracks rows by this value, so
            // two items sharing an id would be treated as the same row.
            return items.get(position).getId();
        }
    }


    /**
     * Fields are package-visible so the generated binding class can assign them; their names must
     * match the ones it sets and clears.
     */
    public class CarouselListItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.separator)
        View separator;
        @BindView(R.id.image)
        ImageView image;
        @BindView(R.id.comment_wrapper)
        ViewGroup commentWrapper;
        @BindView(R.id.nb_comments_likes_wrapper)
        ViewGroup nbCommentsLikesWrapper;
        @BindView(R.id.like_button)
        ViewGroup likeButton;
        @BindView(R.id.btn_comments)
        ViewGroup btnComments;
        @BindView(R.id.share_button)
        ViewGroup shareButton;
        @BindView(R.id.like_comment_share_container)
        ViewGroup shareContainer;

        public CarouselListItemViewHolder(View itemView) {
            super(itemView);
            // Must run before the visibility calls below, which would otherwise see null fields.
            ButterKnife.bind(this, itemView);

            // Hide the social-related elements
            separator.setVisibility(View.GONE);
            commentWrapper.setVisibility(View.GONE);
            nbCommentsLikesWrapper.setVisibility(View.GONE);
            likeButton.setVisibility(View.GONE);
            btnComments.setVisibility(View.GONE);

            // Clips the row and the image to their outlines so their content is drawn only inside
            // those shapes.
            itemView.setClipToOutline(true);
            image.setClipToOutline(true);
        }

        private void openLink(CarouselItem item, View v) {
            // The target string is parsed as a URI and handed to whatever app handles ACTION_VIEW
            // for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTarget()));
            startActivity(intent);
        }

        private void shareItem(CarouselItem item, View v) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The text shared is subtitleOne, the same value whose presence decides whether
            // bindItem shows the share button.
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getSubtitleOne());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share link using"));
        }

        /**
         * Holders are recycled, so every branch here sets or resets listeners and visibility that
         * a previous item may have left on these views.
         */
        private void bindItem(CarouselItem item) {
            title.setText(item.getHeadline());
            // The line count is only known after layout, so the check runs in a layout listener
            // that removes itself after its first call and so fires once per bind.
            title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Give a wrapping title a fixed height, then stop listening
                    if (title.getLineCount() > 1)  {
                        // A title that wraps past one line gets a fixed height of 60 dp, converted
                        // to pixels for the current screen.
                        title.getLayoutParams().height = (int)ScreenMetrics.dipToPixels(getContext(), 60.0F);
                    }
                    title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            if (item.getPicture() != null) {
                Picasso.get().load(item.getPicture().getLargestImage().getSourceURL()).into(image);
            } else {
                // Cancels any download still pending for this recycled ImageView, so a late image
                // from an earlier item cannot replace the placeholder.
                Picasso.get().cancelRequest(image);
                image.setImageResource(R.drawable.placeholder);
            }

            // Only a non-null, non-empty target makes the title and image open a link. The
            // press-feedback touch listener is added only when the row background is a
            // TransitionDrawable.
            if (item.getTarget() != null && !item.getTarget().equals("")) {
                View.OnClickListener listener = (View v) -> openLink(item, v);
                title.setOnClickListener(listener);
                image.setOnClickListener(listener);
                if (this.itemView.getBackground() instanceof TransitionDrawable) {
                    TransitionTouchListener transition = new TransitionTouchListener((TransitionDrawable) this.itemView.getBackground());
                    image.setOnTouchListener(transition);
                    title.setOnTouchListener(transition);
                }
            } else {
                title.setOnClickListener(null);
                image.setOnClickListener(null);
                // setOnClickListener(null) leaves a view clickable, so clickable is cleared
                // explicitly; the touch listeners from a previous link item are removed too.
                title.setClickable(false);
                image.setClickable(false);
                title.setOnTouchListener(null);
                image.setOnTouchListener(null);
            }

            // The share button and its container are shown only for a non-empty subtitleOne, and
            // hidden otherwise so a recycled row does not keep them.
            if (item.getSubtitleOne() != null && !item.getSubtitleOne().equals("")) {
                View.OnClickListener listener = (View v) -> shareItem(item, v);
                shareButton.setOnClickListener(listener);
                shareContainer.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareContainer.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            }
        }
    }


    private void onRetryClicked(View v) {
        retryButton.setVisibility(View.GONE);
        // A retry is not started by a swipe, so the refresh spinner is turned on by hand here.
        swipeRefresh.setRefreshing(true);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // An AsyncTask instance can run only once, so each load needs a new task.
        loadTask = new CarouselLoadTask();
        loadTask.execute();
    }


    /**
     * Called from the swipe gesture, which already shows the spinner, so unlike onRetryClicked it
     * does not call setRefreshing.
     */
    private void reloadCarousel() {
        retryButton.setVisibility(View.GONE);

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new CarouselLoadTask();
        loadTask.execute();
    }



    @Override
    public void refresh() {
        // Only records the screen view; it does not reload the list.
        Analytics.tracker.trackScreen("Carousel List");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if( loadTask != null ) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no view is
            // touched after the fragment is destroyed.
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_carousel_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler);

        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        // Index 0 is the left compound drawable. It is tinted with the theme's primary colour and
        // set back with intrinsic bounds.
        Drawable d = retryButton.getCompoundDrawables()[0];
        d = DrawableTinter.tint(d, getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        retryButton.setOnClickListener(v -> onRetryClicked(v));

        RecyclerView.Adapter adapter = new CarouselAdapter();
        // Stable ids must be set before the adapter is attached, because RecyclerView rejects this
        // call once the adapter has observers.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        loadTask = new CarouselLoadTask();
        loadTask.execute();

        swipeRefresh.setOnRefreshListener(() -> reloadCarousel());

        // Outside the beta config, the logo view is hidden and the title bar is shown. Each id is
        // null-checked, so layouts that lack it are skipped.
        if (!GameConfig.isBetaFeature(getContext())) {
            if (rootView.findViewById(R.id.logo_ebay) != null) {
                rootView.findViewById(R.id.logo_ebay).setVisibility(View.GONE);
            }
            if (rootView.findViewById(R.id.activity_title_bar) != null) {
                rootView.findViewById(R.id.activity_title_bar).setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }


    /**
     * Fetches the carousel items off the main thread. The outcome is reported to the fragment's
     * views in onPostExecute.
     */
    public class CarouselLoadTask  extends AsyncTask<Void, Void, List<CarouselItem>> {

        /**
         * Set on the background thread when the request fails and read in onPostExecute; AsyncTask
         * makes that write visible on the main thread.
         */
        private MySeatApiException error;

        @Override
        protected List<CarouselItem> doInBackground(Void... args) {
            MySeatApiClient client = null;
            try {
                client = MySeatApiClient.getInstanceWithTask(getContext(), this);
                // Asks for the items for the app's version code; a failure returns null with error
                // set.
                return client.getCarouselItems(GameConfig.getVersionCode(getContext()), true);
            } catch( MySeatApiException e ) {
                this.error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CarouselItem> carouselItems) {
            // Runs on the main thread; it always stops the spinner and releases the task handle
            // whatever the outcome.
            swipeRefresh.setRefreshing(false);
            loadTask = null;

            // A list replaces the rows, and an error empties them and shows retry. A null result
            // with no error leaves the current rows as they are.
            if (carouselItems != null) {
                items = carouselItems;
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if (this.error != null) {
                items.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
