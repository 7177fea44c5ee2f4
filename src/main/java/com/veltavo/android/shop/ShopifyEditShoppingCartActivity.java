/*
 * Lets the user edit the shopping cart's quantities on a working copy, then writes them back when
 * Done is pressed. onCreate builds one row per cart line, copies each line into cartItems and
 * gives its remove, subtract and add buttons listeners that change only those copies. A background
 * product query then fills each row's image and hides the plus and minus buttons for products
 * tagged "auction". Only the Done menu item calls applyCartChanges, so leaving by the home button
 * keeps the cart as it was.
 */
package com.veltavo.android.shop;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShopifyEditShoppingCartActivity extends AppCompatActivity {

    private View noItemsView;
    private ViewGroup cartContainer;
    private ProgressBar progressBar;
    private LayoutInflater layoutInflater;
    /**
     * Row views in cart-line order, so index i in rowViews, cartItems and the cart's lines all
     * refer to the same line; set only when the cart is not empty.
     */
    private List<View> rowViews;
    private List<CartManager.CartLine> cartItems;
    /**
     * Set while the product query runs, so a second query is not started; cleared in both
     * callbacks.
     */
    private boolean fetchingProducts = false;

    private void applyCartChanges() {
        // The cart is rebuilt from cartItems in order rather than edited in place; for example
        // quantities [2, 0, 1] leave a cart of two lines, with the zero line dropped.
        CartManager.getCart().getLines().clear();
        for (CartManager.CartLine line : cartItems) {
            if (line.getQuantity() > 0) {
                CartManager.getCart().addLine(line);
            }
        }
    }

    private void applyProductImages(List<Storefront.Node> nodes) {

        CartManager.Cart cart = CartManager.getCart();
        // Row i was inflated from cart line i in onCreate, so the image for line i goes into
        // rowViews.get(i); this relies on the cart not changing between onCreate and the response.
        for (int i=0; i < cart.getLines().size(); i++) {
            for (int j=0; j < nodes.size(); j++) {
                // If several lines share one product, each line scans the nodes separately and
                // sets its own image.
                // A product deleted from the shop comes back as a null node.
                if (nodes.get(j) != null && nodes.get(j).getId().equals(cart.getLines().get(i).getVariant().getProduct().getId())) {
                    Storefront.Product productNode = (Storefront.Product) nodes.get(j);
                    if (productNode.getImages() != null && productNode.getImages().getEdges().size() > 0) {
                        ImageView imageView = (ImageView) rowViews.get(i).findViewById(R.id.image);
                        // Only the first image edge is shown; a product with no images keeps the
                        // row's default image.
                        Picasso.get().load(productNode.getImages().getEdges().get(0).getNode().getOriginalSrc()).into(imageView);

                        // An auction product's quantity cannot be changed here, but its remove
                        // button stays visible.
                        if (productNode.getTags().contains("auction")) {
                            rowViews.get(i).findViewById(com.veltavo.gherbo.R.id.btn_subtract).setVisibility(View.GONE);
                            rowViews.get(i).findViewById(com.veltavo.gherbo.R.id.btn_add).setVisibility(View.GONE);
                        }
                    }
                    // The first matching node ends the search for this line.
                    break;
                }
            }
        }
    }

    public void fetchProducts(List<ID> productIds, GraphCall.Callback<Storefront.QueryRoot> callback) {
        CartManager.createClient(GameConfig.getForumUrl(this), GameConfig.getWebsiteUrl(this)).queryGraph(CartManager.productsByIdsQuery(productIds)).enqueue(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait; tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        layoutInflater = getLayoutInflater();
        setContentView(R.layout.activity_shopify_edit_shopping_cart);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        ActionBarStyler.styleTitle(ShopifyEditShoppingCartActivity.this);

        cartContainer = (ViewGroup) findViewById(R.id.shopping_cart_container);
        noItemsView = findViewById(R.id.no_items_view);

        CartManager.Cart cart = CartManager.getCart();

        cartItems = new ArrayList<CartManager.CartLine>();

        // The check uses the total quantity, so a cart whose lines all add up to zero shows the
        // empty view and builds no rows or listeners.
        if (cart.getTotalQuantity() == 0) {
            noItemsView.setVisibility(View.VISIBLE);
        } else {
            noItemsView.setVisibility(View.GONE);
            List<ID> productIds = new ArrayList<ID>();
            rowViews = new ArrayList<View>();
            for (CartManager.CartLine item : cart.getLines()) {
                // cartItems holds copies of the cart's lines, so quantity edits reach the cart
                // only through applyCartChanges, which also drops the zero-quantity lines.
                cartItems.add(new CartManager.CartLine(item.getQuantity(), item.getVariant()));
                View view = layoutInflater.inflate(R.layout.row_edit_shopping_cart, cartContainer, false);
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(item.getVariant().getProduct().getTitle());
                TextView size = (TextView) view.findViewById(R.id.size);
                size.setText(item.getVariant().getTitle());
                TextView quantity = (TextView) view.findViewById(R.id.quantity);
                quantity.setText(String.valueOf(item.getQuantity()));

                //Output blank if default
                if (item.getVariant().getTitle().toLowerCase().equals("default title")) {
                    view.findViewById(R.id.size_container).setVisibility(View.INVISIBLE);
                }

                View btnRemove = view.findViewById(R.id.btn_remove);
                // The line's position in the cart equals its position in cartItems, because both
                // lists grow in the same loop; the listeners use it to find the copy they edit.
                int itemIndex = cart.getLines().indexOf(item);

                btnRemove.setOnClickListener(new RemoveItemListener(item, view, itemIndex));
                View btnSubtract = view.findViewById(R.id.btn_subtract);
                btnSubtract.setOnClickListener(new DecrementQuantityListener(item, view, itemIndex));
                View btnAdd = view.findViewById(R.id.btn_add);
                btnAdd.setOnClickListener(new IncrementQuantityListener(item, view, itemIndex));
                cartContainer.addView(view);
                rowViews.add(view);
                productIds.add(item.getVariant().getProduct().getId());
            }

            if (!fetchingProducts) {
                fetchingProducts = true;

                fetchProducts(productIds, new GraphCall.Callback<Storefront.QueryRoot>() {
                    @Override
                    public void onFailure(GraphError error) {
                        fetchingProducts = false;
                        Log.e("Product Fetch", "Failed! " + error.toString());
                    }
                    @Override
                    public void onResponse(final GraphResponse<Storefront.QueryRoot> response) {
                        fetchingProducts = false;

                        // The callback hands the view work to the UI thread before touching any
                        // rows.
                        runOnUiThread(() -> handleResponse(response));
                    }

                    private void handleResponse(GraphResponse<Storefront.QueryRoot> response) {
                        // An answer with errors and no data leaves the rows' default images.
                        if (response.data() == null) {
                            return;
                        }
                        List<Storefront.Node> productEdges = response.data().getNodes();

                        applyProductImages(productEdges);
                    }
                });
            }
        }

        // The spinner is hidden as soon as the rows are built, without waiting for the images.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going back skips applyCartChanges, so edits made on this screen are thrown away.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.done) {
            // Copies with quantity zero, including removed rows, are dropped here before the
            // screen closes.
            applyCartChanges();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Raises the copy's quantity by one with no upper bound and shows the new value in the row;
     * the original line it holds is not changed.
     */
    private class IncrementQuantityListener implements View.OnClickListener {
        private CartManager.CartLine item;
        private View rowView;
        private int position;

        public IncrementQuantityListener(CartManager.CartLine item, View view, int position) {
            this.item = item;
            this.rowView = view;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            int quantity = cartItems.get(position).getQuantity();
            cartItems.get(position).setQuantity(++quantity);

            TextView quantityView = (TextView) rowView.findViewById(R.id.quantity);
            quantityView.setText(String.valueOf(quantity));
        }
    }

    private class DecrementQuantityListener implements View.OnClickListener {
        private CartManager.CartLine item;
        private View rowView;
        private int position;

        public DecrementQuantityListener(CartManager.CartLine item, View view, int position) {
            this.item = item;
            this.rowView = view;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The quantity stops at zero: a row at zero stays on screen and shows 0, and its line
            // is dropped only when Done is pressed.
            int quantity = cartItems.get(position).getQuantity();
            if (quantity > 0) {
                cartItems.get(position).setQuantity(--quantity);

                TextView quantityView = (TextView) rowView.findViewById(R.id.quantity);
                quantityView.setText(String.valueOf(quantity));
            }
        }
    }

    private class RemoveItemListener implements View.OnClickListener {
        private CartManager.CartLine item;
        private View rowView;
        private int position;

        public RemoveItemListener(CartManager.CartLine item, View view, int position) {
            this.item = item;
            this.rowView = view;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Zeroing the copy rather than deleting it keeps cartItems the same length, so the
            // positions held by the other rows' listeners stay valid.
            cartItems.get(position).setQuantity(0);
            ((ViewGroup) rowView.getParent()).removeView(rowView);

            // The empty view shows only once every row has been removed; rows brought to zero with
            // the minus button still count as children.
            if (cartContainer.getChildCount() == 0) {
                noItemsView.setVisibility(View.VISIBLE);
            }
        }
    }
}
