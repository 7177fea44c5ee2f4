/*
 * Shows Storefront products as cards in a RecyclerView. The products, members-only flag, shop URL
 * and access token are read from a ProductSource each time the adapter counts or binds. Each
 * holder inflates a dark or standard card and shows the first variant's price, plus a regular
 * price and sale badge when a compare-at price exists. Images appear as a swipeable pager with dot
 * indicators, a single image, or a placeholder. A card click or a single tap on the pager opens
 * ShopifyDetailsActivity with the product id and shop credentials. Members-only cards add an
 * exclusive button that opens ExclusiveInfoActivity for users who are not both members and logged
 * in.
 */
package com.veltavo.android.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.Storefront;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {
    /**
     * Holders use this for resources, fonts, platform checks and starting activities. They read it
     * as inner-class instances, so it must be set before any holder is created, which both
     * constructors do.
     */
    private AppCompatActivity activity;
    /**
     * Pager ids already given out by this adapter's holders. Ids are only ever added, and the list
     * belongs to one adapter instance.
     */
    private final List<Integer> usedIds = new ArrayList<>();
    /**
     * Null when the adapter is built with the three-argument constructor. In that case the details
     * screen receives a null shop collection extra.
     */
    private ShopCollection collection;
    private LayoutInflater inflater;
    private ProductSource source;

    /**
     * Supplies what the adapter shows. getProductEdges is read on every count and bind, so its
     * size and order must match what the adapter was last notified about.
     */
    interface ProductSource {
        List<Storefront.ProductEdge> getProductEdges();

        boolean isMembersOnly();

        String getAccessToken();

        String getShopUrl();
    }

    /**
     * Attached to the image pager through a GestureDetector. A confirmed single tap opens the
     * details screen, while drags and swipes are left to the pager.
     */
    private class ProductGestureListener extends GestureDetector.SimpleOnGestureListener {
        private Storefront.Product product;

        public ProductGestureListener(Storefront.Product product) {
            this.product = product;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final Intent i = new Intent(activity, ShopifyDetailsActivity.class);
            i.putExtra("product_id", String.valueOf(product.getId()));
            // The Parcelable cast requires ShopCollection to be Parcelable at run time. A null
            // collection passes through the cast as null.
            i.putExtra("shop_collection", (Parcelable) collection);
            i.putExtra("is_members_only", source.isMembersOnly());
            i.putExtra("shopify_shop_url", source.getShopUrl());
            i.putExtra("shopify_access_token", source.getAccessToken());
            activity.startActivity(i);
            return true;
        }
    }

    /**
     * Handles clicks on the card itself and sends the same extras as the gesture listener.
     */
    private class ProductClickListener implements View.OnClickListener {
        private Storefront.Product product;

        public ProductClickListener(Storefront.Product product) {
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            final Intent i = new Intent(activity, ShopifyDetailsActivity.class);
            i.putExtra("product_id", String.valueOf(product.getId()));
            i.putExtra("shop_collection", (Parcelable) collection);
            i.putExtra("is_members_only", source.isMembersOnly());
            i.putExtra("shopify_shop_url", source.getShopUrl());
            i.putExtra("shopify_access_token", source.getAccessToken());
            activity.startActivity(i);
        }
    }

    /**
     * Holds one card's views and sets them up once for the platform: fonts, corner radii, pager
     * adapter, dot listener, a unique pager id and the image size. bind then fills them for each
     * product.
     */
    protected class ProductViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView priceView;
        private TextView regularPriceView;
        private TextView priceSeparator;

        private ViewGroup dots;
        private DotIndicatorListener dotsController;
        private ViewPager pager;
        private ImagePagerAdapter pagerAdapter;
        private ImageView placeholder;
        private ImageView singleImage;
        private View rootView;
        ViewGroup exclusiveIconContainer;
        ViewGroup exclusiveButtonContainer;
        ImageView lockImage;
        private RoundedLinearLayout roundedContainer;
        private View frameImage;
        private View saleBadge;

        public ProductViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            priceView = (TextView) itemView.findViewById(R.id.price);
            regularPriceView = (TextView) itemView.findViewById(R.id.regular_price);
            priceSeparator = (TextView) itemView.findViewById(R.id.price_separator);
            exclusiveIconContainer = itemView.findViewById(R.id.icon_exclusive_no_media);
            exclusiveButtonContainer = itemView.findViewById(R.id.btn_exclusive_left_no_media);
            lockImage = itemView.findViewById(R.id.img_locked_unlocked_no_media);
            frameImage = itemView.findViewById(R.id.frame_image);
            // Read once per holder. On the dark platform the constructor also sets fonts and
            // corners, and applyImageSizing resizes the images.
            boolean isDark = GameConfig.getPlatform(activity).equals("dark");

            // get ids
            pager = itemView.findViewById(R.id.pager);
            singleImage = itemView.findViewById(R.id.image);
            dots = itemView.findViewById(R.id.dots);
            saleBadge = itemView.findViewById(R.id.sale_badge);
            placeholder = itemView.findViewById(R.id.placeholder);

            // set up pager
            dotsController = new DotIndicatorListener(isDark);
            // The dot listener is attached once. bind later hands it the dots container and dot
            // count for each product.
            pager.addOnPageChangeListener(dotsController);
            // Each holder gets its own pager adapter, built on the activity's fragment manager.
            pagerAdapter = new ImagePagerAdapter(activity.getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

            roundedContainer = (RoundedLinearLayout) itemView.findViewById(R.id.rounded_container);

            if (isDark) {
                Typeface futura_book = Typeface.createFromAsset(activity.getAssets(), "fonts/futurabt-book-opentype.otf");
                Typeface futura_bold = Typeface.createFromAsset(activity.getAssets(), "fonts/futurabt-bold-opentype.otf");
                // Only when the version code equals 613 does the name use the bold face. Every
                // other version uses the book face.
                if (GameConfig.getVersionCode(activity) == 613L) {
                    nameView.setTypeface(futura_bold);
                } else {
                    nameView.setTypeface(futura_book);
                }
                regularPriceView.setTypeface(futura_book);
                priceView.setTypeface(futura_bold);
                priceSeparator.setTypeface(futura_bold);

                // The rounded container is optional in the layout, which is why it is null-checked
                // before its corner radii are set.
                if (roundedContainer != null) {
                    roundedContainer.setCornerRadii(50, 50, 150, 150);
                }
            }

            // pick a random pager id that no other holder uses
            boolean isExists = true;

            int newId = 0;

            while (isExists) {
                // Values run from 0 to 999999. After each draw the whole list is rescanned, and
                // any clash triggers another draw.
                newId = (int) (Math.random() * 1000000);
                isExists = false;

                for (int i = 0; i < usedIds.size(); i++) {
                    if (usedIds.get(i) == newId) {
                        isExists = true;
                    }
                }
            }

            // Recorded before use so that later holders in this adapter skip it.
            usedIds.add(newId);
            pager.setId(newId);
            // Sizing runs once per holder at creation; bind never resizes.
            applyImageSizing();
        }

        private void openExclusiveInfo(View view) {
            Intent exclusiveInfoIntent = new Intent(activity, ExclusiveInfoActivity.class);
            exclusiveInfoIntent.putExtra("FINISH_ON_SUBSCRIBE", true);
            // Started for a result with request code 11699, so the hosting activity's
            // onActivityResult receives the outcome under that code.
            activity.startActivityForResult(exclusiveInfoIntent, 11699);
        }

        public void bind(Storefront.Product product) {
            nameView.setText(product.getTitle());

            Storefront.ProductVariant node = null;

            if (product.getVariants() != null && product.getVariants().getEdges().size() > 0) {
                // Only the first variant is used for the prices shown on the card.
                node = product.getVariants().getEdges().get(0).getNode();
            }

            if (node != null) {
                String result = node.getPrice().toString();

                if (result != null) {
                    // Drops a zero fraction before the prefix is added: 12.00 shows as 12, while
                    // 12.50 is kept as it is.
                    if (result.endsWith(".00")) {
                        result = result.substring(0, result.length() - 3);
                    }
                    result = activity.getResources().getString(R.string.price_prefix) + result;
                    priceView.setText(result);
                }

                // A compare-at price above zero shows the regular price and the sale badge. Zero
                // or no compare-at price hides both. The separator is toggled only on the dark
                // platform.
                if (node.getCompareAtPrice() != null && (node.getCompareAtPrice().compareTo(BigDecimal.ZERO) > 0)) {
                    String regularResult = node.getCompareAtPrice().toString();

                    if (regularResult.endsWith(".00")) {
                        regularResult = regularResult.substring(0, regularResult.length() - 3);
                    }

                    regularResult = activity.getResources().getString(R.string.regular_price_prefix) + regularResult;

                    regularPriceView.setText(regularResult);
                    regularPriceView.setVisibility(View.VISIBLE);
                    saleBadge.setVisibility(View.VISIBLE);

                    if (GameConfig.getPlatform(activity).equals("dark")) {
                        priceSeparator.setVisibility(View.VISIBLE);
                    }
                } else {
                    regularPriceView.setVisibility(View.GONE);
                    saleBadge.setVisibility(View.GONE);
                    if (GameConfig.getPlatform(activity).equals("dark")) {
                        priceSeparator.setVisibility(View.GONE);
                    }
                }


            }

            // More than one image uses the pager and dots. Exactly one image loads straight into
            // the single image view through Picasso. No images shows the placeholder drawable in
            // that view.
            if (product.getImages().getEdges() != null && product.getImages().getEdges().size() > 0) {

                placeholder.setVisibility(View.VISIBLE);
                if (product.getImages().getEdges().size() > 1) {
                    singleImage.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    dots.setVisibility(View.VISIBLE);

                    placeholder.setVisibility(View.GONE);
                    pager.setCurrentItem(0);

                    dotsController.setContainer(dots);
                    dotsController.setDotCount(product.getImages().getEdges().size());
                    pagerAdapter.setImages(product.getImages().getEdges(), true);
                    // Keeps every page alive, so with 4 images all 4 pages stay loaded while
                    // swiping.
                    pager.setOffscreenPageLimit(product.getImages().getEdges().size());
                    pagerAdapter.notifyDataSetChanged();

                    // Removes the previous product's dots before one dot per image is added.
                    // Without this, a recycled holder would pile up dots.
                    dots.removeAllViewsInLayout();

                    for (int i = 0; i < product.getImages().getEdges().size(); i++) {
                        TextView dot = new TextView(dots.getContext());

                        dot.setText(activity.getResources().getString(R.string.bullet));

                        int colorResId = R.color.light_grey;

                        // Only the first dot gets the highlight color, matching the pager being
                        // reset to page 0 above.
                        if (i == 0) {
                            colorResId = (GameConfig.getPlatform(activity).equals("dark")) ?
                                    R.color.theme_primary : R.color.theme_primary_dark;
                        }

                        dot.setTextColor(activity.getResources().getColor(colorResId));
                        dot.setTextSize(30);

                        // 5 dp of padding on each side, and a negative 5 dp top padding that pulls
                        // the bullet glyph upward.
                        dot.setPadding(
                                (int) ScreenMetrics.dipToPixels(dots.getContext(), 5),
                                (int) ((-1f) * ScreenMetrics.dipToPixels(dots.getContext(), 5)),
                                (int) ScreenMetrics.dipToPixels(dots.getContext(), 5), 0);


                        dots.addView(dot);
                    }
                } else {
                    placeholder.setVisibility(View.GONE);
                    pager.setVisibility(View.GONE);
                    dots.setVisibility(View.GONE);
                    singleImage.setVisibility(View.VISIBLE);

                    Picasso.get().load(product.getImages().getEdges().get(0).getNode().getOriginalSrc())
                            .placeholder(R.drawable.placeholder)
                            .into(singleImage);
                }
            } else {
                singleImage.setVisibility(View.VISIBLE);
                Picasso.get().load(R.drawable.placeholder)
                        .into(singleImage);
                pager.setVisibility(View.GONE);
                dots.setVisibility(View.GONE);
                placeholder.setVisibility(View.GONE);
            }

            rootView.setClickable(true);
            // A new detector is built on every bind, so a tap opens the product currently bound
            // rather than one bound earlier to this recycled holder.
            final GestureDetector listener = new GestureDetector(activity, new ProductGestureListener(product));

            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    listener.onTouchEvent(motionEvent);
                    // Returning false leaves the event to the pager, so swipes still move through
                    // the images.
                    return false;
                }
            });

            rootView.setOnClickListener(new ProductClickListener(product));

            if (exclusiveButtonContainer != null) {
                // Members-only cards show the exclusive icon and button. A user who is a member
                // and logged in gets the white image and a button with no click action. Anyone
                // else gets the transparent image and a button that opens the info screen.
                if (source.isMembersOnly()) {
                    if (MySeatApiClient.getInstance(activity).getMembershipStatus().first
                            && MySeatApiClient.getInstance(activity).isLoggedIn()) {
                        lockImage.setImageResource(R.drawable.btn_rectangle_white_no_gradient);
                        exclusiveButtonContainer.setOnClickListener(null);
                    } else {
                        lockImage.setImageResource(R.drawable.btn_rectangle_transparent);
                        exclusiveButtonContainer.setOnClickListener((View view) -> openExclusiveInfo(view));
                    }
                    exclusiveIconContainer.setVisibility(View.VISIBLE);
                    exclusiveButtonContainer.setVisibility(View.VISIBLE);
                } else {
                    exclusiveIconContainer.setVisibility(View.GONE);
                    exclusiveButtonContainer.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Applies only on the dark platform. The width is the screen width minus both side
         * paddings, capped at the maximum image width minus the same paddings, and the height is
         * the width times 59/53. For example, a 1080 px screen with 32 px side padding gives 1016
         * px. With a 900 px maximum the cap is 836 px, so the size becomes 836 x 930, since
         * 836*59/53 rounds down to 930.
         */
        public void applyImageSizing() {
            if (!GameConfig.getPlatform(activity).equals("dark")) {
                return;
            }

            int imageWidth = 0;
            int imageHeight = 0;
            int screenWidth = ScreenMetrics.getInstance(activity).getWidth();
            int contentHorizontalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.meredith_side_padding_shop) * 2;
            int maxImageWidth = activity.getResources().getDimensionPixelOffset(R.dimen.max_shop_image_width);
            int maxContentWidth = maxImageWidth - contentHorizontalPadding;
            int contentWidth = screenWidth - contentHorizontalPadding;

            imageWidth = contentWidth > maxContentWidth ? maxContentWidth : contentWidth;

            // height keeps a 59:53 ratio to the width
            imageHeight = imageWidth * 59 / 53;

            Log.e("List: ", imageWidth + " / " + imageHeight);

            setViewSize(singleImage, imageWidth, imageHeight);
            setViewSize(pager, imageWidth, imageHeight);
            setViewSize(frameImage, imageWidth, imageHeight);
        }

        /**
         * Only RelativeLayout or LinearLayout params are resized. A view with any other params, or
         * with none, keeps its size.
         */
        public void setViewSize(View view, int width, int height) {
            ViewGroup.MarginLayoutParams layoutParams = null;

            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            }

            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;

                view.setLayoutParams(layoutParams);
            }
        }
    }

    public ProductListAdapter(AppCompatActivity activity, LayoutInflater inflater, ProductSource source) {
        this.activity = activity;
        this.inflater = inflater;
        this.source = source;
    }

    public ProductListAdapter(AppCompatActivity activity, LayoutInflater inflater, ShopCollection collection, ProductSource source) {
        this.activity = activity;
        this.inflater = inflater;
        this.collection = collection;
        this.source = source;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // Binds the node of the edge at this position, so the source list must still hold that
        // position.
        holder.bind(source.getProductEdges().get(position).getNode());
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // The dark platform uses its own card layout. The holder constructor makes the same check
        // for its fonts and sizing.
        if (GameConfig.getPlatform(activity).equals("dark")) {
            view = inflater.inflate(R.layout.row_shop_item_card_dark, parent, false);
        } else {
            view = inflater.inflate(R.layout.row_shop_item_card, parent, false);
        }

        return new ProductViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Read live from the source on every call.
        return source.getProductEdges().size();
    }

}
