/*
 * Shows the products of one shop collection, passed in the "shop_collection" extra, and loads more
 * of them as the user scrolls. onCreate builds a tab for "All" and one for each collection filter,
 * then asks the Storefront API through CartManager for the first page of products. Each page is
 * added to products, and applyFilter rebuilds filteredProducts, which the adapter reads through
 * its ProductSource; hidden, option-hidden and auction products are left out, and a selected tab
 * keeps only its product type. The loading and pagingInProgress flags keep queries from
 * overlapping, and cursor and lastLoadedCount carry the paging position from one page to the next.
 * The menu shows the cart's total quantity and opens the cart.
 */
package com.veltavo.android.shop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.ShopCollectionFilter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopifyListActivity extends SlidingMenuHostActivity {
    public static final String TAG = ShopifyListActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private TextView comingSoonView;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private ShopCollection collection;
    /**
     * Every product loaded so far, in page order; the filter tabs narrow this list into
     * filteredProducts.
     */
    private List<Storefront.ProductEdge> products;
    private TextView cartCountView;
    private ShopCollectionFilter filter;
    private ViewGroup filtersContainer;
    private ViewGroup tabContainer;
    /**
     * The list the adapter shows, rebuilt from products by applyFilter; null until the first page
     * arrives.
     */
    private List<Storefront.ProductEdge> filteredProducts;
    /**
     * Cursor of the last product edge received, sent with the next page query so the results
     * continue after it.
     */
    private String cursor;
    /**
     * True while any product query is running; it blocks applyFilter, tab clicks and a second
     * query.
     */
    private boolean loading = false;
    /**
     * Size of the last page received; zero stops scroll paging, because it shows the previous page
     * came back empty.
     */
    private int lastLoadedCount = 0;
    private boolean pagingInProgress = false;

    private void appendProducts(List<Storefront.ProductEdge> productEdges) {
        if (products == null) {
            // The first page's list becomes the products list, and later pages are added to its
            // end.
            products = productEdges;
        } else {
            products.addAll(productEdges);
        }

        applyFilter();
    }

    /**
     * Holds the filter and tab position for one tab; a null filter means the "All" tab.
     */
    private class TabClickListener implements View.OnClickListener {

        ShopCollectionFilter filter;
        int tabIndex;
        int flags;

        public TabClickListener(ShopCollectionFilter filter, int tabIndex, int flags) {
            this.filter = filter;
            this.tabIndex = tabIndex;
            this.flags = flags;
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while a query runs, because applyFilter would do nothing then and
            // the tab would not match the list.
            if (!loading) {
                ImageView tabSelected = ((ImageView) view.findViewById(R.id.tab_selected));
                DrawableTinter.tintImageView(ShopifyListActivity.this, tabSelected, R.color.timeline_background);
                tabSelected.setVisibility(View.VISIBLE);
                ShopifyListActivity.this.filter = filter;

                ShopifyListActivity.this.applyFilter();
                ShopifyListActivity.this.selectTab(tabIndex);
            }
        }
    }

    /**
     * Marks the tab at index as selected and bold and clears every other tab; with the "All" tab
     * first and two filter tabs, selectTab(2) selects the second filter's tab.
     */
    public void selectTab(int index) {
        int tabIndex = 0;
        while (tabIndex < tabContainer.getChildCount()) {
            View tab = tabContainer.getChildAt(tabIndex);
            ImageView tabSelected = ((ImageView) tab.findViewById(R.id.tab_selected));
            DrawableTinter.tintImageView(this, tabSelected, R.color.timeline_background);
            if (tabIndex == index) {
                tabSelected.setVisibility(View.VISIBLE);
                ((TextView) tab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                tabSelected.setVisibility(View.GONE);
                ((TextView) tab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT);
            }
            tabIndex++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11699) {
            // When a result comes back for request code 11699, the list is redrawn from its
            // current data without reloading.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void applyFilter() {
        // The filtered list is left unchanged while a query runs and is rebuilt when the next page
        // arrives.
        if (!loading) {
            if (products != null) {
                filteredProducts = new ArrayList<Storefront.ProductEdge>();
                int i = 0;
                while (i < products.size()) {
                    // A product with any of these three tags is never listed, whichever tab is
                    // selected.
                    if (!products.get(i).getNode().getTags().contains("hidden") && !products.get(i).getNode().getTags().contains("OPTIONS_HIDDEN_PRODUCT") && !products.get(i).getNode().getTags().contains("auction")) {
                        if (filter == null) {
                            filteredProducts.add(products.get(i));
                        } else if (filter.getProductType().equals(products.get(i).getNode().getProductType())) {
                            filteredProducts.add(products.get(i));
                        }
                    }
                    i++;
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void showInitialProducts(List<Storefront.ProductEdge> productEdges) {
        appendProducts(productEdges);
    }

    /**
     * A null cursor asks for the first page; otherwise the query continues after that cursor.
     */
    public void queryProducts(ShopCollection collection, GraphCall.Callback<Storefront.QueryRoot> callback, String cursor) {
        CartManager.createClient(GameConfig.getForumUrl(this), GameConfig.getWebsiteUrl(this)).queryGraph(CartManager.collectionProductsQuery(collection, cursor)).enqueue(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        collection = getIntent().getParcelableExtra("shop_collection");

        if (collection == null) {
            // The screen cannot work without a collection, so it closes before any views are set
            // up.
            finish();
            return;
        }

        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("shop_collection_id", String.valueOf(collection.getId()));

        Analytics.tracker.trackScreen("Shop List", dimensions);

        setContentView(R.layout.activity_shopify_list);

        setTitle(collection.getName().toUpperCase());
        ActionBarStyler.styleTitle(ShopifyListActivity.this);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        recyclerView = (RecyclerView) findViewById(R.id.shop_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ProductListAdapter(this, getLayoutInflater(), collection, new ProductListAdapter.ProductSource() {
            @Override
            public List<Storefront.ProductEdge> getProductEdges() {
                // Before the first page arrives the adapter gets an empty list instead of null.
                if (filteredProducts == null) {
                    return new ArrayList<Storefront.ProductEdge>();
                }
                return filteredProducts;
            }

            @Override
            public boolean isMembersOnly() {
                return GameConfig.getVersionCode(ShopifyListActivity.this) == 605;
            }

            @Override
            public String getAccessToken() {
                // Returns the value from GameConfig.getWebsiteUrl, the same one passed as the
                // second argument to CartManager.createClient.
                return GameConfig.getWebsiteUrl(ShopifyListActivity.this);
            }

            @Override
            public String getShopUrl() {
                return GameConfig.getForumUrl(ShopifyListActivity.this);
            }
        }));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (filteredProducts != null) {
                    // Paging starts only when the last filtered row is visible; for 20 filtered
                    // products that is position 19.
                    if (layoutManager.findLastVisibleItemPosition() == filteredProducts.size() - 1) {
                        // A query runs only after a first page exists and the last page was not
                        // empty.
                        if (products != null && products.size() > 0 && lastLoadedCount > 0) {
                            if (pagingInProgress == false && loading == false) {
                                // Both flags are set before the query is sent, so more scroll
                                // events during the request start no second query.
                                pagingInProgress = true;

                                loading = true;
                                progressBar.setVisibility(View.VISIBLE);

                                queryProducts(collection, new GraphCall.Callback<Storefront.QueryRoot>() {
                                    @Override
                                    public void onFailure(GraphError error) {
                                        loading = false;
                                        pagingInProgress = false;
                                        // After a failure the cursor and lastLoadedCount stay as
                                        // they were, so the next scroll to the end sends the same
                                        // page query again.
                                        Log.e("Product Fetch", "Failed! " + error.toString());

                                        runOnUiThread(() -> hideProgress());
                                    }

                                    @Override
                                    public void onResponse(final GraphResponse<Storefront.QueryRoot> response) {
                                        loading = false;

                                        List<Storefront.ProductEdge> productEdges = null;

                                        if (response.data() != null) {
                                            // The products come from the collection node when the
                                            // response has one, otherwise from the shop's product
                                            // list.
                                            if (response.data().getNode() instanceof Storefront.Collection) {
                                                productEdges = ((Storefront.Collection) response.data().getNode()).getProducts().getEdges();
                                            } else {
                                                if (response.data().getShop() != null) {
                                                    productEdges = response.data().getShop().getProducts().getEdges();
                                                }
                                            }
                                        }
                                        pagingInProgress = false;
                                        if (productEdges != null) {
                                            if (productEdges.size() > 0) {
                                                // The last edge's cursor marks where the next page
                                                // should begin.
                                                cursor = productEdges.get(productEdges.size() - 1).getCursor();

                                                final List<Storefront.ProductEdge> finalProductEdges = productEdges;
                                                // The new edges are added and filtered on the UI
                                                // thread.
                                                runOnUiThread(() -> onMoreProducts(finalProductEdges));
                                            } else {
                                                runOnUiThread(() -> hideProgress());
                                            }
                                        }
                                        // Set to the size of this page, so an empty page stops
                                        // further paging.
                                        if (productEdges != null) {
                                            lastLoadedCount = productEdges.size();
                                        }
                                    }

                                    private void hideProgress() {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    private void onMoreProducts(List<Storefront.ProductEdge> productEdges) {
                                        appendProducts(productEdges);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }, cursor);
                            }

                        }
                    }
                }
            }
        });

        comingSoonView = (TextView) findViewById(com.veltavo.gherbo.R.id.coming_soon);

        if (comingSoonView != null) {
            Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/futurabt-bold-opentype.otf");
            comingSoonView.setTypeface(bold);
        }

        filtersContainer = (ViewGroup) findViewById(com.veltavo.gherbo.R.id.shop_collection_filters_container);
        tabContainer = (ViewGroup) findViewById(com.veltavo.gherbo.R.id.tab_container);

        // Tabs are built only when the collection has filters; otherwise the whole filter bar is
        // hidden and every visible product is listed.
        if (collection.getShopCollectionFilters().size() > 0) {
            // Clears the tabs already inside the container before the new ones are added.
            tabContainer.removeAllViewsInLayout();

            //Add an "All" Tab
            View tabView = getLayoutInflater().inflate(com.veltavo.gherbo.R.layout.toolbar_tab, tabContainer, false);
            ((TextView) tabView.findViewById(R.id.tab_name)).setText(StringUtils.capitalizeWords(getResources().getString(R.string.all)));
            ImageView tabSelectedView = ((ImageView) tabView.findViewById(R.id.tab_selected));
            DrawableTinter.tintImageView(this, tabSelectedView, R.color.timeline_background);
            tabSelectedView.setVisibility(View.VISIBLE);
            ((TextView) tabView.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);
            // The "All" tab has position 0 and a null filter, so it shows every product that is
            // not excluded by tag.
            tabView.setOnClickListener(new TabClickListener(null, 0, 0));
            tabContainer.addView(tabView);

            int tabIndex = 0;
            while (tabIndex < collection.getShopCollectionFilters().size()) {
                tabView = getLayoutInflater().inflate(com.veltavo.gherbo.R.layout.toolbar_tab, tabContainer, false);
                ((TextView) tabView.findViewById(R.id.tab_name)).setText(collection.getShopCollectionFilters().get(tabIndex).getName());
                tabSelectedView = ((ImageView) tabView.findViewById(R.id.tab_selected));
                DrawableTinter.tintImageView(this, tabSelectedView, (int) R.color.timeline_background);
                tabSelectedView.setVisibility(View.GONE);
                ((TextView) tabView.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);
                // The pre-increment gives each filter tab its position after the "All" tab: the
                // first filter's tab is 1, the second's 2.
                tabView.setOnClickListener(new TabClickListener(collection.getShopCollectionFilters().get(tabIndex), ++tabIndex, 0));
                tabContainer.addView(tabView);
            }

            // The filter tabs were made bold above; this call makes "All" the only bold, marked
            // tab.
            selectTab(0);
            filtersContainer.setVisibility(View.VISIBLE);
        } else {
            filtersContainer.setVisibility(View.GONE);
        }

        // In a new activity products is null and loading false, so the first page is always
        // requested here.
        if ((products == null || products.size() == 0) && !loading) {
            // Set before the request, so tab clicks and scroll paging wait until the first page
            // has come back.
            loading = true;
            GraphCall.Callback<Storefront.QueryRoot> initialCallback = new GraphCall.Callback<Storefront.QueryRoot>() {
                @Override
                public void onFailure(GraphError error) {
                    loading = false;
                    Log.e("Product Fetch", "Failed! " + error.toString());

                    runOnUiThread(() -> hideProgress());
                }

                @Override
                public void onResponse(final GraphResponse<Storefront.QueryRoot> response) {
                    loading = false;

                    List<Storefront.ProductEdge> productEdges = null;

                    if (response.data() != null) {
                        if (response.data().getNode() instanceof Storefront.Collection) {
                            productEdges = ((Storefront.Collection) response.data().getNode()).getProducts().getEdges();
                        } else {
                            if (response.data().getShop() != null) {
                                productEdges = response.data().getShop().getProducts().getEdges();
                            }
                        }
                    }
                    if (productEdges != null) {
                        // An empty first page leaves cursor null and lastLoadedCount at zero, so
                        // scroll paging never starts for this collection.
                        if (productEdges.size() > 0) {
                            cursor = productEdges.get(productEdges.size() - 1).getCursor();
                            lastLoadedCount = productEdges.size();
                        }
                    }

                    final List<Storefront.ProductEdge> finalProductEdges = productEdges;
                    runOnUiThread(() -> onInitialProducts(finalProductEdges));
                }

                private void hideProgress() {
                    progressBar.setVisibility(View.GONE);
                }

                private void onInitialProducts(List<Storefront.ProductEdge> productEdges) {
                    progressBar.setVisibility(View.GONE);
                    if (productEdges != null) {
                        showInitialProducts(productEdges);
                        // An empty collection shows the "coming soon" text in place of the list.
                        if (productEdges.size() == 0 && comingSoonView != null) {
                            comingSoonView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // Collection not linked to Shopify: nothing to query
            if (collection.getShopifyId() == -1L && collection.getShopifyStorefrontId() == -1L) {
                progressBar.setVisibility(View.GONE);
                comingSoonView.setVisibility(View.VISIBLE);
            } else {
                queryProducts(collection, initialCallback, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cart menu item uses a custom action view, so the click listener goes on the button
        // inside it.
        ViewGroup cart = (ViewGroup) (menu.findItem(R.id.cart).getActionView());

        cart.findViewById(R.id.btn_shopping_cart).setOnClickListener((View view) -> { openShoppingCart(view);});

        cartCountView = (TextView) cart.findViewById(R.id.shopping_cart_count);
        // The count is the cart's total quantity, and the view is kept so onResume can refresh it.
        cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));
        ImageView cartIconView = (ImageView) cart.findViewById(R.id.shopping_cart_icon);
        Drawable cartDrawable = cartIconView.getDrawable();
        // The icon is tinted with the dark colour only when the platform setting is "dark".
        if (GameConfig.getPlatform(getApplicationContext()).equals("dark")) {
            cartIconView.setImageDrawable(DrawableTinter.tint(cartDrawable, ContextCompat.getColor(ShopifyListActivity.this, R.color.bg_cart_icon_dark)));
        } else {
            cartIconView.setImageDrawable(DrawableTinter.tint(cartDrawable, ContextCompat.getColor(ShopifyListActivity.this, R.color.bg_cart_icon)));
        }

        return true;
    }

    private void openShoppingCart(View view) {
        // An empty cart shows a short message instead of opening the cart screen.
        if (CartManager.getCart().getTotalQuantity() > 0) {
            startActivity(new Intent(ShopifyListActivity.this, ShopifyShoppingCartActivity.class));
        } else {
            Toast.makeText(ShopifyListActivity.this, R.string.empty_shopping_cart, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The count view exists only after the menu has been prepared; after that each resume
        // refreshes the count, for example after the cart was edited on another screen.
        if (cartCountView != null) {
            cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));
        }
    }
}
