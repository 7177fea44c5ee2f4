package com.veltavo.android.shop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One Shopify product: its images, prices, description and variants, with a button that adds the
 * chosen variant to the shared cart. Opened with the product's global id in "product_id".
 */
public class ShopifyDetailsActivity extends SlidingMenuHostActivity {
    public static final String TAG = ShopifyDetailsActivity.class.getSimpleName();

    private String shopUrl;
    private String accessToken;
    private boolean isMembersOnly;

    private ProgressBar progressBar;
    private ViewPager pager;
    private ViewGroup dots;
    private ImagePagerAdapter pagerAdapter;
    private DotIndicatorListener dotsController;
    private TextView nameView;
    private TextView priceView;
    private TextView regularPriceView;
    private TextView descriptionView;
    private Spinner variantSpinner;
    private Button addToCartButton;
    private TextView cartCountView;

    private List<Storefront.ProductVariant> variants = new ArrayList<>();
    private Storefront.ProductVariant selectedVariant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String productId = getIntent().getStringExtra("product_id");
        if (productId == null) {
            finish();
            return;
        }

        Analytics.tracker.trackScreen("Shop Details");
        setContentView(R.layout.activity_shopify_details);
        ActionBarStyler.styleTitle(this);

        isMembersOnly = getIntent().getBooleanExtra("is_members_only", false);
        // Without extras the shop comes from GameConfig, as in the cart.
        shopUrl = getIntent().getStringExtra("shopify_shop_url");
        if (shopUrl == null)
            shopUrl = GameConfig.getForumUrl(this);
        accessToken = getIntent().getStringExtra("shopify_access_token");
        if (accessToken == null)
            accessToken = GameConfig.getWebsiteUrl(this);

        progressBar = findViewById(R.id.progress_bar);
        pager = findViewById(R.id.pager);
        dots = findViewById(R.id.dots);
        nameView = findViewById(R.id.name);
        priceView = findViewById(R.id.price);
        regularPriceView = findViewById(R.id.regular_price);
        descriptionView = findViewById(R.id.description);
        variantSpinner = findViewById(R.id.variant_spinner);
        addToCartButton = findViewById(R.id.btn_add_to_cart);

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        dotsController = new DotIndicatorListener(dots, 0, GameConfig.getPlatform(this).equals("dark"));
        pager.addOnPageChangeListener(dotsController);

        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectVariant(variants.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addToCartButton.setOnClickListener(this::onAddToCart);
        addToCartButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        CartManager.createClient(shopUrl, accessToken).queryGraph(CartManager.productQuery(productId))
                .enqueue(new GraphCall.Callback<Storefront.QueryRoot>() {
                    @Override
                    public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
                        final Storefront.Product product = response.data() != null
                                && response.data().getNode() instanceof Storefront.Product
                                ? (Storefront.Product) response.data().getNode() : null;
                        runOnUiThread(() -> showProduct(product));
                    }

                    @Override
                    public void onFailure(GraphError error) {
                        Log.e(TAG, "Product fetch failed: " + error.getMessage());
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ShopifyDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                });
    }

    private void showProduct(Storefront.Product product) {
        progressBar.setVisibility(View.GONE);
        if (product == null) {
            Toast.makeText(this, R.string.product_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        setTitle(product.getTitle().toUpperCase());
        nameView.setText(product.getTitle());
        descriptionView.setText(product.getDescription());

        List<Storefront.ImageEdge> images = product.getImages() != null ? product.getImages().getEdges() : null;
        pagerAdapter.setImages(images, false);
        pagerAdapter.notifyDataSetChanged();
        int imageCount = images == null ? 0 : images.size();
        dots.setVisibility(imageCount > 1 ? View.VISIBLE : View.GONE);
        dotsController.setDotCount(imageCount);
        dotsController.onPageSelected(0);

        variants.clear();
        List<String> titles = new ArrayList<>();
        if (product.getVariants() != null) {
            for (Storefront.Edge<Storefront.ProductVariant> edge : product.getVariants().getEdges()) {
                variants.add(edge.getNode());
                titles.add(edge.getNode().getTitle());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        variantSpinner.setAdapter(adapter);
        // A product without options has one variant called "Default Title": no choice to show.
        variantSpinner.setVisibility(variants.size() > 1 ? View.VISIBLE : View.GONE);
        if (!variants.isEmpty()) {
            selectVariant(variants.get(0));
        }
    }

    /**
     * Shows the variant's prices; "25.00" shows as "25", as in the product list. A sold-out
     * variant can't be added.
     */
    private void selectVariant(Storefront.ProductVariant variant) {
        selectedVariant = variant;
        priceView.setText(getString(R.string.price_prefix) + formatPrice(variant.getPrice()));
        if (variant.getCompareAtPrice() != null && variant.getCompareAtPrice().compareTo(BigDecimal.ZERO) > 0) {
            regularPriceView.setText(getString(R.string.regular_price_prefix) + formatPrice(variant.getCompareAtPrice()));
            regularPriceView.setVisibility(View.VISIBLE);
        } else {
            regularPriceView.setVisibility(View.GONE);
        }
        boolean available = Boolean.TRUE.equals(variant.getAvailableForSale());
        addToCartButton.setEnabled(available);
        addToCartButton.setText(available ? R.string.add_to_cart : R.string.sold_out);
    }

    private static String formatPrice(BigDecimal price) {
        String result = price.toString();
        return result.endsWith(".00") ? result.substring(0, result.length() - 3) : result;
    }

    private void onAddToCart(View view) {
        if (selectedVariant == null) {
            return;
        }
        CartManager.getCart().addVariant(1, selectedVariant);
        if (cartCountView != null) {
            cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));
        }
        Toast.makeText(this, R.string.added_to_cart, Toast.LENGTH_SHORT).show();
        // Opened from the cart: go back to it, where the new line shows on resume.
        if (getIntent().getBooleanExtra("from_cart", false)) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ViewGroup cart = (ViewGroup) menu.findItem(R.id.cart).getActionView();
        cart.findViewById(R.id.btn_shopping_cart).setOnClickListener(this::openShoppingCart);
        cartCountView = cart.findViewById(R.id.shopping_cart_count);
        cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));
        return true;
    }

    private void openShoppingCart(View view) {
        if (CartManager.getCart().getTotalQuantity() > 0) {
            Intent intent = new Intent(this, ShopifyShoppingCartActivity.class);
            intent.putExtra("shopify_shop_url", shopUrl);
            intent.putExtra("shopify_access_token", accessToken);
            intent.putExtra("is_members_only", isMembersOnly);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.empty_shopping_cart, Toast.LENGTH_SHORT).show();
        }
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
    public void onResume() {
        super.onResume();
        if (cartCountView != null) {
            cartCountView.setText(String.valueOf(CartManager.getCart().getTotalQuantity()));
        }
    }
}
