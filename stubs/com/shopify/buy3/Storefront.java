// Stand-in for Shopify buy3: the Storefront API types the shop code uses. The query builders write
// the GraphQL text (on com.shopify.graphql.support's Query and Arguments); the response types read
// the answer's JSON (on its AbstractResponse). Each node selection also asks for __typename and id.
package com.shopify.buy3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.Arguments;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;
import com.shopify.graphql.support.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class Storefront {
    public static QueryRootQuery query(Consumer<QueryRootQuery> definition) {
        StringBuilder sb = new StringBuilder("{");
        definition.accept(new QueryRootQuery(sb));
        sb.append('}');
        return new QueryRootQuery(sb);
    }

    public static MutationQuery mutation(Consumer<MutationQuery> definition) {
        StringBuilder sb = new StringBuilder("mutation{");
        definition.accept(new MutationQuery(sb));
        sb.append('}');
        return new MutationQuery(sb);
    }

    // ---- queries ----

    /** A selection set; sub() writes a field's nested selection. */
    abstract static class Selection<T extends Selection<T>> extends Query<T> {
        Selection(StringBuilder sb) {
            super(sb);
        }

        @SuppressWarnings("unchecked")
        T field(String name) {
            startField(name);
            return (T) this;
        }

        <Q> T sub(String name, Function<StringBuilder, Q> query, Consumer<Q> definition) {
            field(name);
            _queryBuilder.append('{');
            definition.accept(query.apply(_queryBuilder));
            _queryBuilder.append('}');
            return (T) this;
        }

        <Q> T connection(String name, Consumer<ConnectionArguments> args, Function<StringBuilder, Q> query, Consumer<Q> definition) {
            field(name);
            ConnectionArguments arguments = new ConnectionArguments(_queryBuilder);
            args.accept(arguments);
            Arguments.end(arguments);
            _queryBuilder.append('{');
            definition.accept(query.apply(_queryBuilder));
            _queryBuilder.append('}');
            return (T) this;
        }

        <Q> T fragment(String type, Function<StringBuilder, Q> query, Consumer<Q> definition) {
            startInlineFragment(type);
            definition.accept(query.apply(_queryBuilder));
            _queryBuilder.append('}');
            return (T) this;
        }

        @Override
        public String toString() {
            return _queryBuilder.toString();
        }
    }

    /**
     * Only first and after are written in this stub, whereas the library's connection arguments
     * also take others, such as last, before and reverse.
     */
    public static class ConnectionArguments extends Arguments {
        private final StringBuilder sb;

        ConnectionArguments(StringBuilder sb) {
            super(sb, true);
            this.sb = sb;
        }

        public ConnectionArguments first(Integer value) {
            if (value != null) {
                startArgument("first");
                sb.append(value);
            }
            return this;
        }

        public ConnectionArguments after(String value) {
            if (value != null) {
                startArgument("after");
                Query.appendQuotedString(sb, value);
            }
            return this;
        }
    }

    public static class QueryRootQuery extends Selection<QueryRootQuery> {
        QueryRootQuery(StringBuilder sb) {
            super(sb);
        }

        public QueryRootQuery node(ID id, Consumer<NodeQuery> definition) {
            startField("node");
            _queryBuilder.append("(id:");
            Query.appendQuotedString(_queryBuilder, id.toString());
            _queryBuilder.append(')');
            _queryBuilder.append('{');
            definition.accept(new NodeQuery(_queryBuilder));
            _queryBuilder.append('}');
            return this;
        }

        public QueryRootQuery nodes(List<ID> ids, Consumer<NodeQuery> definition) {
            startField("nodes");
            _queryBuilder.append("(ids:[");
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    _queryBuilder.append(',');
                }
                Query.appendQuotedString(_queryBuilder, ids.get(i).toString());
            }
            _queryBuilder.append("])");
            _queryBuilder.append('{');
            definition.accept(new NodeQuery(_queryBuilder));
            _queryBuilder.append('}');
            return this;
        }

        public QueryRootQuery shop(Consumer<ShopQuery> definition) {
            return sub("shop", ShopQuery::new, definition);
        }
    }

    public static class NodeQuery extends Selection<NodeQuery> {
        NodeQuery(StringBuilder sb) {
            super(sb);
            field("__typename").field("id");
        }

        public NodeQuery onProduct(Consumer<ProductQuery> definition) {
            return fragment("Product", ProductQuery::new, definition);
        }

        public NodeQuery onCollection(Consumer<CollectionQuery> definition) {
            return fragment("Collection", CollectionQuery::new, definition);
        }

        public NodeQuery onCheckout(Consumer<CheckoutQuery> definition) {
            return fragment("Checkout", CheckoutQuery::new, definition);
        }
    }

    public static class ShopQuery extends Selection<ShopQuery> {
        ShopQuery(StringBuilder sb) {
            super(sb);
        }

        public ShopQuery products(Consumer<ConnectionArguments> args, Consumer<ConnectionQuery<ProductQuery>> definition) {
            return connection("products", args, sb -> new ConnectionQuery<>(sb, ProductQuery::new), definition);
        }
    }

    public static class CollectionQuery extends Selection<CollectionQuery> {
        CollectionQuery(StringBuilder sb) {
            super(sb);
        }

        public CollectionQuery title() {
            return field("title");
        }

        public CollectionQuery description() {
            return field("description");
        }

        public CollectionQuery products(Consumer<ConnectionArguments> args, Consumer<ConnectionQuery<ProductQuery>> definition) {
            return connection("products", args, sb -> new ConnectionQuery<>(sb, ProductQuery::new), definition);
        }
    }

    public static class ConnectionQuery<N> extends Selection<ConnectionQuery<N>> {
        private final Function<StringBuilder, N> nodeQuery;

        ConnectionQuery(StringBuilder sb, Function<StringBuilder, N> nodeQuery) {
            super(sb);
            this.nodeQuery = nodeQuery;
        }

        public ConnectionQuery<N> edges(Consumer<EdgeQuery<N>> definition) {
            return sub("edges", sb -> new EdgeQuery<>(sb, nodeQuery), definition);
        }
    }

    public static class EdgeQuery<N> extends Selection<EdgeQuery<N>> {
        private final Function<StringBuilder, N> nodeQuery;

        EdgeQuery(StringBuilder sb, Function<StringBuilder, N> nodeQuery) {
            super(sb);
            this.nodeQuery = nodeQuery;
        }

        public EdgeQuery<N> cursor() {
            return field("cursor");
        }

        public EdgeQuery<N> node(Consumer<N> definition) {
            return sub("node", nodeQuery, definition);
        }
    }

    public interface ProductEdgeQueryDefinition extends Consumer<EdgeQuery<ProductQuery>> {
    }

    public static class ProductQuery extends Selection<ProductQuery> {
        ProductQuery(StringBuilder sb) {
            super(sb);
            field("__typename").field("id");
        }

        public ProductQuery title() {
            return field("title");
        }

        public ProductQuery tags() {
            return field("tags");
        }

        public ProductQuery description() {
            return field("description");
        }

        public ProductQuery descriptionHtml() {
            return field("descriptionHtml");
        }

        public ProductQuery productType() {
            return field("productType");
        }

        public ProductQuery images(Consumer<ConnectionArguments> args, Consumer<ConnectionQuery<ImageQuery>> definition) {
            return connection("images", args, sb -> new ConnectionQuery<>(sb, ImageQuery::new), definition);
        }

        public ProductQuery variants(Consumer<ConnectionArguments> args, Consumer<ConnectionQuery<ProductVariantQuery>> definition) {
            return connection("variants", args, sb -> new ConnectionQuery<>(sb, ProductVariantQuery::new), definition);
        }
    }

    public static class ImageQuery extends Selection<ImageQuery> {
        ImageQuery(StringBuilder sb) {
            super(sb);
        }

        public ImageQuery originalSrc() {
            return field("originalSrc");
        }
    }

    public static class ProductVariantQuery extends Selection<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder sb) {
            super(sb);
            field("__typename").field("id");
        }

        public ProductVariantQuery title() {
            return field("title");
        }

        public ProductVariantQuery price() {
            return field("price");
        }

        public ProductVariantQuery compareAtPrice() {
            return field("compareAtPrice");
        }

        public ProductVariantQuery availableForSale() {
            return field("availableForSale");
        }

        public ProductVariantQuery product(Consumer<ProductQuery> definition) {
            return sub("product", ProductQuery::new, definition);
        }
    }

    public static class CheckoutQuery extends Selection<CheckoutQuery> {
        CheckoutQuery(StringBuilder sb) {
            super(sb);
            field("__typename").field("id");
        }

        public CheckoutQuery webUrl() {
            return field("webUrl");
        }

        public CheckoutQuery completedAt() {
            return field("completedAt");
        }
    }

    public static class MutationQuery extends Selection<MutationQuery> {
        MutationQuery(StringBuilder sb) {
            super(sb);
        }

        public MutationQuery checkoutCreate(CheckoutCreateInput input, Consumer<CheckoutPayloadQuery> definition) {
            startField("checkoutCreate");
            _queryBuilder.append("(input:");
            input.appendTo(_queryBuilder);
            _queryBuilder.append(")");
            _queryBuilder.append('{');
            definition.accept(new CheckoutPayloadQuery(_queryBuilder));
            _queryBuilder.append('}');
            return this;
        }

        public MutationQuery checkoutEmailUpdate(ID checkoutId, String email, Consumer<CheckoutPayloadQuery> definition) {
            startField("checkoutEmailUpdate");
            _queryBuilder.append("(checkoutId:");
            Query.appendQuotedString(_queryBuilder, checkoutId.toString());
            _queryBuilder.append(",email:");
            Query.appendQuotedString(_queryBuilder, email);
            _queryBuilder.append(")");
            _queryBuilder.append('{');
            definition.accept(new CheckoutPayloadQuery(_queryBuilder));
            _queryBuilder.append('}');
            return this;
        }
    }

    public static class CheckoutPayloadQuery extends Selection<CheckoutPayloadQuery> {
        CheckoutPayloadQuery(StringBuilder sb) {
            super(sb);
        }

        public CheckoutPayloadQuery checkout(Consumer<CheckoutQuery> definition) {
            return sub("checkout", CheckoutQuery::new, definition);
        }

        public CheckoutPayloadQuery userErrors(Consumer<UserErrorQuery> definition) {
            return sub("userErrors", UserErrorQuery::new, definition);
        }
    }

    public static class UserErrorQuery extends Selection<UserErrorQuery> {
        UserErrorQuery(StringBuilder sb) {
            super(sb);
        }

        public UserErrorQuery field() {
            return field("field");
        }

        public UserErrorQuery message() {
            return field("message");
        }
    }

    // ---- inputs ----

    public static class CheckoutLineItemInput {
        private final int quantity;
        private final ID variantId;

        public CheckoutLineItemInput(int quantity, ID variantId) {
            this.quantity = quantity;
            this.variantId = variantId;
        }

        void appendTo(StringBuilder sb) {
            sb.append("{quantity:").append(quantity).append(",variantId:");
            Query.appendQuotedString(sb, variantId.toString());
            sb.append('}');
        }
    }

    public static class AttributeInput {
        private final String key;
        private final String value;

        public AttributeInput(String key, String value) {
            this.key = key;
            this.value = value;
        }

        void appendTo(StringBuilder sb) {
            sb.append("{key:");
            Query.appendQuotedString(sb, key);
            sb.append(",value:");
            Query.appendQuotedString(sb, value);
            sb.append('}');
        }
    }

    public static class CheckoutCreateInput {
        private Input<List<CheckoutLineItemInput>> lineItems = Input.undefined();
        private Input<List<AttributeInput>> customAttributes = Input.undefined();

        public CheckoutCreateInput setLineItemsInput(Input<List<CheckoutLineItemInput>> lineItems) {
            this.lineItems = lineItems;
            return this;
        }

        public CheckoutCreateInput setCustomAttributesInput(Input<List<AttributeInput>> customAttributes) {
            this.customAttributes = customAttributes;
            return this;
        }

        void appendTo(StringBuilder sb) {
            sb.append('{');
            if (lineItems.isDefined()) {
                sb.append("lineItems:[");
                List<CheckoutLineItemInput> items = lineItems.getValue();
                for (int i = 0; items != null && i < items.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    items.get(i).appendTo(sb);
                }
                sb.append(']');
            }
            if (customAttributes.isDefined()) {
                sb.append(lineItems.isDefined() ? ",customAttributes:[" : "customAttributes:[");
                List<AttributeInput> attributes = customAttributes.getValue();
                for (int i = 0; attributes != null && i < attributes.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    attributes.get(i).appendTo(sb);
                }
                sb.append(']');
            }
            sb.append('}');
        }
    }

    // ---- responses ----

    /** An object of the answer. Its fields are read into responseData when it is made. */
    abstract static class Response<T extends Response<T>> extends AbstractResponse<T> {
        /**
         * This stub keeps every key of the JSON, whereas the library's generated responses throw a
         * SchemaViolationError for a field they do not know.
         */
        Response(JsonObject json) {
            for (String key : json.keySet()) {
                responseData.put(key, decode(key, json.get(key)));
            }
        }

        /** Scalars become strings and arrays lists; a subclass reads its object fields. */
        Object decode(String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return null;
            } else if (value.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : value.getAsJsonArray()) {
                    list.add(decode(key, e));
                }
                return list;
            } else if (value.isJsonPrimitive()) {
                return value.getAsString();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        <V> V value(String key) {
            return (V) responseData.get(key);
        }

        @Override
        public boolean unwrapsToObject(String key) {
            return false;
        }
    }

    public interface Node {
        ID getId();
    }

    /**
     * A __typename that is unknown or missing gives null in this stub, whereas the library gives
     * an UnknownNode.
     */
    static Node node(JsonElement value) {
        JsonObject o = value.getAsJsonObject();
        switch (o.has("__typename") ? o.get("__typename").getAsString() : "") {
            case "Product":
                return new Product(o);
            case "Collection":
                return new Collection(o);
            case "Checkout":
                return new Checkout(o);
            case "ProductVariant":
                return new ProductVariant(o);
            default:
                return null;
        }
    }

    static ID id(Response<?> response) {
        String id = response.value("id");
        return id == null ? null : new ID(id);
    }

    public static class QueryRoot extends Response<QueryRoot> {
        public QueryRoot(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return null;
            }
            switch (key) {
                case "node":
                    return node(value);
                case "nodes":
                    List<Node> nodes = new ArrayList<>();
                    for (JsonElement e : value.getAsJsonArray()) {
                        nodes.add(e.isJsonNull() ? null : node(e));
                    }
                    return nodes;
                case "shop":
                    return new Shop(value.getAsJsonObject());
                default:
                    return super.decode(key, value);
            }
        }

        public Node getNode() {
            return value("node");
        }

        public List<Node> getNodes() {
            return value("nodes");
        }

        public Shop getShop() {
            return value("shop");
        }
    }

    public static class Mutation extends Response<Mutation> {
        public Mutation(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            // Every object field is read here as one shared CheckoutPayload type, whereas the
            // library has a separate payload class for each mutation, such as
            // CheckoutCreatePayload.
            return value != null && value.isJsonObject() ? new CheckoutPayload(value.getAsJsonObject()) : super.decode(key, value);
        }

        public CheckoutPayload getCheckoutCreate() {
            return value("checkoutCreate");
        }

        public CheckoutPayload getCheckoutEmailUpdate() {
            return value("checkoutEmailUpdate");
        }
    }

    public static class CheckoutPayload extends Response<CheckoutPayload> {
        CheckoutPayload(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            if (value != null && value.isJsonObject()) {
                return key.equals("checkout") ? new Checkout(value.getAsJsonObject()) : new UserError(value.getAsJsonObject());
            }
            return super.decode(key, value);
        }

        public Checkout getCheckout() {
            return value("checkout");
        }

        public List<UserError> getUserErrors() {
            List<UserError> errors = value("userErrors");
            return errors == null ? new ArrayList<>() : errors;
        }
    }

    public static class UserError extends Response<UserError> {
        UserError(JsonObject json) {
            super(json);
        }

        public List<String> getField() {
            return value("field");
        }

        public String getMessage() {
            return value("message");
        }
    }

    public static class Checkout extends Response<Checkout> implements Node {
        Checkout(JsonObject json) {
            super(json);
        }

        @Override
        public ID getId() {
            return id(this);
        }

        public String getWebUrl() {
            return value("webUrl");
        }

        public String getCompletedAt() {
            return value("completedAt");
        }

        public String getEmail() {
            return value("email");
        }

        public Checkout setEmail(String email) {
            responseData.put("email", email);
            return this;
        }

        public Checkout setCustomAttributes(List<Attribute> attributes) {
            responseData.put("customAttributes", attributes);
            return this;
        }
    }

    /**
     * Attribute is a plain serializable holder with setters here, not a response type read from
     * JSON as it is in the library.
     */
    public static class Attribute implements java.io.Serializable {
        private String key;
        private String value;

        public Attribute setKey(String key) {
            this.key = key;
            return this;
        }

        public Attribute setValue(String value) {
            this.value = value;
            return this;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Shop extends Response<Shop> {
        Shop(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            return key.equals("products") && value != null && value.isJsonObject()
                    ? new ProductConnection(value.getAsJsonObject()) : super.decode(key, value);
        }

        public ProductConnection getProducts() {
            return value("products");
        }
    }

    public static class Collection extends Response<Collection> implements Node {
        Collection(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            return key.equals("products") && value != null && value.isJsonObject()
                    ? new ProductConnection(value.getAsJsonObject()) : super.decode(key, value);
        }

        @Override
        public ID getId() {
            return id(this);
        }

        public String getTitle() {
            return value("title");
        }

        public String getDescription() {
            return value("description");
        }

        public ProductConnection getProducts() {
            return value("products");
        }
    }

    /** A connection's edges, each read by edge. */
    public static class Connection<E> extends Response<Connection<E>> {
        Connection(JsonObject json, Function<JsonObject, E> edge) {
            super(json);
            List<E> edges = new ArrayList<>();
            JsonArray array = json.has("edges") && json.get("edges").isJsonArray() ? json.getAsJsonArray("edges") : new JsonArray();
            for (JsonElement e : array) {
                edges.add(edge.apply(e.getAsJsonObject()));
            }
            responseData.put("edges", edges);
        }

        public List<E> getEdges() {
            return value("edges");
        }
    }

    /** An edge: its cursor and its node, read by node. */
    public static class Edge<N> extends Response<Edge<N>> {
        Edge(JsonObject json, Function<JsonObject, N> node) {
            super(json);
            responseData.put("node", json.has("node") && json.get("node").isJsonObject() ? node.apply(json.getAsJsonObject("node")) : null);
        }

        public String getCursor() {
            return value("cursor");
        }

        public N getNode() {
            return value("node");
        }
    }

    public static class ProductConnection extends Connection<ProductEdge> {
        ProductConnection(JsonObject json) {
            super(json, ProductEdge::new);
        }
    }

    public static class ProductEdge extends Edge<Product> {
        ProductEdge(JsonObject json) {
            super(json, Product::new);
        }
    }

    public static class ImageConnection extends Connection<ImageEdge> {
        ImageConnection(JsonObject json) {
            super(json, ImageEdge::new);
        }
    }

    public static class ImageEdge extends Edge<Image> {
        ImageEdge(JsonObject json) {
            super(json, Image::new);
        }
    }

    public static class ProductVariantConnection extends Connection<Edge<ProductVariant>> {
        ProductVariantConnection(JsonObject json) {
            super(json, e -> new Edge<>(e, ProductVariant::new));
        }
    }

    public static class Image extends Response<Image> {
        Image(JsonObject json) {
            super(json);
        }

        public String getOriginalSrc() {
            return value("originalSrc");
        }
    }

    public static class Product extends Response<Product> implements Node {
        Product(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            if (value != null && value.isJsonObject()) {
                return key.equals("images") ? new ImageConnection(value.getAsJsonObject())
                        : new ProductVariantConnection(value.getAsJsonObject());
            }
            return super.decode(key, value);
        }

        @Override
        public ID getId() {
            return id(this);
        }

        public String getTitle() {
            return value("title");
        }

        public List<String> getTags() {
            return value("tags");
        }

        public String getDescription() {
            return value("description");
        }

        public String getDescriptionHtml() {
            return value("descriptionHtml");
        }

        public String getProductType() {
            return value("productType");
        }

        public ImageConnection getImages() {
            return value("images");
        }

        public ProductVariantConnection getVariants() {
            return value("variants");
        }
    }

    public static class ProductVariant extends Response<ProductVariant> implements Node {
        ProductVariant(JsonObject json) {
            super(json);
        }

        @Override
        Object decode(String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return null;
            }
            switch (key) {
                case "product":
                    return new Product(value.getAsJsonObject());
                case "price":
                case "compareAtPrice":
                    return new BigDecimal(value.getAsString());
                case "availableForSale":
                    return value.getAsBoolean();
                default:
                    return super.decode(key, value);
            }
        }

        @Override
        public ID getId() {
            return id(this);
        }

        public String getTitle() {
            return value("title");
        }

        public BigDecimal getPrice() {
            return value("price");
        }

        public BigDecimal getCompareAtPrice() {
            return value("compareAtPrice");
        }

        public Boolean getAvailableForSale() {
            return value("availableForSale");
        }

        public Product getProduct() {
            return value("product");
        }
    }
}
