/*
 * Shows the contents of the shared CartManager cart as inflated rows with per-line prices and a
 * subtotal, then turns the cart into a remote checkout and opens its web URL. onResume drives
 * every display by calling refreshCart, which rebuilds the rows and sends an asynchronous product
 * query whose results applyProductImages uses to fill in row images. Pressing checkout runs
 * onCheckout, which checks quantity, membership and seat input, then sends a checkout-create
 * mutation, and for signed-in users an email-update mutation as well, before launching the URL.
 * The created checkout is kept in a field so the next onResume can ask whether it was completed
 * and, if so, empty the cart and finish. When trial mode enables in-seat delivery, a background
 * task looks up the user's game status to prefill the seat field.
 */
package com.veltavo.android.shop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Demostrates how to build a cart and send it to checkout.
 *
 */
public class ShopifyShoppingCartActivity extends AppCompatActivity {
    private static final String logTag = ShopifyShoppingCartActivity.class.getSimpleName();

    private LayoutInflater inflater;
    private ScrollView scrollView;
    private View noItemsView;
    private View inSeatDeliveryContainer;
    private CheckBox seatDeliveryCheckBox;
    private View seatInfoContainer;
    private EditText seatInfoInput;

    private ViewGroup cartContainer;
    private TextView subtotalView;
    private TextView checkoutButton;
    private ProgressBar progressBar;
    private ProgressBar checkoutProgressBar;

    private boolean isMembersOnly;
    private String shopUrl;
    private String accessToken;

    /**
     * Row views in cart-line order, so index i in applyProductImages lines up with cart line i;
     * replaced on every non-empty refresh.
     */
    private List<View> rowViews;
    /**
     * Recomputed from zero in refreshCart as the sum of price times quantity over all lines.
     */
    private float subtotal = 0;
    /**
     * Set once a checkout-create mutation succeeds; while it is non-null, onResume asks the server
     * whether it has been completed.
     */
    private Storefront.Checkout checkout;
    /**
     * Stops a second product query from starting while one is outstanding; both query callbacks
     * clear it.
     */
    private boolean isFetchingProducts = false;
    /**
     * Built in onCheckout when seat delivery is checked and the seat field is filled; holds the
     * delivery flag and the seat text.
     */
    private List<Storefront.Attribute> customAttributes;

    /**
     * Set from trial mode in onCreate; gates both the delivery UI and whether the checkbox counts
     * at checkout.
     */
    private boolean isInSeatDeliveryEnabled = false;
    private LoadUserStatusTask loadStatusTask;
    /**
     * Written only by LoadUserStatusTask when it finds a status for the current game.
     */
    private com.veltavo.android.model.Status gameStatus = null;
    private MySeatApiException statusException;
    /**
     * Shows the seat field only while the delivery box is checked; onCreate wires the box to this
     * method.
     */
    private void onSeatDeliveryToggled(View v) {
        if (seatDeliveryCheckBox.isChecked()) {
            seatInfoContainer.setVisibility(View.VISIBLE);
        } else {
            seatInfoContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Runs the checkout flow. The empty-cart and membership exits return before the button is
     * hidden, and the empty-seat exit swaps the spinner back to the button.
     */
    private void onCheckout(View v) {
        final CartManager.Cart cart = CartManager.getCart();

        if (cart.getTotalQuantity() == 0) {
            Toast.makeText(
                    ShopifyShoppingCartActivity.this,
                    getResources().getString(R.string.empty_shopping_cart),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Members-only shops require the first element of the membership pair to be true.
        // Otherwise the subscription screen is started with an extra flag set, and the checkout
        // stops here.
        if (isMembersOnly && !((MySeatApiClient.getInstance(this).getMembershipStatus().first))) {
            Intent mSubscribe = new Intent(ShopifyShoppingCartActivity.this, ExclusiveInfoActivity.class);
            mSubscribe.putExtra("FINISH_ON_SUBSCRIBE", true);
            startActivityForResult(mSubscribe, 11699);
            return;
        }

        // The spinner takes the button's current height before the button is hidden, so the layout
        // keeps its size when the two swap.
        final ViewGroup.LayoutParams params = checkoutProgressBar.getLayoutParams();
        params.height = v.getHeight();
        checkoutProgressBar.setLayoutParams(params);
        checkoutProgressBar.setVisibility(View.VISIBLE);
        v.setVisibility(View.GONE);

        // Delivery counts only when trial mode enabled the feature and the box is checked; a
        // checked box with the feature off is ignored.
        final boolean inSeatDelivery = isInSeatDeliveryEnabled && seatDeliveryCheckBox.isChecked();
        if(inSeatDelivery) {
            // An empty seat field aborts before any request is sent.
            if (seatInfoInput.getText().toString().equals("")) {
                Toast.makeText(ShopifyShoppingCartActivity.this, "Seating information cannot be empty", Toast.LENGTH_SHORT).show();
                checkoutProgressBar.setVisibility(View.GONE);
                v.setVisibility(View.VISIBLE);
                return;
            } else {
                customAttributes = new ArrayList<>();
                Storefront.Attribute trialAttr = new Storefront.Attribute();
                trialAttr.setKey("in-seat-delivery");
                trialAttr.setValue("YES");

                Storefront.Attribute seatAttr = new Storefront.Attribute();
                seatAttr.setKey("seat-information-section-row-seat");
                seatAttr.setValue(seatInfoInput.getText().toString());
                customAttributes.add(trialAttr);
                customAttributes.add(seatAttr);
            }
        }

        // A new client is built for each call from the shop URL and token that onCreate read.
        final GraphClient client = CartManager.createClient(shopUrl, accessToken);

        final List<Storefront.CheckoutLineItemInput> cartList = new ArrayList<>();

        // Each cart line becomes one line-item input that pairs its quantity with its variant id.
        for (CartManager.CartLine item : CartManager.getCart().getLines()) {
            cartList.add(new Storefront.CheckoutLineItemInput(item.getQuantity(), item.getVariant().getId()));
        }

        // The seat details go to the shop with the checkout, only while delivery is checked.
        Storefront.MutationQuery checkoutCreateMutation = CartManager.checkoutCreateMutation(cartList, inSeatDelivery ? customAttributes : null);
        client.mutateGraph(checkoutCreateMutation).enqueue(new GraphCall.Callback<Storefront.Mutation>() {
            @Override
            public void onResponse(GraphResponse<Storefront.Mutation> response) {
                // Only a create result with an empty user-error list goes on to open the checkout.
                if (response.data().getCheckoutCreate().getUserErrors().isEmpty()) {
                    checkout = response.data().getCheckoutCreate().getCheckout();
                    // The local checkout object keeps the attributes too, and the web URL comes
                    // from the server's checkout.
                    if(customAttributes != null)
                        checkout.setCustomAttributes(customAttributes);
                    // A user counts as signed in only with a nonzero user id, a session other than
                    // "nobody" and a non-null current user. The checkout's email is then set
                    // locally from that user.
                    boolean isUserSignedIn = false;
                    if (MySeatApiClient.getInstance(ShopifyShoppingCartActivity.this).getUserId() != 0 && !MySeatApiClient.getInstance(ShopifyShoppingCartActivity.this).getSession().equals("nobody")) {
                        User user = MySeatApiClient.getInstance(ShopifyShoppingCartActivity.this).getCurrentUser();
                        if (user != null) {
                            isUserSignedIn = true;
                            checkout.setEmail(user.getEmail());
                        }
                    }
                    // Signed-in users get a second mutation that sends the email, and the URL
                    // opens only after it answers. Everyone else opens the checkout URL straight
                    // away.
                    if (isUserSignedIn) {
                        Storefront.MutationQuery checkoutEmailUpdateMutation = CartManager.checkoutEmailUpdateMutation(checkout);
                        client.mutateGraph(checkoutEmailUpdateMutation)
                                .enqueue(new GraphCall.Callback<Storefront.Mutation>() {
                                    @Override
                                    public void onResponse(GraphResponse<Storefront.Mutation> response) {
                                        // The reply is read as a create result first and as an
                                        // email-update result second. If neither is present, the
                                        // checkout from the create call is used.
                                        if (response.data().getCheckoutCreate() != null) {
                                            checkout = response.data().getCheckoutCreate().getCheckout();
                                        } else if (response.data().getCheckoutEmailUpdate() != null) {
                                            checkout = response.data().getCheckoutEmailUpdate().getCheckout();
                                        }
                                        // ACTION_VIEW with the checkout's web URL hands the
                                        // checkout to an app that can view that link.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(checkout.getWebUrl()));
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onFailure(GraphError error) {
                                        Log.e(logTag, "Update error");
                                        Log.e(logTag, error.getMessage());

                                        // The toast and the swap back from spinner to button are
                                        // posted to the UI thread because they touch views.
                                        ShopifyShoppingCartActivity.this.runOnUiThread(() -> {
                                            Toast.makeText(ShopifyShoppingCartActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                            checkoutProgressBar.setVisibility(View.GONE);
                                            checkoutButton.setVisibility(View.VISIBLE);
                                        });
                                    }
                                });
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(checkout.getWebUrl()));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(GraphError error) {
                Log.e(logTag, "Creation error");
                ShopifyShoppingCartActivity.this.runOnUiThread(() -> {
                    Toast.makeText(ShopifyShoppingCartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    checkoutProgressBar.setVisibility(View.GONE);
                    checkoutButton.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Pairs each cart line with the node whose id equals the line's product id, and loads that
     * product's first image into the row at the same index. For example, with lines [A, B] and
     * nodes [B, null, A], row 0 gets A's image from node 2 and row 1 gets B's image from node 0.
     */
    private void applyProductImages(final List<Storefront.Node> nodeList) {
        final List<CartManager.CartLine> cartLines = CartManager.getCart().getLines();

        for (int i = 0; i < cartLines.size(); i++) {
            for (int j = 0; j < nodeList.size(); j++) {
                // The first matching node wins; a line with no match (a product deleted from the
                // shop comes back as a null node), or a product with no images, keeps its
                // placeholder.
                if (nodeList.get(j) != null && nodeList.get(j).getId().equals(cartLines.get(i).getVariant().getProduct().getId())) {
                    final Storefront.Product productToView = ((Storefront.Product) nodeList.get(j));

                    if (productToView.getImages() != null && productToView.getImages().getEdges().size() > 0) {
                        final ImageView imageView = rowViews.get(i).findViewById(R.id.image);
                        // Picasso loads the first image's source URL into the row's ImageView.
                        final Picasso picasso = Picasso.get();
                        picasso.load(productToView.getImages().getEdges().get(0).getNode().getOriginalSrc()).into(imageView);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the cart UI from the shared cart. An empty cart shows the no-items view; otherwise
     * one row is inflated per line, the subtotal is summed and a product query is sent for images.
     * Both branches end by writing the subtotal, hiding the loading spinner and wiring the
     * checkout button.
     */
    private void refreshCart() {
        // Reset here so that repeated refreshes from onResume do not add onto the previous total.
        subtotal = 0;
        final CartManager.Cart cart = CartManager.getCart();

        if (cart.getTotalQuantity() == 0) {
            // Clearing rows in the empty case too removes any rows left by an earlier, non-empty
            // refresh.
            cartContainer.removeAllViewsInLayout();
            cartContainer.setVisibility(View.GONE);
            noItemsView.setVisibility(View.VISIBLE);
            // forces menu refresh
            supportInvalidateOptionsMenu();
        } else {
            cartContainer.removeAllViewsInLayout();
            cartContainer.setVisibility(View.VISIBLE);
            noItemsView.setVisibility(View.GONE);
            List<ID> ids = new ArrayList<>();
            // Replaced so its indices match the lines of this refresh.
            rowViews = new ArrayList<>();

            for (CartManager.CartLine item : cart.getLines()) {
                final View cartView = inflater.inflate(R.layout.row_shopping_cart, cartContainer, false);

                ((TextView) cartView.findViewById(R.id.name)).setText(item.getVariant().getProduct().getTitle());
                ((TextView) cartView.findViewById(R.id.size)).setText(item.getVariant().getTitle());
                ((TextView) cartView.findViewById(R.id.quantity)).setText(String.valueOf(item.getQuantity()));
                //hide size for products without variations
                if(item.getVariant().getTitle().toLowerCase().equals("default title")) {
                    // INVISIBLE rather than GONE keeps the space the size field takes up.
                    cartView.findViewById(R.id.size_container).setVisibility(View.INVISIBLE);
                }
                // The line price is unit price times quantity, written to two decimals after the
                // price prefix. For example, 12.5 times 3 shows the prefix followed by 37.50.
                final String cartPrice = getResources().getString(R.string.price_prefix) + " " + String.format("%.02f", item.getVariant().getPrice().doubleValue() * item.getQuantity());
                ((TextView) cartView.findViewById(R.id.price)).setText(cartPrice);

                cartContainer.addView(cartView);
                rowViews.add(cartView);
                // Summed unrounded; only the final total is formatted, at the end of refreshCart.
                subtotal += item.getVariant().getPrice().doubleValue() * item.getQuantity();
                // One product id per line, possibly repeated, forms the id list for the image
                // query.
                ids.add(item.getVariant().getProduct().getId());
                // Tapping a row opens that product's details screen.
                cartView.setOnClickListener(new ProductClickListener(item.getVariant().getProduct().getId().toString()));
            }

            // While a query is outstanding, later refreshes still rebuild the rows but send no new
            // query.
            if (!isFetchingProducts) {
                isFetchingProducts = true;
                queryProducts(ids, new GraphCall.Callback<Storefront.QueryRoot>() {
                    @Override
                    public void onResponse(final GraphResponse<Storefront.QueryRoot> response) {
                        isFetchingProducts = false;
                        // Images are matched to the row views current when the response arrives,
                        // which may belong to a newer refresh.
                        // An answer with errors and no data leaves the rows' default images.
                        if (response.data() != null) {
                            // applyProductImages runs on the UI thread because it looks up views
                            // and loads images into them.
                            ShopifyShoppingCartActivity.this.runOnUiThread(() -> applyProductImages(response.data().getNodes()));
                        }
                    }

                    @Override
                    public void onFailure(GraphError error) {
                        // Clearing the flag on failure lets the next refresh try again, and the
                        // rows keep their default images.
                        isFetchingProducts = false;
                        Log.e("Product Fetch", "Failed! " + error.toString());
                    }
                });
            }
        }

        // The subtotal is written with two decimal places, so an empty cart shows 0 with two zero
        // decimals.
        subtotalView.setText(String.format("%.02f", subtotal));
        progressBar.setVisibility(View.GONE);
        // The listener is set on every refresh, including the empty-cart branch, where onCheckout
        // only shows a toast.
        checkoutButton.setOnClickListener(this::onCheckout);
    }

    /**
     * Queries the shop shopify to get the products saved in the cart.
     * just so we can get the images and variant info.
     *
     * @param ids      the id of the products we want to obtain
     * @param callback the callback function to execute after the query
     */
    public void queryProducts(List<ID> ids, GraphCall.Callback<Storefront.QueryRoot> callback) {
        // Sends one query for all the ids and returns at once; results arrive only through the
        // callback.
        final GraphClient client = CartManager.createClient(shopUrl, accessToken);

        final Storefront.QueryRootQuery query = CartManager.productsByIdsQuery(ids);
        client.queryGraph(query).enqueue(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets, as told by the isTablet resource, keep any
        // orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Shop Cart");
        inflater = getLayoutInflater();
        // Trial mode decides for this activity's lifetime whether in-seat delivery is offered.
        isInSeatDeliveryEnabled = GameConfig.isTrialMode(this);
        setContentView(R.layout.activity_shopify_shopping_cart);

        progressBar = findViewById(R.id.progress_bar);
        checkoutProgressBar = findViewById(R.id.checkout_progress_bar);
        ActionBarStyler.styleTitle(this);

        cartContainer = findViewById(R.id.shopping_cart_container);
        noItemsView = findViewById(R.id.no_items_view);
        subtotalView = findViewById(R.id.subtotal);
        scrollView = findViewById(R.id.scroll_view);

        checkoutButton = findViewById(R.id.checkout);
        seatDeliveryCheckBox = findViewById(R.id.seat_delivery_checkbox);
        // Taps on the box only show or hide the seat field; onCheckout reads the checked state
        // again.
        seatDeliveryCheckBox.setOnClickListener(this::onSeatDeliveryToggled);
        inSeatDeliveryContainer = findViewById(R.id.in_seat_delivery_container);
        if(isInSeatDeliveryEnabled) {
            inSeatDeliveryContainer.setVisibility(View.VISIBLE);
            // The task is started at most once per activity instance and clears this field when it
            // finishes.
            if (loadStatusTask == null) {
                loadStatusTask = new LoadUserStatusTask(GameConfig.getVersionCode(this));
                loadStatusTask.execute();
            }
        }
        seatInfoContainer = findViewById(R.id.seat_info_container);
        seatInfoInput = findViewById(R.id.seat_info);

        // Only this version code gets the custom font and text sizes on the checkout button and
        // subtotal.
        if(GameConfig.getVersionCode(this) == 597) {
            Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/futurabt-book-opentype.otf");
            checkoutButton.setTextColor(getResources().getColor(R.color.white));
            checkoutButton.setTypeface(customFont);
            checkoutButton.setTextSize(15);
            subtotalView.setTypeface(customFont);
            subtotalView.setTextSize(13);
        }
        // Shop settings come from the launching intent, and each falls back to a GameConfig value
        // when its extra is missing.
        isMembersOnly = getIntent().getBooleanExtra("is_members_only", false);
        shopUrl = getIntent().getStringExtra("shopify_shop_url");
        if (shopUrl == null)
            shopUrl = GameConfig.getForumUrl(this);
        accessToken = getIntent().getStringExtra("shopify_access_token");
        if (accessToken == null)
            accessToken = GameConfig.getWebsiteUrl(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart_details, menu);

        final MenuItem item = menu.findItem(R.id.edit);
        SpannableString s = new SpannableString(item.getTitle().toString());
        // The edit item's title is tinted white for every version code but one.
        if(GameConfig.getVersionCode(this) != 614) {
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, s.length(), 0);
        }
        item.setTitle(s);

        // Edit is hidden for an empty cart; refreshCart invalidates the menu when the cart
        // empties, so this check runs again.
        if (CartManager.getCart().getTotalQuantity() == 0) {
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Holds one product id per row and opens the details screen with the same shop settings and
     * members-only flag, marked as coming from the cart.
     */
    private class ProductClickListener implements View.OnClickListener {
        private String productId;

        public ProductClickListener(String id) {
            productId = id;
        }

        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(ShopifyShoppingCartActivity.this, ShopifyDetailsActivity.class);

            intent.putExtra("shopify_shop_url", shopUrl);
            intent.putExtra("shopify_access_token", accessToken);
            intent.putExtra("is_members_only", isMembersOnly);
            intent.putExtra("product_id", productId);
            intent.putExtra("from_cart", true);

            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.edit) {
            // Editing happens in a separate activity, and the cart is redrawn on return through
            // onResume.
            startActivity(new Intent(this, ShopifyEditShoppingCartActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored checkout means the user may be coming back from its web page, so its completion
        // time is queried.
        if (checkout != null) {
            final GraphClient client = CartManager.createClient(shopUrl, accessToken);

            final Storefront.QueryRootQuery query = CartManager.checkoutCompletedAtQuery(checkout.getId());
            client.queryGraph(query).enqueue(new GraphCall.Callback<Storefront.QueryRoot>() {
                @Override
                public void onResponse(final GraphResponse<Storefront.QueryRoot> response) {
                    if (response.data() != null && response.data().getNode() != null) {
                        if (response.data().getNode() instanceof Storefront.Checkout) {
                            // A completed checkout clears every cart line and finishes the
                            // activity. This happens asynchronously, after refreshCart below has
                            // already drawn the rows.
                            if (((Storefront.Checkout) response.data().getNode()).getCompletedAt() != null) {
                                CartManager.getCart().getLines().clear();
                                finish();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(GraphError error) {
                }
            });
            // The button is restored right away, without waiting for the completion query.
            checkoutProgressBar.setVisibility(View.GONE);
            checkoutButton.setVisibility(View.VISIBLE);
        }

        // Runs on every resume, including the first, which is why the rows are built here rather
        // than in onCreate.
        refreshCart();
    }

    /**
     * Looks up the signed-in user's status for the current game in the background and, on success,
     * writes section-row-seat into the seat field.
     */
    private class LoadUserStatusTask extends AsyncTask<Void, Void, com.veltavo.android.model.Status> {
        private long eventId;
        public LoadUserStatusTask(long eventId) {
            this.eventId = eventId;
        }


        @Override
        protected com.veltavo.android.model.Status doInBackground(Void... params) {
            // The error field is shared with onPostExecute, so it is reset at the start of each
            // run.
            statusException = null;
            try {
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(ShopifyShoppingCartActivity.this,this);

                // A signed-out client, a null user, or an event that is not of type game with a
                // game object each yield null.
                if(!client.isLoggedIn()) {
                    return null;
                }

                com.veltavo.android.model.User user = client.getUserOrNull();
                if(user == null) {
                    return null;
                }
                Pair<Event, ?> event = client.getCurrentEvents(eventId);

                if(event.first.getType().equals("game") && event.first.getGame() != null) {
                    return client.getUserGameStatus(user.getId(), event.first.getGame());
                }
            } catch (MySeatApiException e) {
                // The exception is kept in the shared field rather than rethrown, and the method
                // still returns null.
                statusException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(com.veltavo.android.model.Status status) {
            loadStatusTask = null;
            if(!isCancelled()) {
                // An API error or a null status only logs and leaves the seat field as the user
                // left it.
                if(statusException != null || status == null) {
                    Log.d(logTag, "No user game status found");
                } else {
                    gameStatus = status;
                    // Joins section, row and seat with hyphens; for example, section 112, row C,
                    // seat 7 gives 112-C-7.
                    String seatingInfo = gameStatus.getSection() + "-" + gameStatus.getRow() + "-" + gameStatus.getSeat();
                    seatInfoInput.setText(seatingInfo);
                }
            }
        }
    }
}
