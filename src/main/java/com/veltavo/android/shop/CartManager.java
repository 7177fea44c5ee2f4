/*
 * Keeps one shared Storefront GraphQL client and one in-memory cart for the whole process. It also
 * builds the queries and mutations the shop screens send: product and collection listings,
 * checkout creation, the checkout email update and the checkout completion check. createClient
 * must run before getClient returns anything but null, and only its first call configures the
 * client. The builders only describe requests; running them and reading the results is left to the
 * caller through the client. Numeric product and collection ids are converted to and from the
 * Base64 global ids the Storefront API expects.
 */
package com.veltavo.android.shop;

import android.util.Base64;

import com.veltavo.android.MySeatApplication;
import com.veltavo.android.model.ShopCollection;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.Storefront;
import com.shopify.buy3.Storefront.Checkout;
import com.shopify.buy3.Storefront.CheckoutCreateInput;
import com.shopify.buy3.Storefront.MutationQuery;
import com.shopify.buy3.Storefront.QueryRootQuery;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CartManager {
    /**
     * Stays null until createClient runs. After that it is never replaced, because createClient
     * only builds a client when this is null.
     */
    private static GraphClient client;
    /**
     * One cart for the process, created on the first getCart call and never cleared or replaced
     * here.
     */
    private static Cart cart;

    public static String productGlobalId(long val){
        return Base64.encodeToString((String.format("gid://shopify/Product/%d", val)).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replace("\n", "");
    }

    /**
     * Every call after the first returns the same Cart instance.
     */
    public static Cart getCart() {
        if (cart == null) {
            cart = new Cart();
        }
        return cart;
    }

    /**
     * Only completedAt is requested, so the response can tell whether and when the checkout with
     * this id was completed, and nothing else about it is fetched.
     */
    public static QueryRootQuery checkoutCompletedAtQuery(ID checkoutId) {
        return Storefront.query(rootQuery -> rootQuery
                .node(checkoutId, nodeQuery -> nodeQuery
                        .onCheckout(query -> query
                                .completedAt()
                        )
                )
        );
    }

    /**
     * Pairs a product variant with a quantity. The variant is fixed at construction while the
     * quantity can change. The constructor is package-private.
     */
    public static class CartLine {
        private int quantity;
        private Storefront.ProductVariant variant;

        CartLine(int _quantity, Storefront.ProductVariant _variant) {
            quantity = _quantity;
            variant = _variant;
        }

        public int getQuantity() {
            return quantity;
        }

        public Storefront.ProductVariant getVariant() {
            return variant;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }


    /**
     * Lines keep insertion order. Adding the same variant twice gives two separate lines rather
     * than one line with the combined quantity.
     */
    public static class Cart {
        private List<CartLine> lines;

        public Cart() {
            lines = new ArrayList<>();
        }

        public void addVariant(int quantity, Storefront.ProductVariant variant) {
            lines.add(new CartLine(quantity, variant));
        }

        public void addLine(CartLine line) {
            lines.add(line);
        }

        /**
         * Sums quantities across lines: lines of 2 and 3 give 5, and an empty cart gives 0.
         */
        public int getTotalQuantity() {
            int result = 0;

            for (CartLine line : lines) {
                result += line.quantity;
            }

            return result;
        }

        public List<CartLine> getLines() {
            // Returns the cart's own list, so a caller that changes it changes the cart.
            return lines;
        }
    }


    /**
     * Null until createClient has been called.
     */
    public static GraphClient getClient() {
        return client;
    }

    /**
     * Sends the email currently held on the given checkout object for that checkout's id. The
     * response asks for the web URL and for user errors, so callers must check userErrors to see
     * whether the update was accepted.
     */
    public static MutationQuery checkoutEmailUpdateMutation(Checkout checkout) {
        return Storefront.mutation(mutationQuery -> mutationQuery
                .checkoutEmailUpdate(checkout.getId(), checkout.getEmail(), checkoutQuery -> checkoutQuery
                        .checkout(query1 -> query1
                                .webUrl()
                        )
                        .userErrors(query -> query
                                .field()
                                .message()
                        )
                )
        );
    }

    /**
     * Builds the client with the application context on the first call. Later calls return that
     * same client and ignore their shop domain and access token.
     */
    public static GraphClient createClient(String shopDomain, String accessToken) {
        if (client == null) {
            client = GraphClient.builder(MySeatApplication.getAppContext())
                    .shopDomain(shopDomain)
                    .accessToken(accessToken)
                    .build();
        }

        return client;
    }

    /**
     * The line items are sent as given, with the custom attributes when there are any. The response
     * asks only for the checkout web URL and user errors, so callers must read userErrors to detect
     * rejection.
     */
    public static MutationQuery checkoutCreateMutation(List<Storefront.CheckoutLineItemInput> lineItemInputList, List<Storefront.Attribute> customAttributes) {
        CheckoutCreateInput input = new CheckoutCreateInput()
                .setLineItemsInput(Input.value(lineItemInputList));
        // With null attributes the custom attributes input is left unset. An empty list still sets
        // an empty attribute list.
        if (customAttributes != null) {
            List<Storefront.AttributeInput> attributeInputs = new ArrayList<>();
            for (Storefront.Attribute attribute : customAttributes) {
                // Copies each key and value into an AttributeInput, because the create input takes
                // input objects rather than the Attribute values the caller holds.
                attributeInputs.add(new Storefront.AttributeInput(attribute.getKey(), attribute.getValue()));
            }
            input.setCustomAttributesInput(Input.value(attributeInputs));
        }
        return Storefront.mutation(mutationQuery -> mutationQuery
                .checkoutCreate(input, checkoutQuery -> checkoutQuery
                        .checkout(query -> query
                                .webUrl()
                        )
                        .userErrors(query -> query
                                .field()
                                .message()
                        )
                )
        );
    }

    /**
     * Fetches one product by its global id text, with at most 10 images and 10 variants. Each
     * variant also pulls its parent product's title. This query includes descriptionHtml, which
     * productsByIdsQuery does not.
     */
    public static QueryRootQuery productQuery(String productId) {
        return Storefront.query(rootQuery -> rootQuery
                .node(new ID(productId), query -> query

                        .onProduct(product -> product
                                .tags()
                                .title()
                                .description()
                                .descriptionHtml()
                                .images(args -> args
                                                .first(10),
                                        connection -> connection
                                                .edges(edge -> edge
                                                        .node(image ->
                                                                image.originalSrc()))
                                )
                                .variants(args -> args
                                                .first(10),
                                        connection -> connection
                                                .edges(edge -> edge
                                                        .node(variant -> variant
                                                                .price()
                                                                .title()
                                                                .availableForSale()
                                                                .compareAtPrice()
                                                                .product(
                                                                        pverquery -> pverquery.title()
                                                                )
                                                        )
                                                )
                                )
                        )
                )
        );
    }

    /**
     * Requests several products in one round trip through nodes. It asks for the same fields as
     * productQuery except descriptionHtml.
     */
    public static QueryRootQuery productsByIdsQuery(List<ID> productIds) {
        return Storefront.query(rootQuery -> rootQuery
                .nodes(productIds, query -> query

                        .onProduct(product -> product
                                .tags()
                                .title()
                                .description()
                                .images(args -> args
                                                .first(10),
                                        connection -> connection
                                                .edges(edge -> edge
                                                        .node(image -> image
                                                                .originalSrc()))
                                )
                                .variants(args -> args
                                                .first(10),
                                        connection -> connection
                                                .edges(edge -> edge
                                                        .node(variant ->
                                                                variant
                                                                        .price()
                                                                        .title()
                                                                        .availableForSale()
                                                                        .compareAtPrice()
                                                                        .product(
                                                                                pverquery -> pverquery.title()
                                                                        ))
                                                )
                                )
                        )
                )
        );
    }

    /**
     * Base64-decodes the global id and parses the product number from the tail of the decoded
     * text.
     */
    public static long productIdFromGlobalId(String globalId) {
        // The decoded bytes are turned into text with the platform default charset.
        String gid = new String(Base64.decode(globalId, Base64.DEFAULT));
        int base = globalId.indexOf("gid://shopify/Product/") + 22 + 1;
        String ids = gid.substring(base);
        // Long.valueOf throws NumberFormatException if the remaining text is not a plain decimal
        // number.
        return Long.valueOf(ids);
    }

    /**
     * Uses a page size of 25 for products, and the same cap for each product's variants and
     * images.
     */
    public static QueryRootQuery collectionProductsQuery(ShopCollection collection, String after) {
        return buildCollectionProductsQuery(collection, after, 25);
    }

    /**
     * Builds one page of a product listing. The listing is scoped to a collection when a
     * collection id can be derived, and covers the whole shop otherwise. after is the cursor of
     * the last edge of the previous page, or null for the first page. Each edge asks for its
     * cursor so that the next page can be requested.
     */
    public static QueryRootQuery buildCollectionProductsQuery(ShopCollection collection, String after, int pageSize) {
        String globalId = null;

        if (collection != null) {
            if (collection.getShopifyStorefrontId() != -1l) {
                globalId = String.valueOf(collection.getShopifyStorefrontId());
            } else if (collection.getShopifyId() != -1l) {
                globalId = Base64.encodeToString((String.format("gid://shopify/Collection/%d",
                        collection.getShopifyId())).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replace("\n", "");
            }
        }

        // Edge selection shared by both query shapes. pageSize also caps variants and images per
        // product, so a page of 25 products can fetch up to 25 of each per product.
        Storefront.ProductEdgeQueryDefinition definition
                = edge1 -> edge1

                .cursor()
                .node(product -> product
                        .tags()
                        .productType()
                        .description()
                        .title()
                        .variants(args -> args
                                        .first(pageSize)
                                ,
                                connection -> connection
                                        .edges(edge -> edge
                                                .node(node -> node

                                                        .availableForSale()
                                                        .price()
                                                        .compareAtPrice()

                                                )


                                        )
                        )
                        .images(args -> args
                                        .first(pageSize),
                                connection -> connection
                                        .edges(edge -> edge
                                                .node(image -> image
                                                        .originalSrc()))
                        )


                );

        // A null collection, or one whose ids are both -1, leaves globalId null and falls through
        // to the shop-wide listing.
        if (globalId != null) {
            ID shopCollectionId = new ID(globalId);
            return Storefront.query(rootQuery -> rootQuery

                    .node(shopCollectionId, query -> query

                            .onCollection(collectionQuery -> collectionQuery

                                    .description()
                                    .title()
                                    .products(args -> args
                                            .first(pageSize)
                                            .after(after), connection -> connection
                                            .edges(definition))))



            );
        } else {
            // Shop-wide listing with the same paging and edge fields, but without a collection
            // title or description.
            return Storefront.query(rootQuery -> rootQuery
                    .shop(query -> query .products(args -> args
                            .first(pageSize)
                                    .after(after), connection -> connection
                                    .edges(definition)))
            );
        }
    }
}
