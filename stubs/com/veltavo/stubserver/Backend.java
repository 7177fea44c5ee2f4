// Stands in for the app's backend API (the hosts in MySeatApiClient): users and tokens, the
// timeline, posts, comments, likes, friends and the team's content, kept in memory.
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

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Backend {
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    /** Query and form keys that are never stored as fields. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("oauth_token", "client_id",
            "client_secret", "device_id", "only_return_comment", "empty_response", "grant_type", "id", "limit",
            "offset", "max_id", "since_id", "num_comments", "password", "udid", "search", "filter", "lat", "lng",
            "has_boxscore_fix", "on_schedule", "include_in_process", "removed_reason", "year"));
    /** Id fields that render as the object they point to: field, rendered key, kind. */
    private static final String[][] REFS = {{"user_id", "user", "users"}, {"from_user_id", "from_user", "users"},
            {"event_id", "event", "events"}, {"game_id", "game", "games"}, {"picture_id", "picture", "pictures"},
            {"home_team_id", "home_team", "teams"}, {"away_team_id", "away_team", "teams"},
            {"exhibitor_id", "exhibitor", "exhibitors"}, {"concert_id", "concert", "concerts"},
            {"appearance_id", "appearance", "appearances"}, {"thumbnail_picture_id", "thumbnail_picture", "pictures"},
            {"user_video_id", "user_video", "uservideos"}, {"high_bidder_id", "high_bidder", "users"},
            {"artwork_id", "artwork", "pictures"}, {"go_live_current_user_id", "go_live_current_user", "users"},
            {"go_live_pending_user_id", "go_live_pending_user", "users"}, {"venue_id", "venue", "venues"}};
    /** Kinds that make up the timeline: kind, item type, key of the embedded object. */
    private static final String[][] TIMELINE = {{"memories", "memory", "memory"}, {"videos", "home_team_video", "video"},
            {"news", "news", "news"}, {"sponsoredposts", "sponsored_post", "sponsored_post"},
            {"predictions", "prediction", "prediction"}, {"tracks", "track", "track"},
            {"tweets", "home_team_tweet", "tweet"}, {"instagram", "home_team_instagram", "instagram"},
            {"scoring", "home_scoring_play", "scoring_play"}};
    /** Kinds only staff (a user with admin features) may write. */
    private static final Set<String> STAFF_KINDS = new HashSet<>(Arrays.asList("carouselitems", "concerts",
            "appearances", "sponsoredposts", "pushnotifications", "promotions", "videos", "videos/categories",
            "livestreams", "teams", "gallery"));

    final Map<String, LinkedHashMap<Long, JsonObject>> db = new HashMap<>();
    final JsonObject defaults;
    final JsonObject pages;
    final JsonObject outside;
    /** The key each kind's list comes under, when it isn't the kind's name (null: a bare array). */
    final JsonObject listKeys;
    /** Likes, favourites, watches and friend requests: "like|kind|id|user", "friend|from|to" … */
    final Set<String> marks = new HashSet<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Spotify access tokens handed out by music/spotify/…, to the user they were made for (0: the app). */
    final Map<String, Long> spotifyTokens = new HashMap<>();
    final Map<String, Long> spotifyRefresh = new HashMap<>();
    long nextId = 1000;

    Backend(JsonObject seed) {
        resolve(seed);
        defaults = seed.getAsJsonObject("defaults");
        pages = seed.getAsJsonObject("pages");
        outside = seed.getAsJsonObject("outside");
        listKeys = seed.getAsJsonObject("list_keys");
        for (Map.Entry<String, JsonElement> kind : seed.getAsJsonObject("data").entrySet()) {
            for (JsonElement e : kind.getValue().getAsJsonArray()) {
                JsonObject o = blank(kind.getKey());
                e.getAsJsonObject().entrySet().forEach(f -> o.add(f.getKey(), f.getValue()));
                table(kind.getKey()).put(o.get("id").getAsLong(), o);
                nextId = Math.max(nextId, o.get("id").getAsLong() + 1);
            }
        }
        for (JsonElement m : seed.getAsJsonArray("marks")) {
            marks.add(m.getAsString());
        }
    }

    // ------------------------------------------------------------------ routing

    Res handle(Req r) {
        String token = r.q("oauth_token");
        if (token != null && !token.isEmpty()) {
            Long uid = tokens.get(token);
            if (uid == null) {
                throw fail(400, "invalid_auth", "Invalid access token");
            }
            r.me = uid;
        }
        List<String> s = r.segs;
        if (s.size() >= 2 && s.get(0).equals("api") && s.get(1).equals("v1")) {
            s = r.segs = new ArrayList<>(s.subList(2, s.size()));
        }
        if (s.isEmpty()) {
            throw notFound();
        }
        List<Long> ids = new ArrayList<>();
        String p = s.stream().map(x -> {
            if (isNum(x)) {
                ids.add(Long.parseLong(x));
                return "#";
            }
            return x;
        }).collect(Collectors.joining("/"));
        long a = ids.isEmpty() ? 0 : ids.get(0);
        long b = ids.size() < 2 ? 0 : ids.get(1);
        switch (r.method + " " + p) {
            case "POST token": return ok(token(r));
            case "POST users": return new Res(201, signUp(r));
            case "POST users/passwordreset": {
                String email = r.q.getOrDefault("email", "");
                if (find("users", u -> email.equalsIgnoreCase(str(u, "email"))) == null) {
                    throw invalid("email", "There is no user with this email address.");
                }
                return new Res(201, new JsonObject());
            }
            case "PUT users/#": self(r, a); return ok(render("users", update("users", need("users", a), r), r));
            case "DELETE users/#": self(r, a); table("users").remove(a); tokens.values().removeIf(v -> v == a); return gone();
            case "PUT users/#/extras": return ok(render("users", extras(r, a), r));
            case "GET users/#/friends": return ok(wrap("friends", friends(r, a)));
            case "POST users/#/friends": return befriend(r, a, r.qLong("user_id"));
            case "POST users/#/friends/#": return befriend(r, a, b);
            case "DELETE users/#/friends/#":
                self(r, a);
                marks.remove("friend|" + a + "|" + b);
                marks.remove("friend|" + b + "|" + a);
                return gone();
            case "GET users/#/notifications": self(r, a); return ok(wrap("notifications", list("notifications", r, n -> lng(n, "_owner") == a)));
            case "PUT users/#/notifications": return ok(readNotifications(r, a, 0));
            case "PUT users/#/notifications/#": return ok(readNotifications(r, a, b));
            case "GET users/#/notifications/settings": return ok(settings(r, a, false));
            case "PUT users/#/notifications/settings": return ok(settings(r, a, true));
            case "GET users/#/creditcards": self(r, a); return ok(wrap("credit_cards", list("creditcards", r, c -> lng(c, "user_id") == a)));
            case "DELETE users/#/creditcards/#": self(r, a); owned(r, need("creditcards", b)); table("creditcards").remove(b); return ok(new JsonObject());
            case "GET users/#/purchases": self(r, a); return ok(wrap("purchases", list("purchases", r, c -> lng(c, "user_id") == a)));
            case "GET users/#/games/#/usergamestatus": {
                JsonObject st = find("usergamestatuses", g -> lng(g, "user_id") == a && lng(g, "game_id") == b);
                if (st == null) {
                    throw notFound();
                }
                return ok(render("usergamestatuses", st, r));
            }
            case "POST users/#/predictions/#/choices": return new Res(201, choose(r, a, b));
            case "GET team/#/user/#/featuresenabled": {
                self(r, b);
                JsonObject o = new JsonObject();
                o.add("features", need("users", b).has("_features") ? need("users", b).get("_features") : new JsonArray());
                return ok(o);
            }
            case "GET team/#/promotions": return ok(wrap("event_promotions", list("promotions", r, x -> lng(x, "team_id") == a)));
            case "GET team/#/auctions": return ok(wrap("team_auctions", list("auctions", r, x -> lng(x, "team_id") == a)));
            case "GET teams/#/roster": return r.q.containsKey("roster_id") ? ok(nationalRoster(r))
                    : ok(wrap("roster", list("roster", r, x -> lng(x, "team_id") == a)));
            case "GET teams/#/gallery": return ok(wrap("gallery", list("gallery", r, x -> true)));
            case "POST teams/#/gallery": staff(r); return new Res(201, render("gallery", create("gallery", r), r));
            case "GET teams/#/events": {
                // One game's day when game_id is sent; else a day for each game that has game-day events.
                JsonArray days = new JsonArray();
                for (long game : r.q.containsKey("game_id") ? List.of(r.qLong("game_id"))
                        : table("gameevents").values().stream().map(x -> lng(x, "game_id")).filter(g -> get("games", g) != null).distinct().collect(Collectors.toList())) {
                    JsonObject day = new JsonObject();
                    day.add("game", render("games", need("games", game), r));
                    day.add("events", list("gameevents", r, x -> lng(x, "game_id") == game));
                    days.add(day);
                }
                return ok(wrap("game_events", days));
            }
            case "GET memberships/status": {
                JsonObject u = r.me == 0 ? new JsonObject() : need("users", r.me);
                JsonObject o = new JsonObject();
                o.addProperty("is_member", u.has("is_member") && u.get("is_member").getAsBoolean());
                o.addProperty("google_product_id", u.has("_member_product_id") ? str(u, "_member_product_id") : "");
                return ok(o);
            }
            case "PUT purchases/android": {
                // Google Play can't be asked here, so a purchase token proves nothing: the membership stays as stored.
                JsonObject u = need("users", user(r));
                JsonObject o = new JsonObject();
                o.addProperty("is_member", u.has("is_member") && u.get("is_member").getAsBoolean());
                o.addProperty("google_product_id", u.has("_member_product_id") ? str(u, "_member_product_id") : "");
                return ok(o);
            }
            case "GET timelineitems": return ok(timeline(r));
            case "PUT timelineitems/#": {
                JsonObject item = null;
                for (String[] t : TIMELINE) {
                    item = item != null ? item : get(t[0], a);
                }
                if (item == null) {
                    throw notFound();
                }
                owned(r, item);
                item.addProperty("visibility", r.q.getOrDefault("visibility", "private"));
                return ok(new JsonObject());
            }
            case "GET memories": {
                JsonObject o = wrap("memories", list("memories", r, m -> !hidden(m, r)));
                o.addProperty("total_memories", table("memories").values().stream().filter(m -> matches(m, r) && !hidden(m, r)).count());
                return ok(o);
            }
            case "POST memories": return new Res(201, render("memories", post(r), r));
            case "GET events/current": return ok(currentEvents(r));
            case "GET events": {
                JsonObject o = pages.getAsJsonObject("events").deepCopy();
                o.add("events", list("events", r, x -> ofTypesAndSeason(x, r)));
                if (r.q.containsKey("season")) {
                    o.add("filters", arr(seasons(r)));
                }
                return ok(o);
            }
            case "GET events/#/exhibitors": return ok(wrap("exhibitors", list("exhibitors", r, x -> !x.has("event_id") || lng(x, "event_id") == a)));
            case "GET events/#/users": {
                JsonObject o = new JsonObject();
                JsonObject event = need("events", a);
                o.add("seating", attendees(r, lng(event, "game_id")));
                o.add("location", list("memories", r, m -> lng(m, "event_id") == a && m.has("latitude") && !hidden(m, r)));
                return ok(o);
            }
            case "GET events/#/events": {
                // A show's places nearby belong to the show's event; a game's events to its game.
                JsonObject event = get("events", a);
                if (event == null && find("gameevents", x -> lng(x, "event_id") == a) == null) {
                    throw notFound();
                }
                return ok(wrap("events", list("gameevents", r, x -> x.has("event_id") ? lng(x, "event_id") == a
                        : event != null && lng(x, "game_id") == lng(event, "game_id"))));
            }
            case "GET events/#/shop": {
                JsonObject o = new JsonObject();
                o.add("auctions", list("auctions", r, x -> a == 0 || lng(x, "event_id") == a));
                o.add("promotions", list("promotions", r, x -> a == 0 || lng(x, "event_id") == a));
                return ok(o);
            }
            case "POST events/#/auctions/#/bids": return new Res(201, bid(r, b));
            case "GET events/#/predictions": return ok(wrap("predictions", list("predictions", r, x -> lng(x, "event_id") == a)));
            case "GET events/#/predictions/points": return ok(wrap("prediction_points", points(r, a, user(r))));
            case "GET events/#/predictions/users": return ok(wrap("leaders", leaders(r, a)));
            case "GET events/#/predictions/prizes": return ok(wrap("prediction_prizes", list("predictions/prizes", r, x -> lng(x, "event_id") == a)));
            case "GET events/#/predictions/prizes/#": return ok(wrap("prediction_prize", render("predictions/prizes", need("predictions/prizes", b), r)));
            case "GET predictions/events": {
                JsonArray out = new JsonArray();
                for (JsonObject e : sorted("events")) {
                    JsonArray predictions = list("predictions", r, x -> lng(x, "event_id") == lng(e, "id"));
                    if (predictions.size() > 0) {
                        JsonObject o = new JsonObject();
                        o.add("event", render("events", e, r));
                        o.add("predictions", predictions);
                        o.add("prizes", list("predictions/prizes", r, x -> lng(x, "event_id") == lng(e, "id")));
                        out.add(o);
                    }
                }
                return ok(wrap("prediction_events", out));
            }
            case "GET predictions/#/choices": {
                need("predictions", a);
                JsonObject o = wrap("prediction_choices", list("predictionchoices", r, x -> lng(x, "prediction_id") == a));
                o.add("user_predictions", list("userpredictions", r, x -> lng(x, "prediction_id") == a && lng(x, "user_id") == r.me));
                return ok(o);
            }
            case "POST predictions/prizes/#/shipping": {
                need("predictions/prizes", a);
                r.q.put("prize_id", String.valueOf(a));
                create("shipping", r).addProperty("user_id", user(r));
                return new Res(201, new JsonObject());
            }
            case "GET games/#/scores": return ok(render("games", need("games", a), r));
            case "GET games/#/stats": {
                JsonObject g = need("games", a);
                return ok(g.has("_stats") ? g.get("_stats") : defaults.getAsJsonObject("games").get("_stats"));
            }
            case "GET games/#/scoring": return ok(wrap("scoring", list("scoring", r, x -> lng(x, "game_id") == a)));
            case "GET games/#/rosters": {
                JsonObject g = need("games", a);
                return ok(wrap("roster", list("roster", r, x -> lng(x, "team_id") == lng(g, "home_team_id") || lng(x, "team_id") == lng(g, "away_team_id"))));
            }
            case "GET games/#/events": return ok(wrap("events", list("gameevents", r, x -> lng(x, "game_id") == a)));
            case "GET games/#/users": return ok(attendees(r, a));
            case "GET games/#/stadiumseating": {
                JsonObject g = need("games", a);
                return ok(wrap("stadiumseating", list("stadiumseating", r, x -> lng(x, "team_id") == lng(g, "home_team_id"))));
            }
            case "GET leagues/#/standings": {
                String season = r.q.getOrDefault("season", "");
                JsonArray seasons = new JsonArray();
                JsonArray standings = new JsonArray();
                for (JsonObject st : sorted("standings")) {
                    if (lng(st, "league_id") == a && !seasons.contains(render("standings", st, r).get("season"))) {
                        seasons.add(render("standings", st, r).get("season"));
                    }
                    // "current" asks for this year's season.
                    String wanted = season.equals("current") ? String.valueOf(ZonedDateTime.now(ZoneOffset.UTC).getYear()) : season;
                    if (lng(st, "league_id") == a && (season.isEmpty() || wanted.equals(str(render("standings", st, r), "season")))) {
                        JsonObject o = render("standings", st, r);
                        o.add("team", render("teams", need("teams", lng(st, "team_id")), r));
                        standings.add(o);
                    }
                }
                JsonObject o = wrap("standings", standings);
                o.add("seasons", seasons);
                return ok(o);
            }
            case "GET videos": {
                String category = r.q("category");
                JsonObject o = wrap("videos", list("videos", r, v -> (category == null || ("," + str(v, "categories") + ",").contains("," + category + ","))
                        && ("1".equals(r.q("include_in_process")) || !v.has("is_processing") || !v.get("is_processing").getAsBoolean())));
                JsonArray titles = new JsonArray();
                for (JsonObject c : sorted("videos/categories")) {
                    titles.add(str(c, "title"));
                }
                o.add("categories", titles);
                return ok(o);
            }
            case "POST videos": {
                // A video the app creates is one of its user videos, which the admin's Videos list asks for.
                JsonObject o = post(r, "videos");
                o.addProperty("is_user_video", true);
                // Its frames, as processing leaves them: one every 10 s of a minute, under the video's own address.
                o.addProperty("thumbnail_base_url", outside.get("media_url").getAsString() + "v" + lng(o, "id") + "/");
                o.addProperty("thumbnail_pattern", "thumb_{count}");
                o.addProperty("thumbnail_interval", 10);
                o.addProperty("duration_seconds", 60);
                o.addProperty("duration", "1:00");
                return new Res(201, render("videos", o, r));
            }
            case "POST videos/#/views": {
                JsonObject v = need("videos", a);
                v.addProperty("num_views", lng(v, "num_views") + 1);
                return new Res(201, new JsonObject());
            }
            case "POST videos/#/pushcampaigns": case "POST pushnotifications/#/pushcampaigns": {
                staff(r);
                JsonObject target = need(s.get(0), a);
                JsonObject campaign = new JsonObject();
                campaign.addProperty("executed_datetime", now());
                target.add("push_campaign", campaign);
                target.addProperty("push_notification_datetime", now());
                return new Res(201, campaign);
            }
            case "POST livestreams": {
                staff(r);
                JsonObject o = create("livestreams", r);
                o.addProperty("is_live", true);
                return new Res(201, wrap("livestream", render("livestreams", o, r)));
            }
            case "PUT livestreams/#": {
                // Viewers may only take themselves off the stream; everything else is staff's.
                JsonObject stream = need("livestreams", a);
                long uid = user(r);
                boolean ownSpot = r.q.keySet().stream().allMatch(key -> RESERVED.contains(key)
                        || (key.startsWith("go_live_") && (r.q(key).isEmpty() || r.q(key).equals(String.valueOf(uid)))));
                if (!ownSpot) {
                    staff(r);
                }
                return ok(render("livestreams", update("livestreams", stream, r), r));
            }
            case "POST livestreams/provisions": {
                JsonObject o = new JsonObject();
                String stream = r.q("livestream_id");
                o.addProperty("name", stream != null ? stream : "stream_" + nextId++);
                // serverAddress and hostname are always the loopback address, which on a device is
                // the device itself. A publisher given this answer reaches a media server only if
                // one listens there, unlike a provisioning answer that names a reachable server.
                o.addProperty("serverAddress", "127.0.0.1");
                o.addProperty("hostname", "127.0.0.1");
                o.addProperty("scope", "live");
                return new Res(201, o);
            }
            case "GET livestreams/#/liverequests": return ok(wrap("live_requests", list("liverequests", r, x -> lng(x, "livestream_id") == a)));
            case "POST livestreams/#/liverequests": {
                need("livestreams", a);
                if (find("liverequests", x -> lng(x, "livestream_id") == a && lng(x, "user_id") == user(r)) == null) {
                    r.q.put("livestream_id", String.valueOf(a));
                    create("liverequests", r);
                }
                return new Res(201, new JsonObject());
            }
            case "DELETE livestreams/#/liverequests":
                table("liverequests").values().removeIf(x -> lng(x, "livestream_id") == a && lng(x, "user_id") == user(r));
                return gone();
            case "POST pictures": {
                user(r);
                JsonObject o = create("pictures", r);
                JsonObject size = new JsonObject();
                String file = r.q.getOrDefault("filename", "picture.jpg");
                size.addProperty("url", outside.get("media_url").getAsString() + file.substring(file.lastIndexOf('/') + 1));
                size.addProperty("width", r.qLong("width"));
                size.addProperty("height", r.qLong("height"));
                o.add("sizes", arr(size));
                return new Res(201, render("pictures", o, r));
            }
            case "POST uservideos": user(r); return new Res(201, render("uservideos", create("uservideos", r), r));
            case "POST upload/token": {
                JsonObject o = new JsonObject();
                // No storage service issues these credentials: the access key is a fixed prefix
                // plus the caller's id, and the secret and session token are random UUIDs. Any
                // service that checks credentials refuses uploads signed with them, unlike
                // credentials a real federation service hands out; only the expiration, an hour
                // on, has the usual form.
                o.addProperty("access_key", "STUB" + user(r));
                o.addProperty("secret_key", UUID.randomUUID().toString());
                o.addProperty("federated_user_id", "user-" + r.me);
                o.addProperty("session_token", UUID.randomUUID().toString());
                o.addProperty("expiration", FMT.format(Instant.now().plusSeconds(3600)));
                return ok(o);
            }
            // Access tokens are made here as sp- plus a random UUID and are known only to
            // spotifyTokens, so Spotify's Web API refuses them, unlike tokens from Spotify's
            // accounts service. The app-level token is filed under owner 0.
            case "POST music/spotify/token": return ok(spotifyToken(0, null));
            // The authorization code is only checked for being non-empty. It is never exchanged
            // with Spotify as the OAuth 2 authorization-code flow does. A fresh random refresh
            // token is stored for the caller, or for 0 when no oauth_token was sent.
            case "POST music/spotify/code":
                if (r.q.getOrDefault("code", "").isEmpty()) {
                    throw invalid("code", "This field is required.");
                }
                return ok(spotifyToken(r.me, UUID.randomUUID().toString()));
            // Spotify's access tokens carry expires_in and lapse; tokens here have no expiry and
            // all stay in spotifyTokens, so earlier ones keep working after a refresh. The answer
            // carries a new access token only, and the old refresh token stays valid.
            case "POST music/spotify/token/refresh": {
                Long owner = spotifyRefresh.get(r.q.getOrDefault("refresh_token", ""));
                if (owner == null) {
                    throw fail(400, "invalid_grant", "Invalid refresh token");
                }
                return ok(spotifyToken(owner, null));
            }
            case "GET promotions/#/targeting": {
                JsonArray out = new JsonArray();
                for (JsonElement t : arrayOf(need("promotions", a), "_targeting")) {
                    JsonObject o = new JsonObject();
                    o.add("event", render("events", need("events", lng(t.getAsJsonObject(), "event_id")), r));
                    o.add("is_live", t.getAsJsonObject().get("is_live"));
                    out.add(o);
                }
                return ok(wrap("targeting", out));
            }
            case "PUT promotions/#/targeting": staff(r); need("promotions", a).add("_targeting", JsonParser.parseString(r.body)); return ok(new JsonObject());
            case "POST promotions/#/addons": return new Res(201, addTo(r, a, "addons", o -> {
                o.addProperty("name", r.q.getOrDefault("name", ""));
                o.addProperty("price", 0);
                o.addProperty("quantity", r.qLong("quantity"));
            }));
            case "PUT promotions/#/addons/#": staff(r); inArray(r, a, "addons", b).addProperty("quantity", r.qLong("quantity")); return ok(new JsonObject());
            case "POST promotions/#/pictures": return new Res(201, addTo(r, a, "pictures", o -> o.add("sizes", need("pictures", r.qLong("picture_id")).get("sizes"))));
            case "POST promotions/#/fulfillments": return ok(addTo(r, a, "fulfillments", o -> {
                JsonObject kind = need("fulfillments", r.qLong("fulfillment_id"));
                o.addProperty("fulfillment_type", str(kind, "type"));
                o.addProperty("fulfillment_name", str(kind, "name"));
                o.addProperty("instructions", r.q.getOrDefault("instructions", ""));
            }));
            case "PUT promotions/#/fulfillments/#": staff(r); inArray(r, a, "fulfillments", b).addProperty("instructions", r.q.getOrDefault("instructions", "")); return ok(new JsonObject());
            case "DELETE promotions/#/addons/#": case "DELETE promotions/#/pictures/#": case "DELETE promotions/#/fulfillments/#": {
                staff(r);
                JsonArray items = arrayOf(need("promotions", a), s.get(2));
                items.remove(inArray(r, a, s.get(2), b));
                return gone();
            }
            case "GET promotions/fulfillments": return ok(wrap("fulfillments", list("fulfillments", r, x -> true)));
            case "GET promos/#": return ok(wrap("promo", render("promos", need("promos", a), r)));
            case "GET promopopups/current": {
                JsonObject popup = find("promopopups", x -> !x.has("is_published") || x.get("is_published").getAsBoolean());
                if (popup == null) {
                    throw notFound();
                }
                return ok(render("promopopups", popup, r));
            }
            case "GET purchases": {
                JsonObject p2 = find("purchases", x -> str(x, "order_id").equals(r.q("order_id")) && lng(x, "user_id") == user(r));
                if (p2 == null) {
                    throw notFound();
                }
                return ok(render("purchases", p2, r));
            }
            case "POST purchases": {
                JsonObject o = create("purchases", r);
                o.addProperty("type", str(o, "item_type"));
                String itemKind = str(o, "item_type").equals("auction") ? "auctions" : "promotions";
                JsonObject item = need(itemKind, lng(o, "item_id"));
                for (JsonElement f : arrayOf(item, "fulfillments")) {
                    if (lng(f.getAsJsonObject(), "id") == lng(o, "item_fulfillment_id")) {
                        o.add("item_fulfillment", f);
                    }
                }
                return new Res(201, render("purchases", o, r));
            }
            case "POST purchases/#/refresh": {
                JsonObject o = need("purchases", a);
                owned(r, o);
                return ok(render("purchases", o, r));
            }
            case "GET contests/#": {
                JsonObject o = new JsonObject();
                JsonObject team = need("teams", a);
                o.addProperty("is_enabled", team.has("_contest_enabled") && team.get("_contest_enabled").getAsBoolean());
                return ok(o);
            }
            case "GET ads": {
                JsonObject ad = find("ads", x -> str(x, "target").equals(r.q("target")));
                return ok(ad == null ? new JsonObject() : render("ads", ad, r));
            }
            case "GET venues": return ok(venues(r));
            case "GET comments/#": return ok(render("comments", need("comments", a), r));
            default:
        }
        if (r.method.equals("GET") && pages.has(p)) {
            return ok(pages.get(p));
        }
        return generic(r, s);
    }

    /** list/create on a kind, get/update/delete on one item, and its comments, likes, favourites, flags and watchers. */
    private Res generic(Req r, List<String> s) {
        String kind = s.get(0);
        int i = 1;
        if (s.size() > 1 && !isNum(s.get(1)) && defaults.has(kind + "/" + s.get(1))) {
            kind = kind + "/" + s.get(1);
            i = 2;
        }
        if (!defaults.has(kind)) {
            throw notFound();
        }
        String m = r.method;
        if (s.size() == i) {
            if (m.equals("GET")) {
                JsonArray items = list(kind, r, x -> !hidden(x, r));
                return ok(listKey(kind) == null ? items : wrap(listKey(kind), items));
            }
            if (m.equals("POST")) {
                return new Res(201, render(kind, post(r, kind), r));
            }
            throw new Fail(405, new JsonObject());
        }
        if (!isNum(s.get(i))) {
            throw notFound();
        }
        String k = kind;
        long id = Long.parseLong(s.get(i));
        JsonObject o = need(kind, id);
        if (s.size() == i + 1) {
            switch (m) {
                case "GET": return ok(render(kind, o, r));
                case "PUT":
                    owned(r, o);
                    return ok(render(kind, update(kind, o, r), r));
                case "DELETE":
                    owned(r, o);
                    table(kind).remove(id);
                    return gone();
                default: throw new Fail(405, new JsonObject());
            }
        }
        switch (m + " " + s.get(i + 1)) {
            case "GET comments": {
                long maxId = r.qLong("max_id");
                return ok(wrap("comments", page(comments(k, id).stream()
                        .filter(c -> maxId <= 0 || lng(c, "id") < maxId).collect(Collectors.toList()), r, k, 0)));
            }
            case "POST comments": {
                String message = r.q.getOrDefault("message", "").trim();
                if (message.isEmpty()) {
                    throw invalid("message", "This field may not be blank.");
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", nextId++);
                c.addProperty("_parent", k + "/" + id);
                c.addProperty("user_id", user(r));
                c.addProperty("message", message);
                c.addProperty("datetime", now());
                table("comments").put(lng(c, "id"), c);
                if (o.has("user_id") && lng(o, "user_id") != r.me) {
                    notify(lng(o, "user_id"), r.me, "post_comment", name(r.me) + " commented on your post", id);
                }
                if ("1".equals(r.q("only_return_comment"))) {
                    return new Res(201, render("comments", c, r));
                }
                r.q.put("num_comments", "25");
                return new Res(201, render(k, o, r));
            }
            case "POST likes": marks.add("like|" + kind + "|" + id + "|" + user(r)); return likeAnswer(r, k, o, 201);
            case "DELETE likes": marks.remove("like|" + kind + "|" + id + "|" + user(r)); return likeAnswer(r, k, o, 200);
            case "POST favorites": marks.add("fav|" + kind + "|" + id + "|" + user(r)); return new Res(201, render(k, o, r));
            case "DELETE favorites": marks.remove("fav|" + kind + "|" + id + "|" + user(r)); return ok(render(k, o, r));
            case "POST watchers": marks.add("watch|" + kind + "|" + id + "|" + user(r)); return new Res(201, render(k, o, r));
            case "DELETE watchers": marks.remove("watch|" + kind + "|" + id + "|" + user(r)); return ok(render(k, o, r));
            case "POST flag": {
                r.q.put("target", k + "/" + id);
                create("flags", r).addProperty("user_id", r.me);
                return new Res(201, new JsonObject());
            }
            default: throw notFound();
        }
    }

    private Res likeAnswer(Req r, String kind, JsonObject o, int code) {
        if ("1".equals(r.q("empty_response"))) {
            return new Res(code == 201 ? 201 : 204, code == 201 ? new JsonObject() : null);
        }
        return new Res(code, render(kind, o, r));
    }

    // ------------------------------------------------------------------ users, tokens, friends

    private JsonObject token(Req r) {
        String grant = r.q.getOrDefault("grant_type", "");
        JsonObject u;
        switch (grant) {
            case "password": {
                String email = r.q.getOrDefault("username", "");
                String password = r.q.getOrDefault("password", "");
                u = find("users", x -> email.equalsIgnoreCase(str(x, "email")) && password.equals(str(x, "_password")));
                break;
            }
            case "facebook": u = find("users", x -> str(x, "facebook_id").equals(r.q("facebook_id"))); break;
            case "twitter": u = find("users", x -> str(x, "twitter_id").equals(r.q("twitter_id"))); break;
            default: throw fail(400, "unsupported_grant_type", "Unsupported grant type");
        }
        if (u == null) {
            throw fail(400, "invalid_grant", grant.equals("password") ? "Invalid credentials given." : "No account is linked to this login.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, lng(u, "id"));
        r.me = lng(u, "id");
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        // expires_in claims a year, yet tokens here never lapse: one stays in tokens until its
        // user is deleted.
        o.addProperty("expires_in", 31536000);
        // This refresh token is random and never stored, and grant_type refresh_token falls to
        // unsupported_grant_type above. So, unlike an OAuth 2 server, it can't be redeemed for a
        // new access token here.
        o.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        o.add("user", render("users", u, r));
        return o;
    }

    private JsonObject signUp(Req r) {
        String email = r.q.getOrDefault("email", "").trim();
        String name = r.q.getOrDefault("name", "").trim();
        JsonObject errors = new JsonObject();
        if (name.isEmpty()) {
            errors.add("name", arr(new JsonPrimitive("This field may not be blank.")));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("email", arr(new JsonPrimitive("Enter a valid email address.")));
        } else if (find("users", x -> email.equalsIgnoreCase(str(x, "email"))) != null) {
            errors.add("email", arr(new JsonPrimitive("A user with this email address already exists.")));
        }
        boolean social = r.q.containsKey("facebook_id") || r.q.containsKey("twitter_id");
        if (!social && r.q.getOrDefault("password", "").length() < 6) {
            errors.add("password", arr(new JsonPrimitive("Ensure this field has at least 6 characters.")));
        }
        if (errors.size() > 0) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid_request");
            o.add("error_description", errors);
            throw new Fail(400, o);
        }
        JsonObject u = create("users", r);
        if (!social) {
            u.addProperty("_password", r.q("password"));
        }
        return render("users", u, r);
    }

    private JsonObject extras(Req r, long id) {
        self(r, id);
        JsonObject u = need("users", id);
        JsonArray extras = arrayOf(u, "extras");
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            if (RESERVED.contains(e.getKey())) {
                continue;
            }
            for (int i = extras.size() - 1; i >= 0; i--) {
                if (str(extras.get(i).getAsJsonObject(), "key").equals(e.getKey())) {
                    extras.remove(i);
                }
            }
            JsonObject extra = new JsonObject();
            extra.addProperty("key", e.getKey());
            extra.addProperty("value", e.getValue());
            extras.add(extra);
        }
        u.add("extras", extras);
        return u;
    }

    private boolean friends(long x, long y) {
        return marks.contains("friend|" + x + "|" + y) && marks.contains("friend|" + y + "|" + x);
    }

    /** The user's friends, and for the user themself the requests both ways. */
    private JsonArray friends(Req r, long id) {
        need("users", id);
        JsonArray out = new JsonArray();
        for (JsonObject u : sorted("users")) {
            long other = lng(u, "id");
            boolean asked = marks.contains("friend|" + id + "|" + other);
            boolean askedBy = marks.contains("friend|" + other + "|" + id);
            if ((asked && askedBy) || (id == r.me && (asked || askedBy))) {
                out.add(render("users", u, r));
            }
        }
        return out;
    }

    private Res befriend(Req r, long me, long other) {
        self(r, me);
        need("users", other);
        if (other == me) {
            throw fail(400, "invalid_request", "You can't add yourself as a friend.");
        }
        if (marks.add("friend|" + me + "|" + other)) {
            notify(other, me, friends(me, other) ? "friend_accept" : "friend_request",
                    name(me) + (friends(me, other) ? " accepted your friend request" : " sent you a friend request"), me);
        }
        return new Res(201, new JsonObject());
    }

    private void notify(long owner, long from, String type, String message, long target) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId++);
        n.addProperty("_owner", owner);
        n.addProperty("from_user_id", from);
        n.addProperty("type", type);
        n.addProperty("message", message);
        n.addProperty("target_id", target);
        n.addProperty("read", false);
        n.addProperty("datetime", now());
        table("notifications").put(lng(n, "id"), n);
    }

    private JsonObject readNotifications(Req r, long id, long notificationId) {
        self(r, id);
        long maxId = r.qLong("max_id");
        for (JsonObject n : table("notifications").values()) {
            if (lng(n, "_owner") == id && (notificationId == 0 ? maxId == 0 || lng(n, "id") <= maxId : lng(n, "id") == notificationId)) {
                n.addProperty("read", "1".equals(r.q("read")));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("num_notifications", unread(id));
        return o;
    }

    private long unread(long id) {
        return table("notifications").values().stream().filter(n -> lng(n, "_owner") == id && !field("notifications", n, "read").getAsBoolean()).count();
    }

    /** Settings are kept per user, or per device (udid) for user 0, and per team. */
    private JsonObject settings(Req r, long id, boolean write) {
        if (id != 0) {
            self(r, id);
        }
        String owner = id != 0 ? "user:" + id : "udid:" + r.q.getOrDefault("udid", "");
        String team = r.q.getOrDefault("team_id", "0");
        JsonObject o = find("notificationsettings", x -> str(x, "_owner").equals(owner) && str(x, "_team").equals(team));
        if (o == null) {
            o = defaults.getAsJsonObject("notificationsettings").deepCopy();
            o.addProperty("id", nextId++);
            o.addProperty("_owner", owner);
            o.addProperty("_team", team);
            table("notificationsettings").put(lng(o, "id"), o);
        }
        if (write) {
            update("notificationsettings", o, r);
        }
        return render("notificationsettings", o, r);
    }

    private JsonObject spotifyToken(long owner, String refresh) {
        JsonObject o = new JsonObject();
        String access = "sp-" + UUID.randomUUID();
        spotifyTokens.put(access, owner);
        o.addProperty("access_token", access);
        if (refresh != null) {
            spotifyRefresh.put(refresh, owner);
            o.addProperty("refresh_token", refresh);
        }
        return o;
    }

    // ------------------------------------------------------------------ posts, timeline, events

    /** A new memory: its pictures, the seat it was posted from, and the check-in it makes. */
    private JsonObject post(Req r) {
        user(r);
        JsonObject m = post(r, "memories");
        JsonObject event = m.has("event_id") ? get("events", lng(m, "event_id")) : null;
        long gameId = m.has("game_id") ? lng(m, "game_id") : event != null ? lng(event, "game_id") : 0;
        if (gameId != 0 && ("1".equals(r.q("is_joined")) || r.q.containsKey("section"))) {
            JsonObject status = find("usergamestatuses", x -> lng(x, "user_id") == lng(m, "user_id") && lng(x, "game_id") == gameId);
            if (status == null) {
                status = new JsonObject();
                status.addProperty("id", nextId++);
                status.addProperty("user_id", lng(m, "user_id"));
                status.addProperty("game_id", gameId);
                table("usergamestatuses").put(lng(status, "id"), status);
            }
            for (String key : new String[]{"section", "row", "seat"}) {
                status.addProperty(key, r.q.getOrDefault(key, status.has(key) ? str(status, key) : ""));
            }
            status.addProperty("type", "joined");
            m.addProperty("_status_id", lng(status, "id"));
        }
        return m;
    }

    private JsonObject post(Req r, String kind) {
        if (STAFF_KINDS.contains(kind)) {
            staff(r);
        } else {
            user(r);
        }
        return create(kind, r);
    }

    private boolean hidden(JsonObject o, Req r) {
        return "private".equals(str(o, "visibility")) && lng(o, "user_id") != r.me;
    }

    private JsonObject timeline(Req r) {
        long eventId = r.qLong("event_id");
        long gameId = r.qLong("game_id");
        if (eventId != 0) {
            gameId = lng(need("events", eventId), "game_id");
        }
        Set<String> exclude = csv(r.q("exclude_type"));
        Set<String> include = csv(r.q("include_type"));
        Set<String> authors = csv(r.q("include_posts_by_users"));
        Set<String> excludedAuthors = csv(r.q("exclude_posts_by_users"));
        boolean friendsOnly = csv(r.q("filter")).contains("friends_follows");
        List<JsonObject> items = new ArrayList<>();
        for (String[] t : TIMELINE) {
            for (JsonObject o : table(t[0]).values()) {
                String type = o.has("timeline_type") ? str(o, "timeline_type") : t[1];
                long author = lng(o, "user_id");
                boolean ownScope = (o.has("event_id") && lng(o, "event_id") != 0) ? lng(o, "event_id") == eventId
                        : !o.has("game_id") || lng(o, "game_id") == 0 || lng(o, "game_id") == gameId;
                // Sent include_type (even empty) keeps the kinds it names, tweets, and posts: all, or those of include_posts_by_users.
                boolean post = type.equals("memory") && (authors.isEmpty() || authors.contains(String.valueOf(author)));
                if (exclude.contains(type) || (r.q.containsKey("include_type") && !include.contains(type) && !post && !type.endsWith("_tweet"))
                        || !ownScope || excludedAuthors.contains(String.valueOf(author))
                        || ("private".equals(str(o, "visibility")) && author != r.me && !authors.contains(String.valueOf(author)))
                        || (friendsOnly && t[0].equals("memories") && author != r.me && !friends(r.me, author))) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", lng(o, "id"));
                item.addProperty("type", type);
                item.addProperty("datetime", str(o, "datetime"));
                item.addProperty("_kind", t[0]);
                item.addProperty("_key", t[2]);
                items.add(item);
            }
        }
        items.sort(Comparator.comparingLong((JsonObject x) -> lng(x, "id")).reversed());
        long since = r.qLong("since_id");
        long max = r.qLong("max_id");
        long limit = r.q.containsKey("limit") ? r.qLong("limit") : 20;
        // max_id names the last item the app holds: the items after it. The home page pages from the last item of its two
        // requests' merged list, often one these rules leave out (a video, a sponsored post): then those after this request's first page.
        int after = max > 0 ? (int) Math.min(limit, items.size()) : 0;
        for (int i = 0; i < items.size(); i++) {
            if (max > 0 && lng(items.get(i), "id") == max) {
                after = i + 1;
            }
        }
        items.subList(0, after).clear();
        items.removeIf(x -> lng(x, "id") <= since);
        JsonObject out = new JsonObject();
        out.addProperty("total_items", items.size());
        JsonArray page = new JsonArray();
        for (JsonObject item : items.subList(0, (int) Math.min(limit, items.size()))) {
            String kind = str(item, "_kind");
            item.add(str(item, "_key"), render(kind, need(kind, lng(item, "id")), r));
            item.remove("_kind");
            item.remove("_key");
            page.add(item);
        }
        out.add("timelineitems", page);
        return out;
    }

    /** The event on now (its game in progress, or started within four hours) and the next one to come. */
    private JsonObject currentEvents(Req r) {
        Instant now = Instant.now();
        JsonObject active = null;
        JsonObject next = null;
        for (JsonObject e : sorted("events")) {
            if (r.q.containsKey("team_id") && e.has("team_id") && lng(e, "team_id") != r.qLong("team_id")) {
                continue;
            }
            Instant start = Instant.from(FMT.parse(str(e, "datetime")));
            JsonObject game = e.has("game_id") ? get("games", lng(e, "game_id")) : null;
            boolean live = game != null ? lng(game, "status_id") == 2
                    : !start.isAfter(now) && start.plusSeconds(4 * 3600).isAfter(now);
            if (active == null && live) {
                active = e;
            } else if (next == null && start.isAfter(now)) {
                next = e;
            }
        }
        JsonObject o = new JsonObject();
        o.add("active_event", active == null ? JsonNull.INSTANCE : render("events", active, r));
        o.add("highlighted_event", next == null ? JsonNull.INSTANCE : render("events", next, r));
        return o;
    }

    /** Who is at a game, by their relation to the caller, each with their seat. */
    private JsonObject attendees(Req r, long gameId) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"friends", "follows", "others", "privates"}) {
            o.add(key, new JsonArray());
        }
        for (JsonObject st : sorted("usergamestatuses")) {
            long uid = lng(st, "user_id");
            if (lng(st, "game_id") != gameId || uid == r.me || get("users", uid) == null) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.add("user", render("users", need("users", uid), r));
            entry.add("user_game_status", render("usergamestatuses", st, r));
            String key = friends(r.me, uid) ? "friends" : marks.contains("friend|" + r.me + "|" + uid) ? "follows"
                    : need("users", uid).has("_private") ? "privates" : "others";
            o.getAsJsonArray(key).add(entry);
        }
        return o;
    }

    private JsonObject bid(Req r, long auctionId) {
        JsonObject a = need("auctions", auctionId);
        long amount = r.qLong("max_bid");
        long uid = user(r);
        if (field("auctions", a, "is_ended").getAsBoolean()) {
            throw invalid("max_bid", "This auction has ended.");
        }
        if (amount < lng(a, "minimum_bid") || amount <= lng(a, "current_bid")) {
            throw invalid("max_bid", "Your bid must be higher than the current bid.");
        }
        a.addProperty("current_bid", amount);
        a.addProperty("num_bids", lng(a, "num_bids") + 1);
        a.addProperty("high_bidder_id", uid);
        JsonObject bids = a.has("_bids") ? a.getAsJsonObject("_bids") : new JsonObject();
        JsonObject mine = new JsonObject();
        mine.addProperty("id", nextId++);
        mine.addProperty("max_bid", amount);
        mine.addProperty("datetime", now());
        bids.add(String.valueOf(uid), mine);
        a.add("_bids", bids);
        return render("auctions", a, r);
    }

    private JsonObject choose(Req r, long uid, long predictionId) {
        self(r, uid);
        JsonObject prediction = need("predictions", predictionId);
        table("userpredictions").values().removeIf(x -> lng(x, "prediction_id") == predictionId && lng(x, "user_id") == uid);
        for (String choice : csv(r.q("prediction_choice_ids"))) {
            if (get("predictionchoices", Long.parseLong(choice.trim())) == null) {
                throw invalid("prediction_choice_ids", "Invalid choice " + choice + ".");
            }
            JsonObject up = new JsonObject();
            up.addProperty("id", nextId++);
            up.addProperty("prediction_id", predictionId);
            up.addProperty("prediction_choice_id", Long.parseLong(choice.trim()));
            up.addProperty("user_id", uid);
            up.addProperty("datetime", now());
            table("userpredictions").put(lng(up, "id"), up);
        }
        prediction.addProperty("num_players", table("userpredictions").values().stream()
                .filter(x -> lng(x, "prediction_id") == predictionId).map(x -> lng(x, "user_id")).distinct().count());
        JsonObject o = new JsonObject();
        o.add("prediction", render("predictions", prediction, r));
        o.add("user_predictions", list("userpredictions", r, x -> lng(x, "prediction_id") == predictionId && lng(x, "user_id") == uid));
        return o;
    }

    /** A user's points on an event's predictions whose results are posted: all choices right wins the points. */
    private JsonArray points(Req r, long eventId, long uid) {
        JsonArray out = new JsonArray();
        for (JsonObject p : sorted("predictions")) {
            if (lng(p, "event_id") != eventId || str(p, "results").isEmpty()) {
                continue;
            }
            List<String> results = new ArrayList<>(csv(str(p, "results")));
            List<String> mine = table("userpredictions").values().stream()
                    .filter(x -> lng(x, "prediction_id") == lng(p, "id") && lng(x, "user_id") == uid)
                    .map(x -> String.valueOf(lng(x, "prediction_choice_id"))).collect(Collectors.toList());
            if (mine.isEmpty()) {
                continue;
            }
            long correct = mine.stream().filter(results::contains).count();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"id", "event_id", "team_id", "type", "title"}) {
                o.add(key, p.has(key) ? p.get(key) : defaults.getAsJsonObject("predictions").get(key));
            }
            o.addProperty("num_correct", correct);
            o.addProperty("right_order", mine.equals(results));
            o.addProperty("points", correct == results.size() && mine.size() == results.size() ? lng(p, "potential_points") : 0);
            out.add(o);
        }
        return out;
    }

    private JsonArray leaders(Req r, long eventId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : table("users").values()) {
            JsonArray pts = points(r, eventId, lng(u, "id"));
            if (pts.size() == 0) {
                continue;
            }
            JsonObject row = new JsonObject();
            long total = 0;
            long correct = 0;
            for (JsonElement e : pts) {
                total += lng(e.getAsJsonObject(), "points");
                correct += lng(e.getAsJsonObject(), "num_correct");
            }
            row.addProperty("points", total);
            row.addProperty("num_correct", correct);
            row.add("user", render("users", u, r));
            rows.add(row);
        }
        rows.sort(Comparator.comparingLong((JsonObject x) -> lng(x, "points")).reversed());
        JsonArray out = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).addProperty("place", i + 1);
            out.add(rows.get(i));
        }
        return out;
    }

    /** Venues near the given point, nearest first, with their distance in metres. */
    private JsonObject venues(Req r) {
        user(r);
        double lat = Double.parseDouble(r.q.getOrDefault("latitude", "0"));
        double lng = Double.parseDouble(r.q.getOrDefault("longitude", "0"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject v : table("venues").values()) {
            JsonObject o = render("venues", v, r);
            o.addProperty("distance", (int) metres(lat, lng, v.get("latitude").getAsDouble(), v.get("longitude").getAsDouble()));
            o.addProperty("num_memories", table("memories").values().stream().filter(m -> str(m, "venue_id").equals(str(v, "id"))).count());
            all.add(o);
        }
        all.sort(Comparator.comparingLong(x -> lng(x, "distance")));
        JsonObject out = new JsonObject();
        out.add("recommended", new JsonArray());
        out.add("venues", new JsonArray());
        for (JsonObject o : all.subList(0, (int) Math.min(all.size(), r.q.containsKey("limit") ? r.qLong("limit") : 50))) {
            out.getAsJsonArray(o.has("recommended") && o.get("recommended").getAsBoolean() ? "recommended" : "venues").add(o);
        }
        return out;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JsonObject addTo(Req r, long promotionId, String key, java.util.function.Consumer<JsonObject> fill) {
        staff(r);
        JsonObject promotion = need("promotions", promotionId);
        JsonArray items = arrayOf(promotion, key);
        JsonObject o = new JsonObject();
        o.addProperty("id", key.equals("pictures") ? r.qLong("picture_id") : nextId++);
        fill.accept(o);
        items.add(o);
        promotion.add(key, items);
        return o;
    }

    private JsonObject inArray(Req r, long promotionId, String key, long id) {
        for (JsonElement e : arrayOf(need("promotions", promotionId), key)) {
            if (lng(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        throw notFound();
    }

    // ------------------------------------------------------------------ store

    LinkedHashMap<Long, JsonObject> table(String kind) {
        return db.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    JsonObject get(String kind, long id) {
        return table(kind).get(id);
    }

    JsonObject need(String kind, long id) {
        JsonObject o = get(kind, id);
        if (o == null) {
            throw notFound();
        }
        return o;
    }

    /** The item's value of a field, or the kind's default. */
    JsonElement field(String kind, JsonObject o, String key) {
        return o.has(key) ? o.get(key) : defaults.getAsJsonObject(kind).get(key);
    }

    JsonObject find(String kind, Predicate<JsonObject> test) {
        return table(kind).values().stream().filter(test).findFirst().orElse(null);
    }

    /** Events by date, everything else newest first. */
    private List<JsonObject> sorted(String kind) {
        List<JsonObject> all = new ArrayList<>(table(kind).values());
        if (kind.equals("events")) {
            all.sort(Comparator.comparing(x -> str(x, "datetime")));
        } else if (defaults.has(kind) && defaults.getAsJsonObject(kind).has("position")) {
            all.sort(Comparator.comparingLong(x -> lng(x, "position")));
        } else {
            all.sort(Comparator.comparingLong((JsonObject x) -> lng(x, "id")).reversed());
        }
        return all;
    }

    /** Items of a kind that pass the test and the query's field filters, paged and rendered. */
    /** A national team's roster: roster_id "current" (the default team) or a team's id, with the teams there are. */
    private JsonObject nationalRoster(Req r) {
        JsonArray teams = list("acteams", r, x -> true);
        long teamId = 0;
        for (JsonElement t : teams) {
            if (r.q("roster_id").equals("current") ? t.getAsJsonObject().get("default_team").getAsBoolean()
                    : String.valueOf(lng(t.getAsJsonObject(), "id")).equals(r.q("roster_id"))) teamId = lng(t.getAsJsonObject(), "id");
        }
        final long id = teamId;
        JsonObject o = wrap("roster", list("acteammembers", r, x -> lng(x.getAsJsonObject("ac_team"), "id") == id));
        o.add("available_rosters", teams);
        return o;
    }

    /** The calendars ask for some types ("concert,appearance"); the game schedule for a season's games ("current": this year's). */
    private boolean ofTypesAndSeason(JsonObject event, Req r) {
        if (!csv(r.q("types")).isEmpty() && !csv(r.q("types")).contains(str(event, "type"))) return false;
        String season = r.q.getOrDefault("season", "");
        if (season.isEmpty()) return true;
        JsonObject game = get("games", lng(event, "game_id"));
        String year = String.valueOf(ZonedDateTime.now(ZoneOffset.UTC).getYear());
        return game != null && str(render("games", game, r), seasonKey(r)).equals(season.equals("current") ? year : season);
    }

    /** simple_seasons=1 names seasons in their simple form. */
    private static String seasonKey(Req r) {
        return "1".equals(r.q("simple_seasons")) ? "season_simple" : "season";
    }

    /** The schedule's season choice: the seasons of the games, latest first, this year's the default. */
    private JsonObject seasons(Req r) {
        String year = String.valueOf(ZonedDateTime.now(ZoneOffset.UTC).getYear());
        JsonArray choices = new JsonArray();
        table("games").values().stream().map(g -> str(render("games", g, r), seasonKey(r))).distinct()
                .sorted(Comparator.reverseOrder()).forEach(season -> {
                    JsonObject choice = new JsonObject();
                    choice.addProperty("label", season);
                    choice.addProperty("value", season);
                    choice.addProperty("default", season.equals(year));
                    choice.add("exclusions", new JsonArray());
                    choices.add(choice);
                });
        JsonObject filter = new JsonObject();
        filter.addProperty("label", "Season");
        filter.addProperty("value", "season");
        filter.add("choices", choices);
        return filter;
    }

    JsonArray list(String kind, Req r, Predicate<JsonObject> test) {
        List<JsonObject> items = sorted(kind).stream().filter(test).filter(o -> matches(o, r)).collect(Collectors.toList());
        long maxId = r.qLong("max_id");
        long sinceId = r.qLong("since_id");
        items.removeIf(o -> (maxId > 0 && lng(o, "id") >= maxId) || lng(o, "id") <= sinceId);
        if (kind.equals("marketplaceitems")) {
            String search = r.q.getOrDefault("search", "").toLowerCase();
            items.removeIf(o -> !(str(o, "title") + " " + str(o, "description")).toLowerCase().contains(search)
                    || ("watched".equals(r.q("filter")) && !marks.contains("watch|marketplaceitems|" + lng(o, "id") + "|" + r.me)));
        }
        return page(items, r, kind, (int) r.qLong("offset"));
    }

    private JsonArray page(List<JsonObject> items, Req r, String kind, int offset) {
        long limit = r.q.containsKey("limit") ? r.qLong("limit") : Long.MAX_VALUE;
        JsonArray out = new JsonArray();
        items.stream().skip(offset).limit(limit).forEach(o -> out.add(render(kind, o, r)));
        return out;
    }

    /** True when every query parameter that names a field of the item (or is_<name>) equals it. */
    boolean matches(JsonObject o, Req r) {
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            String key = o.has(e.getKey()) ? e.getKey() : o.has("is_" + e.getKey()) ? "is_" + e.getKey() : null;
            if (key == null || RESERVED.contains(e.getKey()) || e.getValue().isEmpty() || !o.get(key).isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive field = o.getAsJsonPrimitive(key);
            String v = e.getValue();
            boolean same = field.isBoolean() ? field.getAsBoolean() == (v.equals("1") || v.equalsIgnoreCase("true"))
                    : field.isNumber() ? isNumber(v) && field.getAsDouble() == Double.parseDouble(v)
                    : field.getAsString().equalsIgnoreCase(v);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    /** A new item of a kind: its defaults. */
    private JsonObject blank(String kind) {
        return defaults.has(kind) ? defaults.getAsJsonObject(kind).deepCopy() : new JsonObject();
    }

    JsonObject create(String kind, Req r) {
        JsonObject o = blank(kind);
        o.addProperty("id", nextId++);
        JsonObject d = defaults.has(kind) ? defaults.getAsJsonObject(kind) : new JsonObject();
        if (d.has("user_id") && r.me != 0) {
            o.addProperty("user_id", r.me);
        }
        update(kind, o, r);
        for (String key : new String[]{"datetime", "created", "created_datetime", "last_modified"}) {
            if (d.has(key)) {
                try {
                    FMT.parse(str(o, key));
                } catch (RuntimeException e) {
                    o.addProperty(key, now());
                }
            }
        }
        table(kind).put(lng(o, "id"), o);
        return o;
    }

    /** Stores the request's fields on the item, typed as the kind's defaults type them. */
    JsonObject update(String kind, JsonObject o, Req r) {
        JsonObject d = defaults.has(kind) ? defaults.getAsJsonObject(kind) : new JsonObject();
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            String key = e.getKey();
            String v = e.getValue();
            if (RESERVED.contains(key) || key.startsWith("_")) {
                continue;
            }
            if ((key.equals("picture_ids") || (key.equals("picture_id") && kind.equals("memories"))) && !v.isEmpty()) {
                o.add("pictures", refs("pictures", v));
            } else if (kind.equals("exhibitors") && (key.equals("tags") || key.equals("categories"))) {
                o.add(key, refs("exhibitors/" + key, v));
            } else if (kind.equals("videos") && key.equals("categories")) {
                // The app sends its categories' ids and reads (and filters by) their titles.
                o.addProperty(key, csv(v).stream().map(c -> str(need("videos/categories", Long.parseLong(c)), "title")).collect(Collectors.joining(",")));
            } else if (d.has(key) && d.get(key).isJsonPrimitive() && d.getAsJsonPrimitive(key).isBoolean()) {
                o.addProperty(key, v.equals("1") || v.equalsIgnoreCase("true"));
            } else if ((d.has(key) && d.get(key).isJsonPrimitive() && d.getAsJsonPrimitive(key).isNumber()) || key.endsWith("_id")) {
                o.add(key, isNumber(v) ? new JsonPrimitive(v.contains(".") ? (Number) Double.parseDouble(v) : (Number) Long.parseLong(v))
                        : v.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(v));
            } else {
                o.addProperty(key, v);
            }
        }
        if (r.q.containsKey("target_type")) {
            String data = r.q.getOrDefault("target_data", "");
            o.addProperty("target", data.isEmpty() ? r.q("target_type") : r.q("target_type") + "/" + data);
            o.addProperty("selected_action", r.q("target_type"));
        }
        if (kind.equals("memories") && r.q.containsKey("section")) {
            JsonObject seat = new JsonObject();
            seat.addProperty("id", nextId++);
            for (String key : new String[]{"section", "row", "seat"}) {
                seat.addProperty(key, r.q.getOrDefault(key, ""));
            }
            seat.addProperty("type", "joined");
            o.add("user_game_status", seat);
        }
        return o;
    }

    private JsonArray refs(String kind, String csv) {
        JsonArray out = new JsonArray();
        for (String id : csv(csv)) {
            out.add(render(kind, need(kind, Long.parseLong(id.trim())), null));
        }
        return out;
    }

    /** The item as the app reads it: defaults filled in, ids expanded, counts and the caller's own marks. */
    JsonObject render(String kind, JsonObject o, Req r) {
        return render(kind, o, r, 0);
    }

    private JsonObject render(String kind, JsonObject o, Req r, int depth) {
        JsonObject d = defaults.has(kind) ? defaults.getAsJsonObject(kind).deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            d.add(e.getKey(), e.getValue().deepCopy());
        }
        long id = lng(o, "id");
        long me = r == null ? 0 : r.me;
        for (String[] ref : REFS) {
            if (depth < 6 && d.has(ref[0]) && d.get(ref[0]).isJsonPrimitive() && d.get(ref[0]).getAsString().matches("\\d+") && get(ref[2], d.get(ref[0]).getAsLong()) != null) {
                d.add(ref[1], render(ref[2], get(ref[2], d.get(ref[0]).getAsLong()), r, depth + 1));
            }
        }
        if (d.has("num_likes") && !kind.equals("instagram")) {
            d.addProperty("num_likes", marks.stream().filter(x -> x.startsWith("like|" + kind + "|" + id + "|")).count());
            d.addProperty("has_liked", marks.contains("like|" + kind + "|" + id + "|" + me));
        }
        if (d.has("num_comments") && !kind.equals("instagram")) {
            List<JsonObject> cs = comments(kind, id);
            d.addProperty("num_comments", cs.size());
            JsonArray shown = new JsonArray();
            long n = depth == 0 && r != null ? r.qLong("num_comments") : 0;
            cs.stream().limit(n).forEach(c -> shown.add(render("comments", c, r, depth + 1)));
            d.add("comments", shown);
        }
        if (d.has("has_favorited")) {
            d.addProperty("has_favorited", marks.contains("fav|" + kind + "|" + id + "|" + me));
        }
        if (d.has("is_watched")) {
            d.addProperty("is_watched", marks.contains("watch|" + kind + "|" + id + "|" + me));
        }
        if (d.has("current_time")) {
            d.addProperty("current_time", now());
        }
        if (kind.equals("auctions") && o.has("_bids") && o.getAsJsonObject("_bids").has(String.valueOf(me))) {
            d.add("user_token_bid", o.getAsJsonObject("_bids").get(String.valueOf(me)));
        }
        if (kind.equals("users")) {
            long friendsCount = table("users").keySet().stream().filter(u -> friends(id, u)).count();
            d.addProperty("num_friends", friendsCount);
            d.addProperty("num_pending_friends", table("users").keySet().stream()
                    .filter(u -> marks.contains("friend|" + u + "|" + id) && !marks.contains("friend|" + id + "|" + u)).count());
            d.addProperty("num_notifications", unread(id));
            d.addProperty("relationship", me == 0 || me == id ? "" : friends(me, id) ? "friend"
                    : marks.contains("friend|" + id + "|" + me) ? "pending_friend"
                    : marks.contains("friend|" + me + "|" + id) ? "pending_friend_sent" : "");
            d.addProperty("has_password", o.has("_password"));
        }
        if (kind.equals("purchases") && depth == 0) {
            String itemKind = str(o, "item_type").equals("auction") ? "auctions" : "promotions";
            JsonObject item = get(itemKind, lng(o, "item_id"));
            if (item != null) {
                d.add(itemKind.equals("auctions") ? "auction" : "promotion", render(itemKind, item, r, depth + 1));
            }
        }
        if (kind.equals("memories") && o.has("_status_id") && get("usergamestatuses", lng(o, "_status_id")) != null) {
            d.add("user_game_status", render("usergamestatuses", get("usergamestatuses", lng(o, "_status_id")), r, depth + 1));
        }
        d.entrySet().removeIf(e -> e.getKey().startsWith("_"));
        return d;
    }

    private List<JsonObject> comments(String kind, long id) {
        return table("comments").values().stream().filter(c -> str(c, "_parent").equals(kind + "/" + id))
                .sorted(Comparator.comparingLong((JsonObject c) -> lng(c, "id")).reversed()).collect(Collectors.toList());
    }

    private String listKey(String kind) {
        JsonElement key = listKeys.get(kind);
        return key == null ? kind : key.isJsonNull() ? null : key.getAsString();
    }

    // ------------------------------------------------------------------ rights

    long user(Req r) {
        if (r.me == 0 || get("users", r.me) == null) {
            throw fail(400, "invalid_auth", "You need to be logged in.");
        }
        return r.me;
    }

    private void self(Req r, long id) {
        if (user(r) != id) {
            throw new Fail(403, detail("You do not have permission to perform this action."));
        }
    }

    private boolean isStaff(long uid) {
        JsonObject u = get("users", uid);
        return u != null && u.has("_features") && u.getAsJsonArray("_features").size() > 0;
    }

    private void staff(Req r) {
        if (!isStaff(user(r))) {
            throw new Fail(403, detail("You do not have permission to perform this action."));
        }
    }

    /** Writes to an item need its author, or staff. */
    private void owned(Req r, JsonObject o) {
        long uid = user(r);
        boolean mine = o.has("user_id") ? lng(o, "user_id") == uid : lng(o, "id") == uid && o.has("email");
        if (!mine && !isStaff(uid)) {
            throw new Fail(403, detail("You do not have permission to perform this action."));
        }
    }

    // ------------------------------------------------------------------ helpers

    static Fail fail(int code, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new Fail(code, o);
    }

    static Fail invalid(String field, String message) {
        JsonObject o = new JsonObject();
        JsonObject errors = new JsonObject();
        errors.add(field, arr(new JsonPrimitive(message)));
        o.addProperty("error", "invalid_request");
        o.add("error_description", errors);
        return new Fail(400, o);
    }

    static Fail notFound() {
        return new Fail(404, detail("Not found."));
    }

    static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }

    static Res ok(JsonElement body) {
        return new Res(200, body);
    }

    static Res gone() {
        return new Res(204, null);
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static JsonArray arrayOf(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean isNum(String s) {
        return s.matches("\\d+");
    }

    static boolean isNumber(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    static Set<String> csv(String s) {
        Set<String> out = new java.util.LinkedHashSet<>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    private String name(long uid) {
        JsonObject u = get("users", uid);
        return u == null ? "Someone" : str(u, "name");
    }

    static String now() {
        return FMT.format(Instant.now());
    }

    /** Seed strings "@now", "@now-2d", "@now+90m" become UTC times; "@year", "@year-1" the year. */
    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(resolve(entry.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolve(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.matches("@now([+-]\\d+[dhm])?")) {
                ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
                if (s.length() > 4) {
                    long n = Long.parseLong(s.substring(4, s.length() - 1));
                    char unit = s.charAt(s.length() - 1);
                    t = unit == 'd' ? t.plusDays(n) : unit == 'h' ? t.plusHours(n) : t.plusMinutes(n);
                }
                return new JsonPrimitive(FMT.format(t));
            }
            if (s.matches("@year([+-]\\d+)?")) {
                return new JsonPrimitive(ZonedDateTime.now(ZoneOffset.UTC).getYear() + (s.length() > 5 ? Integer.parseInt(s.substring(5)) : 0));
            }
        }
        return e;
    }
}
