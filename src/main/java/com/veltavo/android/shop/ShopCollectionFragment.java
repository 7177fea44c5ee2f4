/*
 * Shows the shop's collections as tappable image rows and keeps a shopping-cart button with its
 * item count. A background task fetches the collections for the current game version code, orders
 * them by position and inflates one row per collection into a container. The lifecycle methods
 * share `loadTask`, `collectionsLoaded` and `lastError`, so that at most one fetch is meant to run
 * at a time. A fetch starts when the view is created or on resume, and it is cancelled on pause or
 * stop. A failed fetch shows a retry button, which rebuilds the view and so starts a new fetch.
 */
package com.veltavo.android.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShopCollectionFragment extends Fragment implements Refreshable {

    public static final String TAG = ShopCollectionFragment.class.getSimpleName();

    /**
     * Row height is this fraction of the container width, so each row's height is derived from its
     * width.
     */
    private final float collectionRatio = 0.42680323f;


    private LayoutInflater inflater;
    private View cartButton;
    private Button retryButton;
    private ProgressBar progressBar;
    private LoadCollectionsTask loadTask;
    private TextView cartCountView;
    private ImageView cartIconView;
    /**
     * Set only after a successful fetch, and used by `onResume` to decide whether another fetch is
     * needed.
     */
    private boolean collectionsLoaded = false;
    /**
     * Written on the background thread by `doInBackground` and read on the UI thread in
     * `onPostExecute` to pick between the retry button and the result.
     */
    private MySeatApiException lastError;
    private ViewGroup collectionsContainer;
    private List<ShopCollection> collections;

    private void onRetryClicked(View view) {
        retryButton.setVisibility(View.GONE);
        // Re-create this fragment's view through a fragment transaction
        FragmentManager fragmentManager = getFragmentManager();
        // Detaching and then re-attaching this same fragment in two transactions rebuilds its view,
        // so onCreateView and onActivityCreated run again and start a fresh load.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.detach(this);
        fragmentTransaction.commitNow();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.attach(this);
        fragmentTransaction.commitNow();

    }

    /**
     * Opens the cart screen only when it holds at least one item; otherwise it shows a short toast
     * instead.
     */
    private void onCartClicked(View v) {
        if (CartManager.getCart().getTotalQuantity() > 0) {
            Intent i = new Intent(getActivity(), ShopifyShoppingCartActivity.class);
            startActivity(i);
        } else {
            Toast.makeText(getActivity(), R.string.empty_shopping_cart, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Each row gets its own listener bound to its collection, so a tap acts on that row's
     * collection.
     */
    private class CollectionClickListener implements View.OnClickListener {

        ShopCollection collection;

        public CollectionClickListener(ShopCollection collection) {
            this.collection = collection;
        }

        @Override
        public void onClick(View v) {

            // Checks run in order and the first match wins. A collection with a Shopify id, or
            // with no target, opens the product list when a non-empty forum URL is configured.
            // Otherwise a non-empty target is opened as a URI with `ACTION_VIEW`. Then version
            // code 615 still opens the list. Anything else only shows a toast.
            if (collection.getShopifyId() != -1
                    && !GameConfig.getForumUrl(getContext()).equals("")) {
                Intent i = new Intent(getActivity(), ShopifyListActivity.class);
                i.putExtra("shop_collection", (Parcelable) collection);
                startActivity(i);
            } else if( collection.getTarget() == null
                    && !GameConfig.getForumUrl(getContext()).equals("")) {
                Intent i = new Intent(getActivity(), ShopifyListActivity.class);
                i.putExtra("shop_collection", (Parcelable) collection);
                startActivity(i);
            } else if( collection.getTarget() != null && !collection.getTarget().equals("") ) {
                Log.e(TAG, collection.getTarget() );
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(collection.getTarget()));
                startActivity(i);
            } else if ( GameConfig.getVersionCode(getContext()) == 615 ) {
                Intent i = new Intent(getActivity(), ShopifyListActivity.class);
                i.putExtra("shop_collection", (Parcelable) collection);
                startActivity(i);
            } else {
                Toast.makeText(getContext(), "Not yet available.", Toast.LENGTH_SHORT).show();
            }

        }
        
    }

    /**
     * Rebuilds every row from `collections`, so it must run after `inflater` and
     * `collectionsContainer` are set in `onCreateView`.
     */
    private void populateCollections() {

        // Clears old rows first so that repeated calls don't stack duplicate rows.
        collectionsContainer.removeAllViewsInLayout();

        if(collections == null) {
            return;
        }

        int w = collectionsContainer.getWidth();

        // For example, a container 1000 px wide gives `(int)(1000 * 0.42680323)` = 426 px, and
        // both values are passed on to choose the row image.
        int h = (int)(w * collectionRatio);

        for (int i = 0; i < collections.size(); ++i) {

            View child = null;

            // The dark row layout is used for the dark theme and also for version code 615
            // whatever the theme.
            if(GameConfig.getThemeName(getContext()).equals("dark") || GameConfig.getVersionCode(getContext()) == 615) {
                child = inflater.inflate(R.layout.row_shop_collection_dark, collectionsContainer, false);
            } else {
                child = inflater.inflate(R.layout.row_shop_collection, collectionsContainer, false);
            }

            ImageView imageView = (ImageView) child.findViewById(R.id.shop_collection_image);

            // A collection without a picture keeps whatever image the row layout defines.
            if (collections.get(i).getPicture() != null) {
                Picasso.get()
                        .load(collections.get(i).getPicture().getBestImage(w, h)
                                .getSourceURL())
                        .into(imageView);
            }

            TextView titleTextView = (TextView) child.findViewById(R.id.shop_collection_name);
            titleTextView.setText(collections.get(i).getName().toUpperCase());

            if(GameConfig.getVersionCode(getContext()) == 597) {
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");
                titleTextView.setTypeface(typeface);
            }

            child.setOnClickListener(new CollectionClickListener(collections.get(i)));

            collectionsContainer.addView(child);

        }

    }

    /**
     * Fetches the collection list off the UI thread and then fills the view in `onPostExecute`.
     */
    private class LoadCollectionsTask extends AsyncTask<Void, Void, List<ShopCollection>> {

        @Override
        protected List<ShopCollection> doInBackground(Void... params) {

            // Cleared at the start so that an error from an earlier run can't show the retry
            // button after this run.
            lastError = null;

            try {
                MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                long game = GameConfig.getVersionCode(getActivity());
                return apiClient.getShopCollections(game);
            } catch (MySeatApiException e) {
                lastError = e;
                return null;
            }

        }

        @Override
        public void onPostExecute(List<ShopCollection> result) {

            // Cleared first so that `onResume` or `onActivityCreated` can start a new task after
            // this one ends.
            loadTask = null;

            if (isCancelled()) {
                return;
                /** Task was cancelled */
            }

            progressBar.setVisibility(View.GONE);

            // An error takes priority over any result. A null result without an error falls
            // through to the generic dialog.
            if (lastError != null) {
                retryButton.setVisibility(View.VISIBLE);
            } else if (result != null) {

                // Sort collections by position
                for (int i = 0; i < result.size() - 1; i++){
                    // This is an exchange sort by ascending position. For positions [3,1,2]: i=0
                    // swaps to [1,3,2]; i=1 swaps to [1,2,3].
                    for (int j = i + 1; j < result.size(); j++){
                        if(result.get(j).getPosition() < result.get(i).getPosition()){
                            ShopCollection aux = result.get(i);
                            result.set(i, result.get(j));
                            result.set(j, aux);
                        }
                    }
                }

                collections = result;

                populateCollections();

                // Set only on success, so a later resume after an error or a cancelled fetch will
                // fetch again.
                collectionsLoaded = true;

            } else {
                /** Unknown error */
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error")
                        .setMessage("Unknown error")
                        .setPositiveButton("OK", null)
                        .show();
            }

        }

    }

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen( "Shop Collections" );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so that `populateCollections` can inflate rows later, when the task finishes.
        this.inflater = inflater;

        View v = inflater.inflate(R.layout.fragment_shop, container, false);

        SpotifyPlayerFragment.createWithFragment(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        retryButton = (Button) v.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this::onRetryClicked);

        // Only the start (left) compound drawable is tinted with the theme colour and put back;
        // the other three slots are cleared.
        Drawable[] drawables = retryButton.getCompoundDrawables();
        int color = getResources().getColor(R.color.theme_primary);
        Drawable drawableTinted = DrawableTinter.tint(drawables[0], color);
        retryButton.setCompoundDrawablesWithIntrinsicBounds(drawableTinted,null ,null ,null );

        collectionsContainer = (ViewGroup) v.findViewById(R.id.shop_collections_container);
        cartButton = v.findViewById(R.id.btn_shopping_cart);
        cartButton.setOnClickListener(this::onCartClicked);

        cartCountView = (TextView) v.findViewById(R.id.shopping_cart_count);
        // Shows the count as it is when the view is built; `onResume` updates it again after a
        // return from the cart screen.
        cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));
        cartIconView = (ImageView) v.findViewById(R.id.shopping_cart_icon);

        Drawable sourceDrawable = cartIconView.getDrawable();
        Drawable shopCartdrawableTinted = sourceDrawable;

        // The cart icon is tinted with a dark-theme colour or a default colour, and is applied
        // further down.
        if (GameConfig.getThemeName(getContext()).equals("dark")) {

            int shopCartColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.bg_cart_icon_dark);

            shopCartdrawableTinted = DrawableTinter.tint(sourceDrawable, shopCartColor);

        } else {
            int shopCartColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.bg_cart_icon);

            shopCartdrawableTinted = DrawableTinter.tint(sourceDrawable, shopCartColor);
        }

        TextView textView = v.findViewById(R.id.activity_title);

        if(textView != null) {
            if(GameConfig.getThemeName(getContext()).equals("dark")) {
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
                textView.setTypeface(typeface);
            }
        }

        cartIconView.setImageDrawable(shopCartdrawableTinted);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts unloaded; the detach/attach retry does not pass through here,
        // so the flag stays as it was.
        collectionsLoaded = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Starts the first fetch once the views exist. Because `loadTask` is then non-null, the
        // `onResume` that follows does not start a second fetch.
        if (loadTask == null || loadTask.isCancelled()) {
            progressBar.setVisibility(View.VISIBLE);
            loadTask = new LoadCollectionsTask();
            loadTask.execute();
        }

    }


    @Override
    public void onResume() {

        super.onResume();

        cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));

        // Refetches only when no load has succeeded and no task is running. This covers a fetch
        // that `onPause` cancelled before it finished.
        if (!collectionsLoaded && (loadTask == null || loadTask.isCancelled())) {
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            loadTask = new LoadCollectionsTask();
            loadTask.execute();
        }

    }

    @Override
    public void onStop() {

        super.onStop();

        // Cancels the task and drops the reference, so that a later `onResume` can start a new one
        // if needed.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    @Override
    public void onPause() {

        super.onPause();

        // Cancelling here as well means that a fetch never outlives the fragment leaving the
        // foreground.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

}
