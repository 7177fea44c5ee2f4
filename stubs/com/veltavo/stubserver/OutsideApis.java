// Stands in for the outside web APIs the app calls: the Spotify Web API (music/SpotifyApiClient),
// Foursquare venue search (events/VenueSearchClient), the league stats API (sport/, through the API
// client's JSON fetch), the stream manager (livestream/), Shopify's storefront GraphQL (shop/) and the
// card processor's hosted orders (payment.PurchaseTask) and the media host that serves the files the records name.
package com.veltavo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.veltavo.stubserver.StubServer.Fail;
import com.veltavo.stubserver.StubServer.Req;
import com.veltavo.stubserver.StubServer.Res;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.veltavo.stubserver.Backend.arr;
import static com.veltavo.stubserver.Backend.lng;
import static com.veltavo.stubserver.Backend.str;
import static com.veltavo.stubserver.Backend.wrap;

/**
 * Answers requests for several outside web services from JSON fixtures held in backend.outside,
 * choosing a handler by host or path in handle, which must only be called after handles has
 * accepted the request. The constructor changes those storefront fixtures in place: each variant
 * gets a link to its product, and each collection's product ids are swapped for the product
 * objects themselves. Both kinds are then indexed by id in nodes, which checkoutCreate later
 * extends with checkouts. Paying a hosted order marks matching purchases in the backend's
 * purchases table as completed, and new ids come from the shared backend.nextId counter.
 */
final class OutsideApis {
    private final Backend backend;
    private final JsonObject spotify;
    private final JsonObject foursquare;
    private final JsonObject league;
    private final JsonObject shop;
    private final Map<String, JsonObject> nodes = new LinkedHashMap<>();
    private final JsonArray products = new JsonArray();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();

    OutsideApis(Backend backend) {
        this.backend = backend;
        spotify = backend.outside.getAsJsonObject("spotify");
        foursquare = backend.outside.getAsJsonObject("foursquare");
        league = backend.outside.getAsJsonObject("league");
        shop = backend.outside.getAsJsonObject("shopify");
        // Storefront nodes by global id; variants point back at their product, collections hold their products.
        for (JsonElement e : shop.getAsJsonArray("products")) {
            JsonObject product = e.getAsJsonObject();
            products.add(product);
            nodes.put(str(product, "id"), product);
            for (JsonElement v : product.getAsJsonArray("variants")) {
                v.getAsJsonObject().add("product", product);
                nodes.put(str(v.getAsJsonObject(), "id"), v.getAsJsonObject());
            }
        }
        for (JsonElement e : shop.getAsJsonArray("collections")) {
            JsonObject collection = e.getAsJsonObject();
            JsonArray members = new JsonArray();
            for (JsonElement id : collection.getAsJsonArray("products")) {
                members.add(nodes.get(id.getAsString()));
            }
            collection.add("products", members);
            nodes.put(str(collection, "id"), collection);
        }
    }

    boolean handles(Req r) {
        return r.host.equals(mediaHost()) || r.host.equals("api.spotify.com") || r.host.equals("api.foursquare.com") || r.host.startsWith("streammanager.")
                || (r.segs.size() >= 2 && r.segs.get(0).equals("v1") && (r.segs.get(1).equals("players") || r.segs.get(1).equals("leaders")))
                || (!r.segs.isEmpty() && r.segs.get(r.segs.size() - 1).startsWith("graphql"))
                || (!r.segs.isEmpty() && r.segs.get(0).equals("hosted"));
    }

    Res handle(Req r) {
        if (r.host.equals(mediaHost())) {
            return media(r);
        }
        if (r.host.equals("api.spotify.com")) {
            return spotify(r);
        }
        if (r.host.equals("api.foursquare.com")) {
            return foursquare(r);
        }
        if (r.host.startsWith("streammanager.")) {
            return streamManager(r);
        }
        if (r.segs.get(0).equals("v1")) {
            return league(r);
        }
        if (r.segs.get(0).equals("hosted")) {
            return hostedOrders(r);
        }
        return graphql(r);
    }

    // ------------------------------------------------------------------ card processor's hosted orders

    /**
     * POST hosted/v1/orders opens an order with a link to pay it; POST to that link with the card
     * pays it, and the processor's success callback completes the purchase made for that order.
     */
    private Res hostedOrders(Req r) {
        List<String> s = r.segs;
        if (r.auth == null || !r.auth.startsWith("Basic ")) {
            throw new Fail(401, new JsonObject());
        }
        if (r.method.equals("POST") && s.size() == 3 && s.get(2).equals("orders")) {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            String id = "ord-" + backend.nextId++;
            JsonObject order = new JsonObject();
            order.addProperty("id", id);
            order.addProperty("merchantRefNum", str(body, "merchantRefNum"));
            order.addProperty("totalAmount", body.get("totalAmount").getAsLong());
            JsonObject profile = body.getAsJsonObject("profile").deepCopy();
            if (!profile.has("id")) {
                profile.addProperty("id", "prof-" + backend.nextId++);
            }
            order.add("profile", profile);
            JsonArray links = new JsonArray();
            for (String[] link : new String[][] {{"hosted_payment", "/pay"}, {"self", ""}}) {
                JsonObject l = new JsonObject();
                l.addProperty("rel", link[0]);
                l.addProperty("uri", "https://" + r.host + "/hosted/v1/orders/" + id + link[1]);
                links.add(l);
            }
            order.add("link", links);
            orders.put(id, order);
            return Backend.ok(order);
        }
        if (r.method.equals("POST") && s.size() == 5 && s.get(4).equals("pay") && orders.containsKey(s.get(3))) {
            if (r.q.getOrDefault("cvdNumber", "").isEmpty()) {
                throw Backend.invalid("cvdNumber", "A card security code is required.");
            }
            orders.get(s.get(3)).addProperty("status", "success");
            for (JsonObject purchase : backend.table("purchases").values()) {
                if (str(purchase, "order_id").equals(s.get(3))) {
                    purchase.addProperty("is_completed", true);
                }
            }
            return new Res(201, orders.get(s.get(3)));
        }
        throw new Fail(404, new JsonObject());
    }

    // ------------------------------------------------------------------ Spotify Web API

    private Res spotify(Req r) {
        String token = r.auth != null && r.auth.startsWith("Bearer ") ? r.auth.substring(7) : "";
        Long owner = backend.spotifyTokens.get(token);
        List<String> s = r.segs;
        if (owner == null) {
            throw spotifyError(401, "Invalid access token");
        }
        if (s.size() == 2 && s.get(1).equals("me")) {
            if (owner == 0) {
                throw spotifyError(401, "This request requires user authentication.");
            }
            // Only id and display_name are returned, unlike the Spotify Web API, whose
            // current-user object also carries fields such as type, uri, href, images and
            // external_urls.
            JsonObject me = new JsonObject();
            me.addProperty("id", "user" + owner);
            me.addProperty("display_name", str(backend.need("users", owner), "name"));
            return Backend.ok(me);
        }
        if (s.size() >= 3 && s.get(1).equals("artists") && s.get(s.size() - 1).equals("albums")) {
            if (s.size() != 4) {
                throw spotifyError(400, "invalid id");
            }
            // Albums are filtered by an album_type query parameter here, unlike the Spotify Web
            // API, which filters an artist's albums by include_groups; a request sending
            // include_groups gets every type in this stub.
            String types = "," + r.q.getOrDefault("album_type", "album,single,compilation,appears_on") + ",";
            List<JsonObject> albums = new ArrayList<>();
            for (JsonElement e : spotify.getAsJsonArray("albums")) {
                JsonObject album = e.getAsJsonObject();
                if (str(album.getAsJsonArray("artists").get(0).getAsJsonObject(), "id").equals(s.get(2))
                        && types.contains("," + str(album, "album_type") + ",")) {
                    JsonObject simple = album.deepCopy();
                    simple.remove("tracks");
                    albums.add(simple);
                }
            }
            int offset = (int) r.qLong("offset");
            // Any limit and offset are accepted, unlike the Spotify Web API, which rejects a limit
            // above 50 for an artist's albums; an offset past the end gives an empty items array
            // with the full total.
            int limit = r.q.containsKey("limit") ? (int) r.qLong("limit") : 20;
            JsonArray items = new JsonArray();
            albums.stream().skip(offset).limit(limit).forEach(items::add);
            JsonObject page = wrap("items", items);
            page.addProperty("total", albums.size());
            page.addProperty("offset", offset);
            page.addProperty("limit", limit);
            return Backend.ok(page);
        }
        if (s.size() == 2 && s.get(1).equals("albums")) {
            JsonArray out = new JsonArray();
            // Any number of ids is accepted, unlike the Spotify Web API, which caps this call at
            // 20 ids; an unknown id gives a null entry in both.
            for (String id : Backend.csv(r.q("ids"))) {
                JsonElement found = JsonNull.INSTANCE;
                for (JsonElement e : spotify.getAsJsonArray("albums")) {
                    if (str(e.getAsJsonObject(), "id").equals(id)) {
                        found = e;
                    }
                }
                out.add(found);
            }
            return Backend.ok(wrap("albums", out));
        }
        throw spotifyError(404, "Service not found");
    }

    private static Fail spotifyError(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        return new Fail(status, wrap("error", error));
    }

    // ------------------------------------------------------------------ Foursquare venue search

    private Res foursquare(Req r) {
        // No client credentials, oauth token or version parameter are checked, unlike Foursquare's
        // v2 API, which rejects a request without credentials.
        if (!String.join("/", r.segs).equals("v2/venues/explore")) {
            throw fourSquareError(404, "endpoint_error", "Endpoint not found");
        }
        String query = r.q.getOrDefault("query", "").toLowerCase();
        String near = r.q.getOrDefault("near", "");
        String ll = r.q.getOrDefault("ll", "");
        if (near.isEmpty() && ll.isEmpty()) {
            throw fourSquareError(400, "param_error", "Must provide parameters (ll and radius) or (sw and ne) or (near and radius)");
        }
        List<JsonObject> found = new ArrayList<>();
        boolean placeKnown = near.isEmpty();
        for (JsonElement e : foursquare.getAsJsonArray("venues")) {
            JsonObject venue = e.getAsJsonObject();
            JsonObject location = venue.getAsJsonObject("location");
            // near matches a venue when its text starts with the venue's city name, case ignored,
            // instead of being geocoded as Foursquare does. For example, near "Austin, TX" matches
            // a venue in Austin, and if no venue's city matches, the request fails as
            // failed_geocode.
            boolean inPlace = near.isEmpty() || near.toLowerCase().startsWith(str(location, "city").toLowerCase());
            placeKnown |= inPlace;
            if (inPlace && (str(venue, "name") + " " + str(venue, "category")).toLowerCase().contains(query)) {
                found.add(venue);
            }
        }
        if (!placeKnown) {
            throw fourSquareError(400, "failed_geocode", "Couldn't geocode param near: " + near);
        }
        if (near.isEmpty()) {
            String[] point = ll.split(",");
            double lat = Double.parseDouble(point[0]);
            double lng = Double.parseDouble(point[1]);
            found.sort(Comparator.comparingDouble(v -> Backend.metres(lat, lng,
                    v.getAsJsonObject("location").get("lat").getAsDouble(), v.getAsJsonObject("location").get("lng").getAsDouble())));
        }
        JsonArray items = new JsonArray();
        found.stream().limit(r.q.containsKey("limit") ? r.qLong("limit") : 30).forEach(v -> items.add(wrap("venue", v)));
        JsonObject group = wrap("items", items);
        group.addProperty("type", "Recommended Places");
        group.addProperty("name", "recommended");
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject body = wrap("meta", meta);
        body.add("response", wrap("groups", arr(group)));
        return Backend.ok(body);
    }

    private static Fail fourSquareError(int code, String type, String detail) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("errorType", type);
        meta.addProperty("errorDetail", detail);
        JsonObject body = wrap("meta", meta);
        body.add("response", new JsonObject());
        return new Fail(code, body);
    }

    // ------------------------------------------------------------------ league stats API

    private Res league(Req r) {
        List<String> s = r.segs;
        String include = r.q.getOrDefault("include", "");
        if (s.get(1).equals("players")) {
            JsonArray data = new JsonArray();
            String team = r.q("filter[team_id][eq]");
            String season = r.q("filter[season][eq]");
            for (JsonElement e : league.getAsJsonArray("players")) {
                JsonObject player = e.getAsJsonObject();
                if ((s.size() == 3 && !s.get(2).equals(str(player, "player_id")))
                        || (team != null && !team.equals(str(player, "team_id")))
                        || (season != null && !player.getAsJsonObject("seasons").toString().contains("\"season\":" + season))) {
                    continue;
                }
                JsonObject shown = player.deepCopy();
                for (String part : new String[]{"seasons", "game_by_game"}) {
                    if (!include.contains(part)) {
                        shown.remove(part);
                    }
                }
                data.add(shown);
            }
            if (s.size() == 3 && data.size() == 0) {
                JsonObject error = new JsonObject();
                error.addProperty("title", "Not Found");
                throw new Fail(404, wrap("errors", arr(error)));
            }
            JsonArray page = new JsonArray();
            long size = r.q.containsKey("page[size]") ? r.qLong("page[size]") : 20;
            for (int i = 0; i < Math.min(size, data.size()); i++) {
                page.add(data.get(i));
            }
            return Backend.ok(wrap("data", page));
        }
        if (s.size() == 5 && s.get(3).equals("category")) {
            String team = r.q("filter[team_id][eq]");
            String category = s.get(4);
            boolean specialTeams = category.equals("special_teams");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : league.getAsJsonArray("leaders")) {
                JsonObject row = e.getAsJsonObject();
                String cat = str(row, "category");
                if (str(row, "season").equals(s.get(2)) && (team == null || team.equals(str(row, "team_id")))
                        && (specialTeams ? cat.matches("field_goals|kicking|returns") : cat.equals(category))) {
                    rows.add(row);
                }
            }
            if (!specialTeams) {
                rows.sort(Comparator.comparingDouble((JsonObject x) -> x.get(category).getAsDouble()).reversed());
                JsonArray data = new JsonArray();
                rows.forEach(data::add);
                return Backend.ok(wrap("data", data));
            }
            JsonObject data = new JsonObject();
            for (String group : new String[]{"field_goals", "kicking", "returns"}) {
                JsonArray members = new JsonArray();
                rows.stream().filter(x -> str(x, "category").equals(group)).forEach(members::add);
                data.add(group, members);
            }
            return Backend.ok(wrap("data", data));
        }
        throw Backend.notFound();
    }

    // ------------------------------------------------------------------ media host

    private String mediaHost() {
        return str(backend.outside, "media_url").replaceFirst("^https?://[^/]*/", "").replaceAll("/.*", "");
    }

    /**
     * A file some record names, or a video's thumbnail frame (a picture under its thumbnail_base_url): a picture
     * answers with a placeholder picture; other content stands for the file's bytes.
     */
    private Res media(Req r) {
        String url = str(backend.outside, "media_url") + String.join("/", r.segs);
        boolean frame = url.matches(".*\\.(png|jpe?g)") && backend.table("videos").values().stream()
                .anyMatch(v -> !str(v, "thumbnail_base_url").isEmpty() && url.startsWith(str(v, "thumbnail_base_url")));
        if (!r.method.equals("GET") || r.segs.isEmpty() || !(frame || backend.db.toString().contains("\"" + url + "\""))) {
            throw new Fail(404, null);
        }
        Res res = new Res(200, new JsonPrimitive(url));
        if (url.matches(".*\\.(png|jpe?g)")) {
            try {
                res.png = StubServer.file("placeholder.png");
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return res;
    }

    // ------------------------------------------------------------------ stream manager

    private Res streamManager(Req r) {
        List<String> s = r.segs;
        if (s.size() == 6 && s.get(3).equals("event") && "subscribe".equals(r.q("action"))) {
            JsonObject live = backend.find("livestreams", x -> backend.field("livestreams", x, "scope").getAsString().equals(s.get(4))
                    && backend.field("livestreams", x, "is_live").getAsBoolean());
            if (live != null) {
                JsonObject o = new JsonObject();
                o.addProperty("name", s.get(5));
                o.addProperty("scope", s.get(4));
                o.addProperty("serverAddress", "127.0.0.1");
                return Backend.ok(o);
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", "No live stream to subscribe to");
        throw new Fail(404, error);
    }

    // ------------------------------------------------------------------ Shopify storefront GraphQL

    private Res graphql(Req r) {
        // No storefront access token header is checked, unlike Shopify's Storefront API, which
        // refuses a request without one.
        String text = r.body;
        JsonObject variables = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(r.body).getAsJsonObject();
            if (request.has("query")) {
                text = request.get("query").getAsString();
                if (request.has("variables") && request.get("variables").isJsonObject()) {
                    variables = request.getAsJsonObject("variables");
                }
            }
        } catch (RuntimeException notJson) {
            // the body is the query text itself
        }
        Parser parser = new Parser(text, variables);
        List<Field> selections = parser.document();
        JsonObject data = new JsonObject();
        for (Field f : selections) {
            JsonElement value;
            switch (f.name) {
                case "node": value = resolve(node(f.args.get("id")), f.sels); break;
                case "nodes": {
                    JsonArray out = new JsonArray();
                    for (JsonElement id : f.args.get("ids").getAsJsonArray()) {
                        out.add(resolve(node(id), f.sels));
                    }
                    value = out;
                    break;
                }
                case "shop": {
                    JsonObject shopNode = new JsonObject();
                    shopNode.addProperty("__typename", "Shop");
                    shopNode.addProperty("name", str(shop, "name"));
                    shopNode.add("products", products);
                    value = resolve(shopNode, f.sels);
                    break;
                }
                case "checkoutCreate": value = resolve(checkoutCreate(f.args.get("input").getAsJsonObject()), f.sels); break;
                case "checkoutEmailUpdate": value = resolve(emailUpdate(f.args), f.sels); break;
                // An unknown root field answers null here, unlike Shopify, which rejects a query
                // that names a field outside its schema.
                default: value = JsonNull.INSTANCE;
            }
            data.add(f.key(), value);
        }
        return Backend.ok(wrap("data", data));
    }

    private JsonObject checkoutCreate(JsonObject input) {
        JsonArray errors = new JsonArray();
        JsonArray lines = new JsonArray();
        JsonElement items = input.has("lineItems") ? input.get("lineItems") : new JsonArray();
        for (JsonElement e : items.getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject variant = node(item.get("variantId"));
            if (variant == null || !"ProductVariant".equals(str(variant, "__typename")) || lng(item, "quantity") < 1
                    || !variant.get("availableForSale").getAsBoolean()) {
                errors.add(userError("lineItems", variant == null ? "Variant is invalid" : "Variant is not available or the quantity is invalid"));
                continue;
            }
            JsonObject line = new JsonObject();
            line.addProperty("quantity", lng(item, "quantity"));
            line.add("variant", variant);
            line.addProperty("title", str(variant.getAsJsonObject("product"), "title"));
            lines.add(line);
        }
        if (lines.size() == 0 && errors.size() == 0) {
            errors.add(userError("lineItems", "Line items can't be empty"));
        }
        JsonObject payload = new JsonObject();
        payload.add("userErrors", errors);
        payload.add("checkoutUserErrors", errors);
        if (errors.size() > 0) {
            payload.add("checkout", JsonNull.INSTANCE);
            return payload;
        }
        String id = "gid://shopify/Checkout/" + backend.nextId++;
        JsonObject checkout = new JsonObject();
        checkout.addProperty("__typename", "Checkout");
        checkout.addProperty("id", id);
        checkout.addProperty("webUrl", "https://" + str(shop, "domain") + "/checkouts/" + id.substring(id.lastIndexOf('/') + 1));
        checkout.add("completedAt", JsonNull.INSTANCE);
        checkout.add("email", JsonNull.INSTANCE);
        checkout.add("lineItems", lines);
        nodes.put(id, checkout);
        payload.add("checkout", checkout);
        return payload;
    }

    private JsonObject emailUpdate(Map<String, JsonElement> args) {
        JsonObject checkout = node(args.get("checkoutId"));
        JsonObject payload = new JsonObject();
        JsonArray errors = new JsonArray();
        String email = args.containsKey("email") && !args.get("email").isJsonNull() ? args.get("email").getAsString() : "";
        if (checkout == null || !"Checkout".equals(str(checkout, "__typename"))) {
            errors.add(userError("checkoutId", "Checkout does not exist"));
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add(userError("email", "Email is invalid"));
        } else {
            checkout.addProperty("email", email);
        }
        payload.add("checkout", errors.size() == 0 ? checkout : JsonNull.INSTANCE);
        payload.add("userErrors", errors);
        payload.add("checkoutUserErrors", errors);
        return payload;
    }

    private static JsonObject userError(String field, String message) {
        JsonObject error = new JsonObject();
        error.add("field", arr(new JsonPrimitive("input"), new JsonPrimitive(field)));
        error.addProperty("message", message);
        return error;
    }

    /** A node by global id, given as base64 of gid://shopify/Type/N, as the gid itself, or as the bare number. */
    private JsonObject node(JsonElement idElement) {
        if (idElement == null || idElement.isJsonNull()) {
            return null;
        }
        String id = idElement.getAsString();
        try {
            String decoded = new String(Base64.getMimeDecoder().decode(id), StandardCharsets.UTF_8);
            if (decoded.startsWith("gid://")) {
                id = decoded;
            }
        } catch (IllegalArgumentException notBase64) {
            // a gid or a bare number
        }
        for (Map.Entry<String, JsonObject> e : nodes.entrySet()) {
            if (e.getKey().equals(id) || e.getKey().endsWith("/" + id)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Answers a selection set from a node; lists with an "edges" selection answer as connections. */
    private JsonElement resolve(JsonElement source, List<Field> sels) {
        if (source == null || source.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (source.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : source.getAsJsonArray()) {
                out.add(resolve(e, sels));
            }
            return out;
        }
        if (!source.isJsonObject() || sels == null) {
            return source;
        }
        JsonObject src = source.getAsJsonObject();
        JsonObject out = new JsonObject();
        for (Field f : sels) {
            if (f.on != null) {
                if (f.on.equals(str(src, "__typename"))) {
                    for (Map.Entry<String, JsonElement> e : resolve(src, f.sels).getAsJsonObject().entrySet()) {
                        out.add(e.getKey(), e.getValue());
                    }
                }
                continue;
            }
            JsonElement value = src.get(f.name);
            if (value == null) {
                // A field the fixture lacks also answers null rather than being reported as a
                // schema error, so a misspelled field in a query passes silently against this
                // stub.
                out.add(f.key(), JsonNull.INSTANCE);
            } else if (f.name.equals("id") && value.getAsString().startsWith("gid://")) {
                out.addProperty(f.key(), Base64.getEncoder().encodeToString(value.getAsString().getBytes(StandardCharsets.UTF_8)));
            } else if (value.isJsonArray() && f.sels != null && f.sels.stream().anyMatch(x -> x.name.equals("edges"))) {
                out.add(f.key(), resolve(connection(value.getAsJsonArray(), f), f.sels));
            } else {
                out.add(f.key(), resolve(value, f.sels));
            }
        }
        return out;
    }

    private static JsonObject connection(JsonArray items, Field f) {
        int start = 0;
        JsonElement after = f.args.get("after");
        if (after != null && !after.isJsonNull()) {
            start = Integer.parseInt(new String(Base64.getDecoder().decode(after.getAsString()), StandardCharsets.UTF_8)) + 1;
        }
        int first = f.args.containsKey("first") ? f.args.get("first").getAsInt() : items.size();
        JsonArray edges = new JsonArray();
        for (int i = start; i < Math.min(items.size(), start + first); i++) {
            JsonObject edge = new JsonObject();
            edge.addProperty("cursor", Base64.getEncoder().encodeToString(String.valueOf(i).getBytes(StandardCharsets.UTF_8)));
            edge.add("node", items.get(i));
            edges.add(edge);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("hasNextPage", start + first < items.size());
        pageInfo.addProperty("hasPreviousPage", start > 0);
        JsonObject connection = wrap("edges", edges);
        connection.add("pageInfo", pageInfo);
        return connection;
    }

    /** A field of a selection set, or an inline fragment ("... on Type") when on is set. */
    private static final class Field {
        String alias;
        String name = "";
        String on;
        Map<String, JsonElement> args = new LinkedHashMap<>();
        List<Field> sels;

        String key() {
            return alias != null ? alias : name;
        }
    }

    /** Reads a GraphQL document: one operation's selection set with arguments, aliases and inline fragments. */
    private static final class Parser {
        private final String src;
        private final JsonObject variables;
        private int pos;

        Parser(String src, JsonObject variables) {
            this.src = src;
            this.variables = variables;
        }

        List<Field> document() {
            ws();
            if (Character.isLetter(peek())) {
                name();
                ws();
                if (Character.isLetter(peek())) {
                    name();
                }
                ws();
                if (peek() == '(') {
                    while (src.charAt(pos) != ')') {
                        pos++;
                    }
                    pos++;
                }
            }
            return selections();
        }

        private List<Field> selections() {
            expect('{');
            List<Field> fields = new ArrayList<>();
            while (peek() != '}') {
                fields.add(selection());
            }
            expect('}');
            return fields;
        }

        private Field selection() {
            Field f = new Field();
            if (src.startsWith("...", pos)) {
                pos += 3;
                ws();
                name();
                f.on = name();
                f.sels = selections();
                return f;
            }
            f.name = name();
            if (peek() == ':') {
                pos++;
                f.alias = f.name;
                f.name = name();
            }
            if (peek() == '(') {
                pos++;
                while (peek() != ')') {
                    String key = name();
                    expect(':');
                    f.args.put(key, value());
                }
                pos++;
            }
            if (peek() == '{') {
                f.sels = selections();
            }
            return f;
        }

        private JsonElement value() {
            char c = peek();
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (src.charAt(pos) != '"') {
                    char ch = src.charAt(pos++);
                    if (ch == '\\') {
                        char esc = src.charAt(pos++);
                        sb.append(esc == 'n' ? '\n' : esc == 't' ? '\t' : esc == 'u' ? (char) Integer.parseInt(src.substring(pos, pos += 4), 16) : esc);
                    } else {
                        sb.append(ch);
                    }
                }
                pos++;
                return new JsonPrimitive(sb.toString());
            }
            if (c == '[') {
                pos++;
                JsonArray list = new JsonArray();
                while (peek() != ']') {
                    list.add(value());
                }
                pos++;
                return list;
            }
            if (c == '{') {
                pos++;
                JsonObject object = new JsonObject();
                while (peek() != '}') {
                    String key = name();
                    expect(':');
                    object.add(key, value());
                }
                pos++;
                return object;
            }
            if (c == '$') {
                pos++;
                JsonElement v = variables.get(name());
                return v == null ? JsonNull.INSTANCE : v;
            }
            String word = name();
            if (word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                return new JsonPrimitive(word.matches("-?\\d+") ? (Number) Long.parseLong(word) : (Number) Double.parseDouble(word));
            }
            return word.equals("null") ? JsonNull.INSTANCE : word.equals("true") || word.equals("false")
                    ? new JsonPrimitive(Boolean.parseBoolean(word)) : new JsonPrimitive(word);
        }

        private String name() {
            ws();
            int start = pos;
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_-.".indexOf(src.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw syntax();
            }
            String n = src.substring(start, pos);
            ws();
            return n;
        }

        private char peek() {
            ws();
            if (pos >= src.length()) {
                throw syntax();
            }
            return src.charAt(pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw syntax();
            }
            pos++;
        }

        /** Whitespace, commas and comments carry no meaning. */
        private void ws() {
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '#') {
                    while (pos < src.length() && src.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (Character.isWhitespace(c) || c == ',') {
                    pos++;
                } else {
                    break;
                }
            }
        }

        private Fail syntax() {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Parse error at position " + pos);
            return new Fail(200, wrap("errors", arr(error)));
        }
    }
}
