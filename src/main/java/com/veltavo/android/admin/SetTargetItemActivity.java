/*
 * Lets an admin pick one target item for a carousel action and hands the choice back to the
 * caller. onCreate reads the action type and any current selection from the launching intent, then
 * fills one list field. Shop products come from the Shopify Storefront API through loadProducts,
 * page by page, while the other types are fetched by LoadItemsTask from MySeatApiClient. Once
 * loading ends, an ItemsAdapter is attached whose size and rows both switch on actionType over
 * those same list fields. Tapping a row writes the chosen item or product id into the original
 * intent, returns it with RESULT_OK and finishes.
 */
package com.veltavo.android.admin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Album;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.shop.CartManager;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.CarouselTargetUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * actionType chooses the one list field that is loaded and read; the other list fields are not
 * assigned during that run.
 */
public class SetTargetItemActivity extends AppCompatActivity {
    /**
     * Non-null only while a load is pending; onPostExecute clears it and onDestroy cancels it.
     */
    private LoadItemsTask loadTask;
    private String actionType;
    /**
     * The item chosen so far, if any; bind compares each row's item against it with equals to
     * pre-check that row.
     */
    private Parcelable actionItem;
    /**
     * The selection so far for shop products, compared against each product's id string.
     */
    private String targetData;
    /**
     * An event passed in by the caller that may be appended to fetched event lists, under the
     * rules in doInBackground.
     */
    private Event oldEvent;
    private						List<Video> videos;
    private List<Memory> memories;
    private List<Promotion> promotions;
    private List<Auction> auctions;
    private List<Event> events;
    private List<Album> albums;
    private List<Track> tracks;
    private List<ShopCollection> shopCollections;
    private List<MarketplaceItem> marketplaceItems;
	/**
	 * Cursor of the last product edge received; each loadProducts call builds its query from it,
	 * and it starts null for the first query.
	 */
	private String nextCursor;
	/**
	 * Accumulates products across every page; for shop_item the adapter reads its size and
	 * entries.
	 */
	private List<Storefront.ProductEdge> shopProducts = new ArrayList<>();
    private String shopDomain;
    private String storefrontToken;
    /**
     * Checkmark of the row currently shown as selected, so a tap can hide it before marking the
     * new row.
     */
    private ImageView selectedCheckmark;

    @BindView(R.id.items_view)
    RecyclerView itemsView;

    @BindView(R.id.loader)
    ProgressBar loader;

    @BindView(R.id.no_items_view)
    TextView noItemsView;

    /**
     * Requests one page of products after nextCursor, and the callback keeps requesting pages
     * until one comes back shorter than shopSize. For 250 products and shopSize 100, pages return
     * 100, 100 and 50 edges: the first two recurse and the 50 shows the list. With exactly 200
     * products a third, empty page is requested, which is also short and ends the loop.
     */
    private void loadProducts(int shopSize) {
        GraphCall.Callback<Storefront.QueryRoot> callback = new GraphCall.Callback<Storefront.QueryRoot>() {
            @Override public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
                // With no data or no shop in the response, neither another page nor the list is
                // shown.
                if (response.data() != null && response.data().getShop() != null) {
                    List<Storefront.ProductEdge> productEdges = response.data().getShop().getProducts().getEdges();
                    shopProducts.addAll(productEdges);
                    if (!productEdges.isEmpty()) {
                        // Only a non-empty page moves the cursor; an empty page leaves it
                        // unchanged.
                        nextCursor = productEdges.get(productEdges.size() - 1).getCursor();
                    }
                    // A full page means there may be more products to fetch
                    if (productEdges.size() == shopSize) {
                        loadProducts(shopSize);
                    } else {
                        // Views may only be changed on the UI thread, so showing the list is
                        // posted there.
                        SetTargetItemActivity.this.runOnUiThread(() -> showItems());
                    }
                }
            }

            // Hides the loader, logs the error and shows its message in a dialog that closes only
            // through OK.
            private void showError(GraphError error) {
                SetTargetItemActivity.this.loader.setVisibility(View.GONE);
                Log.e("Product Fetch", "Failed! " + error.toString());
                AlertDialog.Builder builder = new AlertDialog.Builder(SetTargetItemActivity.this);
                builder
                    .setMessage(error.getMessage())
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            }

            private void showItems() {
                SetTargetItemActivity.this.loader.setVisibility(View.GONE);
                itemsView.setAdapter(new ItemsAdapter());
                itemsView.setLayoutManager(new LinearLayoutManager(SetTargetItemActivity.this));
                // An empty result reveals the no-items text instead of a blank list.
                if (itemsView.getAdapter().getItemCount() == 0) {
                    SetTargetItemActivity.this.noItemsView.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onFailure(GraphError error) {
                // Showing the error also touches views, so it is posted to the UI thread as well.
                runOnUiThread(() -> showError(error));
            }
        };

        // Create the client used to make requests to your Shopify shop's Storefront API.
        GraphClient storefront = CartManager.createClient(
                shopDomain,
                storefrontToken);
        // nextCursor and shopSize tie this query to the paging test in onResponse, where a page of
        // exactly shopSize edges triggers the next call.
        Storefront.QueryRootQuery query =
                CartManager.buildCollectionProductsQuery(null, nextCursor, shopSize);

        storefront.queryGraph(query).enqueue(callback);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep their default orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Analytics.tracker.trackScreen("Setting Carousel Target Item");
        setContentView(R.layout.activity_set_target_item);
        ButterKnife.bind(this);

        if (getIntent().hasExtra("action_item")) {
            actionItem = getIntent().getParcelableExtra("action_item");
        }

        if (getIntent().hasExtra("target_data")) {
            targetData = getIntent().getStringExtra("target_data");
        }

        if (getIntent().hasExtra("old_event")) {
            oldEvent = getIntent().getParcelableExtra("old_event");
        }

        // Later extras win: subscribed_event or sponsored_post_event, when present, replace any
        // action_item read above.
        if (getIntent().hasExtra("subscribed_event")) {
            actionItem = getIntent().getParcelableExtra("subscribed_event");
        }

        if (getIntent().hasExtra("sponsored_post_event")) {
            actionItem = getIntent().getParcelableExtra("sponsored_post_event");
        }

        // action_type is required, since the equals calls below would throw on a missing value.
        actionType = getIntent().getStringExtra("action_type");

        if (actionType.equals("subscribed_event") || actionType.equals("sponsored_post_event")) {
            setTitle(getString(R.string.event));
        } else {
            // Both event-subscription types share the generic event title; every other type gets
            // its label from CarouselTargetUtils.
            setTitle(CarouselTargetUtils.getTargetLabel(actionType, this));
        }

        // The same intent is returned as the result in onItemClicked, so removing action_type
        // keeps it out of the returned data.
        getIntent().removeExtra("action_type");

        ActionBarStyler.styleTitle(this);

        // Shop products are loaded here from the Storefront API; every other type goes through
        // LoadItemsTask.
        if (actionType.equals("shop_item")) {
            loader.setVisibility(View.VISIBLE);

            Team team = (Team) getIntent().getParcelableExtra("team");
            // If either team value is empty, the GameConfig getForumUrl and getWebsiteUrl results
            // are used instead, but only when both are non-empty; otherwise shopDomain and
            // storefrontToken stay null.
            if (team.getShopifyShopName().equals("") || team.getShopifyStorefrontAccessToken().equals("")) {
                if (!GameConfig.getForumUrl(this).equals("") && !GameConfig.getWebsiteUrl(this).equals("")) {
                    shopDomain = GameConfig.getForumUrl(this);
                    storefrontToken = GameConfig.getWebsiteUrl(this);
                }
            } else {
                // The shop name becomes a full domain, so a name of demo yields
                // demo.myshopify.com.
                shopDomain = team.getShopifyShopName() + ".myshopify.com";
                storefrontToken = team.getShopifyStorefrontAccessToken();
            }
            // Requests pages of 100 products; loadProducts describes when the paging stops.
            loadProducts(100);
        } else {
            // Keeps a second task from starting while one is pending.
            if (loadTask == null) {
                loadTask = new LoadItemsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Cancelling with interruption lets a running fetch stop once the activity is gone,
            // and AsyncTask then skips onPostExecute.
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar home arrow behaves like the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Runs the API fetch for the current actionType off the UI thread and returns the
     * MySeatApiException it hit, or null on success, so onPostExecute can choose between showing
     * the list and showing an error dialog.
     */
    public class LoadItemsTask extends AsyncTask<Void, Void, MySeatApiException> {
        @Override protected MySeatApiException doInBackground(Void... voids) {
            long versionCode = GameConfig.getVersionCode(SetTargetItemActivity.this);
            boolean isFestivalTeam = false;
            // Version codes 614 and 617 turn on the festival-specific filtering below.
            if (versionCode == 614 || versionCode == 617) {
                isFestivalTeam = true;
            }
            MySeatApiClient client = MySeatApiClient.getInstanceWithTask(SetTargetItemActivity.this, LoadItemsTask.this);

            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);

            // Events are filtered to this year and next, so for year Y the year filter value is
            // the string "Y,Y+1".
            int currentYear = calendar.get(Calendar.YEAR);
            int nextYear = currentYear + 1;
            String searchYears = currentYear + "," + nextYear;
            List<Pair<String, String>> filterParams = new ArrayList<>();
            filterParams.add(new Pair<>("year", searchYears));

            // doInBackground runs off the UI thread, so showing the loader is posted to it.
            SetTargetItemActivity.this.runOnUiThread(() -> showLoader());
            try {
                switch (actionType) {
                    case "event_promotion":
                        // Event promotions ask only for festival_event types on festival teams and
                        // for special_event types otherwise.
                        if (isFestivalTeam) {
                            filterParams.add(new Pair<>("types", "festival_event"));
                        } else {
                            filterParams.add(new Pair<>("types", "special_event"));
                        }
                        events = client.getEvents(versionCode, filterParams).getEvents();
                        // In this case the first test is false, so the old event is appended only
                        // when its type is special_event.
                        if (oldEvent != null) {
                            if (!actionType.equals("event_promotion") || oldEvent.getType().equals("special_event")) {
                                events.add(oldEvent);
                            }
                        }
                        break;
                    case "event_timeline":
                    case "post":
                        events = client.getEvents(versionCode, filterParams).getEvents();
                        // Here actionType is never event_promotion, so the first test is true and
                        // any old event is appended.
                        if (oldEvent != null) {
                            if (!actionType.equals("event_promotion") || oldEvent.getType().equals("special_event")) {
                                events.add(oldEvent);
                            }
                        }
                        if (isFestivalTeam) {
                            // Removing at i shifts the next element into i, so i-- makes the loop
                            // re-check that slot; for types festival, festival, other, both
                            // festival entries go and only the other remains.
                            for (int i = 0; i < events.size(); i++) {
                                if (events.get(i).getType().equals("festival_event")) {
                                    events.remove(i);
                                    i--;
                                }
                            }
                        }
                        break;
                    case "subscribed_event":
                        if (isFestivalTeam) {
                            filterParams.add(new Pair<>("types", "festival_event"));
                        }
                        events = client.getEvents(versionCode, filterParams).getEvents();
                        break;
                    case "sponsored_post_event":
                        events = client.getEvents(versionCode, filterParams).getEvents();
                        // Festival events are stripped here whatever the team, using the same
                        // index step-back as above.
                        for (int i = 0; i < events.size(); i++) {
                            if (events.get(i).getType().equals("festival_event")) {
                                events.remove(i);
                                i--;
                            }
                        }
                        break;
                    case "promotion":
                        promotions = client.getTeamPromotions(versionCode);
                        // Appending the current selection when the fetched list lacks it keeps it
                        // visible and checkable; contains relies on Promotion.equals.
                        if (actionItem != null && actionItem instanceof Promotion && !promotions.contains(actionItem)) {
                            promotions.add((Promotion) actionItem);
                        }
                        break;
                    case "auction":
                        auctions = client.getTeamAuctions(versionCode);
                        // Same rule as for promotions, relying on Auction.equals.
                        if (actionItem != null && actionItem instanceof Auction && !auctions.contains(actionItem)) {
                            auctions.add((Auction) actionItem);
                        }
                        break;
                    case "albums":
                        albums = client.getAlbums(versionCode, true);
                        break;
                    case "tracks":
                        tracks = client.getTracks(versionCode);
                        break;
                    case "shop_collection":
                        shopCollections = client.getShopCollections(versionCode);
                        break;
					case "video_details":
						// Only the second part of the returned pair is kept as the video list.
						videos = client.getVideos(GameConfig.getVersionCode(SetTargetItemActivity.this), 50L, false, null).second;
						break;
                    case "user_post":
                        // Only the first part of the returned pair is kept as the memories.
                        memories = client.getMemoriesForGame(new User(GameConfig.getRetryCount(SetTargetItemActivity.this)), null).first;
                        break;
                    case "marketplace_item":
                        marketplaceItems = client.getMarketplaceItems(new ArrayList<>());
                    default:
                        break;
                }
            } catch (MySeatApiException e) {
                return e;
            }

            return null;
        }

        private void showLoader() {
            SetTargetItemActivity.this.loader.setVisibility(View.VISIBLE);
        }

        @Override protected void onPostExecute(MySeatApiException e) {
            // Clearing the task first allows a fresh load and lets onDestroy skip cancelling a
            // finished task.
            loadTask = null;
            SetTargetItemActivity.this.loader.setVisibility(View.GONE);

            // On success the adapter is built over the list field just filled; on failure no
            // adapter is set and the exception message is shown in a dialog that closes only
            // through OK.
            if (e == null) {
                itemsView.setAdapter(new ItemsAdapter());
                itemsView.setLayoutManager(new LinearLayoutManager(SetTargetItemActivity.this));
                if (itemsView.getAdapter().getItemCount() == 0) {
                    SetTargetItemActivity.this.noItemsView.setVisibility(View.VISIBLE);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SetTargetItemActivity.this);
                builder
                    .setMessage(e.getMessage())
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * One row: shows a label for the item at its position, shows a checkmark when that item
     * matches the incoming selection, and returns that item to the caller on tap.
     */
    public class TargetItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Parcelable item for the row; shop_item rows leave it null and use boundData instead.
         */
        private Parcelable boundItem;
        /**
         * Product id string for shop_item rows; null for every other type.
         */
        private String boundData;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.checkmark)
        ImageView checkmark;

        TargetItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Marks this row as chosen, puts the pick into the launching intent, sets that intent as
         * the RESULT_OK result and finishes.
         */
        private void onItemClicked(View view) {
            if (selectedCheckmark != null) {
                SetTargetItemActivity.this.selectedCheckmark.setVisibility(View.INVISIBLE);
            }
            checkmark.setVisibility(View.VISIBLE);
            Intent intent = SetTargetItemActivity.this.getIntent();
            if (boundItem != null) {
                // The two event-subscription types use actionType itself as the extra key,
                // matching the keys onCreate reads; every other item goes under action_item.
                if (actionType.equals("subscribed_event") || actionType.equals("sponsored_post_event")) {
                    intent.putExtra(actionType, boundItem);
                } else {
                    intent.putExtra("action_item", boundItem);
                }
            } else if (boundData != null) {
                // Shop products return their id string under target_data.
                intent.putExtra("target_data", boundData);
            }
            SetTargetItemActivity.this.setResult(RESULT_OK, intent);
            SetTargetItemActivity.this.finish();
        }

        private void bind(int position) {
            // Stays empty for an unknown actionType, giving a blank row.
            String label = "";

            switch (actionType) {
				case "video_details":
					boundItem = videos.get(position);
					label = videos.get(position).getTitle();
					break;
                case "user_post":
                    boundItem = memories.get(position);
                    // The label is the memory's date in MMM. d form, then a colon and its message.
                    label = new SimpleDateFormat("MMM. d").format(memories.get(position).getDatetime()) + ": " + memories.get(position).getMessage();
                    break;
                case "event_promotion":
                case "post":;
                case "subscribed_event":
                case "sponsored_post_event":
                case "event_timeline":;
                    boundItem = events.get(position);
                    label = ((Event) boundItem).getTitle();
                    // The short date is appended after a dash only when non-empty, so a title
                    // Final with short date X gives "Final - X".
                    String shortDate = ((Event) boundItem).getShortDateString();
                    if (!shortDate.equals("")) {
                        label += " - " + shortDate;
                    }
                    break;
                case "promotion":
                    boundItem = promotions.get(position);
                    label = promotions.get(position).getName();
                    break;
                case "auction":
                    boundItem = auctions.get(position);
                    label = auctions.get(position).getName();
                    break;
                case "albums":
                    boundItem = albums.get(position);
                    label = albums.get(position).getTitle();
                    break;
                case "tracks":
                    boundItem = tracks.get(position);
                    label = tracks.get(position).getTitle();
                    break;
                case "shop_collection":
                    boundItem = shopCollections.get(position);
                    label = shopCollections.get(position).getName();
                    break;
                case "shop_item":
                    // The product id is kept as a string so it can be compared with targetData and
                    // returned as target_data.
                    boundData = shopProducts.get(position).getNode().getId().toString();
                    label = shopProducts.get(position).getNode().getTitle();
                    break;
                case "marketplace_item":
                    boundItem = marketplaceItems.get(position);
                    label = marketplaceItems.get(position).getTitle();
                    break;
                default:
                    boundItem = null;
                    break;
            }

            title.setText(label);
            // Holders are reused, so the checkmark is reset before deciding whether this row is
            // the current selection.
            checkmark.setVisibility(View.INVISIBLE);
            // A match also records this checkmark in selectedCheckmark so a later tap can clear
            // it.
            if (boundItem != null && boundItem.equals(actionItem)) {
                checkmark.setVisibility(View.VISIBLE);
                SetTargetItemActivity.this.selectedCheckmark = checkmark;
            } else if (boundData != null && boundData.equals(targetData)) {
                checkmark.setVisibility(View.VISIBLE);
                SetTargetItemActivity.this.selectedCheckmark = checkmark;
            }
            
            // The listener is set on each bind so a tap uses the item from this bind.
            itemView.setOnClickListener(view -> onItemClicked(view));
        }
    }

    /**
     * Adapter whose row count and row content both follow actionType; it is created only after
     * loading for that type has finished.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<TargetItemViewHolder> {
        @Override public void onBindViewHolder(TargetItemViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override public TargetItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = SetTargetItemActivity.this
                .getLayoutInflater()
                .inflate(R.layout.row_target_item, parent, /*attachToRoot=*/false);
            return new TargetItemViewHolder(itemView);
        }

        /**
         * Returns the size of the list that matches actionType, and 0 for any other type.
         */
        @Override public int getItemCount() {
            int size = 0;
            switch (actionType) {
                case "event_promotion":
                case "post":;
                case "subscribed_event":
                case "sponsored_post_event":
                case "event_timeline":
                    size = events.size();
                    break;
                case "video_details":
                	size = videos.size();
					break;
                case "user_post":
                    size = memories.size();
                    break;
                case "promotion":
                    size = promotions.size();
                    break;
                case "auction":
                    size = auctions.size();
                    break;
                case "albums":
                    size = albums.size();
                    break;
                case "tracks":
                    size = tracks.size();
                    break;
                case "shop_collection":
                    size = shopCollections.size();
                    break;
                case "shop_item":
                    size = shopProducts.size();
                    break;
                case "marketplace_item":
                    size = marketplaceItems.size();
                default:
                    break;
            }
            return size;
        }
    }
}
