package com.veltavo.android.proxy;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.GameDayEvents;
import com.veltavo.android.model.GameEvent;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.News;
import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.User;
import com.veltavo.android.model.ScoringPlayParser;
import com.veltavo.android.model.SponsoredPostParser;
import com.veltavo.android.model.GameDayEventsParser;
import com.veltavo.android.model.GameEventParser;
import com.veltavo.android.model.PlayerStats;
import com.veltavo.android.model.PlayerStatsParser;
import com.veltavo.android.model.MarketplaceItemParser;
import com.veltavo.android.model.NewsParser;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.twitter.sdk.android.core.q;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {
    private static final String API_PATH = "/api/v1/";
    private static final String API_HOST = "api.venue-app.example";

    private static final String EVENTS_DOMAIN = "events";
    private static final String USERS_DOMAIN = "users";
    private static final String GAMES_DOMAIN = "games";
    private static final String NEWS_DOMAIN = "news";
    private static final String PUSH_DOMAIN = "pushnotifications";
    private static final String TEAMS_DOMAIN = "teams";
    private static final String SCORING_DOMAIN = "scoring";
    private static final String ROSTERS_DOMAIN = "rosters";
    private static final String NOTIFICATION_DOMAIN = "notifications";
    private static final String NOTIFICATION_SETTINGS_DOMAIN = "settings";
    private static final String MARKETPLACEITEMS_DOMAIN = "marketplaceitems";
    private static final String WATCHERS_DOMAIN = "watchers";
    private static final String SPONSORED_POSTS_DOMAIN = "sponsoredposts";
    private static final String MUSIC_DOMAIN = "music";
    private static final String SPOTIFY_SERVICE = "spotify";
    private static final String TOKEN_DOMAIN = "token";
    private static final String REFRESH_DOMAIN = "refresh";
    private static final String PROMOTIONS_DOMAIN = "promotions";
    private static final String TARGETING_DOMAIN = "targeting";

    static final String TAG;
    static String clientId;
    static String clientSecret;
    private User currentUser;
    Context context;
    private String authMode = "nobody";
    private long userId = 0L;
    private String oauthToken = "";
    private List<String> categories;

    /**
     * Needs a signed-in user. Success is exactly HTTP 204, and any other status is treated as a
     * failure by request().
     */
    public void deletePushNotification(long notificationId) throws MySeatApiException {
        ensureLoggedIn();

        String apiString = "https://" + API_HOST + API_PATH + PUSH_DOMAIN + "/" + notificationId
                + "?oauth_token=";
        try {
            // UTF-8 is always supported on the platform, so this catch is not reached in practice.
            // It only exists to satisfy the checked exception.
            apiString += URLEncoder.encode(oauthToken, "UTF-8");
            apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            // Server will return 204 no content on success
            request(apiUrl, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Lists the team's game-day events, narrowed to one game when game is not null. Returns null
     * when request yields no reply, and an empty list when the "game_events" array is empty.
     */
    public List<GameDayEvents> getTeamEvents(long teamId, Game game) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + TEAMS_DOMAIN + "/" + teamId + "/"
                + EVENTS_DOMAIN + "/";
        try {
            // Anonymous sessions ("nobody") authenticate with the app's client id and secret, and
            // signed-in ones with the OAuth token. Both branches open the query with "?", so every
            // later parameter must start with "&".
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }
        // This is appended after the auth block because that block already opened the query string
        // with "?".
        if (game != null) {
            apiString += "&game_id=" + game.getId();
        }

        List<GameDayEvents> gamedayEventList = new ArrayList<GameDayEvents>();
        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            // A null reply is passed on as null rather than an empty list, so callers can tell "no
            // answer" apart from "no events".
            if (reply == null)
                return null;

            JSONObject replyJSON = new JSONObject(reply);
            JSONArray eventArray = replyJSON.getJSONArray("game_events");
            for (int i = 0; i < eventArray.length(); i++) {
                JSONObject event = eventArray.getJSONObject(i);
                GameDayEvents newEvent = GameDayEventsParser.parseGameDayEvents(event);
                gamedayEventList.add(newEvent);
            }

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return gamedayEventList;
    }

    /**
     * Returns null if the reply is not valid JSON. The JSONException is only printed and never
     * rethrown, so callers must check for null.
     */
    public News getNews(long newsId) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + NEWS_DOMAIN;
        apiString += "/" + newsId;

        try {
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        News n = null;
        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            JSONObject obj = new JSONObject(reply);
            n = NewsParser.parseNews(obj);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return n;
    }


    /**
     * The order matters. Credentials are cleared before saveSession() so that the persisted
     * session is anonymous. Membership status and notification settings are then refetched and
     * synced under the "nobody" identity.
     */
    public void logout() {
        Log.v(TAG, "Logged out.");
        if (GameConfig.isAnalyticsEnabled(context)) {
            FacebookShareHelper.logoutFacebook();
        }
        q.j().k().a();

        // This puts every later request back onto the client id and secret branch.
        authMode = "nobody";
        userId = 0;
        oauthToken = "";

        currentUser = null;
        categories = null;
        // The session has to be saved after the fields above are reset, or the old token would be
        // written back to storage.
        saveSession();

        fetchMembershipStatus(true);

        NotificationHelper.syncNotificationSettings(context);

        PrefsStore.clearFavorites(context);

        // The logout event is tracked and flushed before flushAnalytics(), so it is still sent
        // and not discarded with the tracker's state.
        Analytics.AnalyticsTracker2 tracker = Analytics.tracker;
        tracker.logEvent("Did Logout");
        tracker.flushMixpanel();
        tracker.flushAnalytics();
    }

    /**
     * The userId parameter shadows the field, so the path uses the caller's id and not the
     * session's. This endpoint names the device "udid" in the query, where others use "device_id".
     */
    public NotificationSettings updateUserNotificationSettings(long userId,
                                                               long teamId,
                                                               Map<String, Integer> notificationStates) throws MySeatApiException {
        // This call throws unless a user is signed in, because the query needs oauthToken.
        ensureLoggedIn();
        String apiString = "https://" + API_HOST + API_PATH + USERS_DOMAIN + "/" + userId + "/"
                + NOTIFICATION_DOMAIN + "/" + NOTIFICATION_SETTINGS_DOMAIN + "/";
        try {
            apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8") + "&udid="
                    + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
        requestParams.add(new Pair<String, String>("team_id", String.valueOf(teamId)));

        return updateNotificationSettings(apiString, requestParams, notificationStates);
    }

    /**
     * Same contract as deletePushNotification: it needs a signed-in user and expects 204.
     */
    public void deleteSponsoredPost(long postId) throws MySeatApiException {
        ensureLoggedIn();

        String apiString = "https://" + API_HOST + API_PATH + SPONSORED_POSTS_DOMAIN + "/" + postId
                + "?oauth_token=";
        try {
            apiString += URLEncoder.encode(oauthToken, "UTF-8");
            apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            // Server will return 204 no content on success
            request(apiUrl, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Fetches the child "events" list of one event. Any JSON error is rethrown as
     * MySeatApiException.
     */
    public List<GameEvent> getEventList(long eventId) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + EVENTS_DOMAIN + "/" + eventId
                + "/events";
        try {
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            JSONObject replyJSON = new JSONObject(reply);
            JSONArray gameEvents = replyJSON.getJSONArray("events");
            List<GameEvent> newList = new ArrayList<GameEvent>();
            for (int i = 0; i < gameEvents.length(); i++) {
                GameEvent gEvent = GameEventParser.parseGameEvent(gameEvents.getJSONObject(i));
                newList.add(gEvent);
            }
            return newList;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Returns null when the reply is not valid JSON, since the JSONException is only printed.
     */
    public SponsoredPost getSponsoredPost(long postId, boolean includeComments) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + SPONSORED_POSTS_DOMAIN;
        apiString += "/" + postId;

        try {
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        // Comments are requested only on demand, capped at 25. The "&" relies on the auth block
        // having already added "?".
        if (includeComments)
            apiString += "&num_comments=25";

        SponsoredPost p = null;
        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            JSONObject obj = new JSONObject(reply);
            p = SponsoredPostParser.parseSponsoredPost(obj);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return p;
    }

    public int getNotificationCount(long userId, Long max_id) throws MySeatApiException {
        return fetchNotificationCount(userId, null, max_id);
    }

    /**
     * Anonymous variant that always uses user id 0 in the path together with client credentials.
     * The device is identified in the body by udid (the device token) and device_id, and never by
     * an OAuth token.
     */
    public NotificationSettings updateTeamNotificationSettings(UUID deviceToken, long teamId,
                                                               Map<String, Integer> notificationStates) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + USERS_DOMAIN + "/0/"
                + NOTIFICATION_DOMAIN + "/" + NOTIFICATION_SETTINGS_DOMAIN + "/";
        try {
            apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                    + URLEncoder.encode(clientSecret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
        requestParams.add(new Pair<String, String>("team_id", String.valueOf(teamId)));
        requestParams.add(new Pair<String, String>("udid", deviceToken.toString()));
        requestParams.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        return updateNotificationSettings(apiString, requestParams, notificationStates);
    }

    /**
     * Needs a signed-in user. currentUser supplies the watcher id in the path, so it must be
     * non-null here. Returns the item as the server sends it back after the watcher is removed.
     */
    public MarketplaceItem removeWatcher(MarketplaceItem item) throws MySeatApiException {
        ensureLoggedIn();

        String apiString = "https://" + API_HOST + API_PATH + MARKETPLACEITEMS_DOMAIN + "/"
                + item.getId() + "/" + WATCHERS_DOMAIN + "/" + currentUser.getId() + "?oauth_token=";
        try {
            apiString += URLEncoder.encode(oauthToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            // This DELETE expects 200 with a body, unlike the 204 no-content deletes elsewhere,
            // because the updated item is parsed from the reply.
            String reply = request(apiUrl, null, 200, "DELETE");
            JSONObject data = new JSONObject(reply);
            return MarketplaceItemParser.parser.parse(data);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Same shape as getTeamEvents, but keyed by game, and it reads the "events" array. Returns
     * null on a null reply.
     */
    public List<GameEvent> getGameEvents(Game game) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + GAMES_DOMAIN + "/" + game.getId() + "/"
                + EVENTS_DOMAIN + "/";
        try {
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        List<GameEvent> gameEventList = new ArrayList<GameEvent>();
        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            if (reply == null)
                return null;

            JSONObject replyJSON = new JSONObject(reply);
            JSONArray eventArray = replyJSON.getJSONArray("events");
            for (int i = 0; i < eventArray.length(); i++) {
                JSONObject event = eventArray.getJSONObject(i);
                GameEvent newEvent = GameEventParser.parseGameEvent(event);
                gameEventList.add(newEvent);
            }

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return gameEventList;
    }

    // get up to 200 posts
    public List<SponsoredPost> getSponsoredPosts(long teamId) throws MySeatApiException {
        return getSponsoredPosts(teamId, 200);
    }

    public int getNotificationCountSince(long userId, Long notificationId) throws MySeatApiException {
        return fetchNotificationCount(userId, notificationId, null);
    }

    /**
     * Always sends oauthToken and does not call ensureLoggedIn(). After logout that token is the
     * empty string. The JSON body always sets is_all_seatings to true, and only event_id and
     * is_live vary.
     */
    public void updatePromotionTargeting(long promoId, long eventId, boolean isLive) throws MySeatApiException {
        String url = "https://" + API_HOST + API_PATH + PROMOTIONS_DOMAIN + "/" + promoId
                + '/' + TARGETING_DOMAIN +"/?oauth_token=";

        try {
            url += URLEncoder.encode(oauthToken, "UTF-8");
            url += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // Build request parameters
        JSONObject requestParams = null;
        URL apiUrl;
        try {
            requestParams = new JSONObject();
            requestParams.put("event_id", eventId);
            requestParams.put("is_all_seatings", true);
            requestParams.put("is_live", isLive);
            apiUrl = new URL(url);
            sendJsonRequest(apiUrl, requestParams);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * If the JSON is malformed, this returns the players parsed before the error, which can be an
     * empty list, and does not throw.
     */
    public List<PlayerStats> getRoster(Game g) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + GAMES_DOMAIN + "/" + g.getId() + "/"
                + ROSTERS_DOMAIN + "/";
        try {
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<PlayerStats> playerList = new ArrayList<PlayerStats>();
        try {
            URL apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            JSONObject replyJSON = new JSONObject(reply);
            JSONArray rosterArray = replyJSON.getJSONArray("roster");
            for (int i = 0; i < rosterArray.length(); i++) {
                JSONObject player = rosterArray.getJSONObject(i);
                PlayerStats newPlayer = PlayerStatsParser.parse(player);
                playerList.add(newPlayer);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return playerList;
    }

    /**
     * team_id and limit open the query with "?", so the auth parameters here start with "&",
     * unlike the other GET builders. For example, team 7 with limit 200 gives
     * "...sponsoredposts/?team_id=7&limit=200&oauth_token=...".
     */
    public List<SponsoredPost> getSponsoredPosts(long teamId, long limit) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + SPONSORED_POSTS_DOMAIN
                + "/?team_id=" + teamId + "&limit=" + limit;
        try {
            if (authMode.equals("nobody")) {
                apiString += "&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "&oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<SponsoredPost> postList = new ArrayList<SponsoredPost>();
        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            JSONObject replyJSON = new JSONObject(reply);
            JSONArray postArray = replyJSON.getJSONArray("sponsored_posts");
            for (int i = 0; i < postArray.length(); i++) {
                JSONObject post = postArray.getJSONObject(i);
                SponsoredPost newPost = SponsoredPostParser.parseSponsoredPost(post);
                postList.add(newPost);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return postList;
    }

    /**
     * Issues a PUT with read=1 and returns the server's "num_notifications". When notificationId
     * is given it is added to the path, as in ".../notifications/42". maxId, when given, travels
     * as the max_id parameter. Needs a signed-in user.
     */
    public int fetchNotificationCount(long userId, Long notificationId, Long maxId) throws MySeatApiException {
        ensureLoggedIn();

        String apiString = "https://" + API_HOST + API_PATH + USERS_DOMAIN
                + "/" + userId + "/" + NOTIFICATION_DOMAIN + "/";
        if (notificationId != null) {
            apiString += notificationId;
        }
        try {
            apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> args = new ArrayList<Pair<String, String>>();
        // read=1 is always sent, so this call reports counts and also carries the read flag to the
        // server.
        args.add(new Pair<String, String>("read", "1"));

        if (maxId != null) {
            args.add(new Pair<String, String>("max_id", String.valueOf(maxId)));
        }

        args.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        URL apiUrl;
        try {
            apiUrl = new URL(apiString);
            String reply = request(apiUrl, args, 200, "PUT");
            JSONObject replyJSON = new JSONObject(reply);
            int notifyCount = replyJSON.getInt("num_notifications");
            return notifyCount;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Exchanges a music-service refresh token for a new access token through this API. It uses
     * sendHttpRequest rather than request. Any NullPointerException raised while building the URL
     * or the parameters, such as a null clientId in anonymous mode, is turned into
     * MySeatApiException.
     */
    public String refreshSpotifyToken(String refreshToken) throws MySeatApiException {
        try {
            String apiString = "https://" + API_HOST + API_PATH + MUSIC_DOMAIN + "/" + SPOTIFY_SERVICE
                    + "/" + TOKEN_DOMAIN + "/" + REFRESH_DOMAIN + "/";
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }

            List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
            requestParams.add(new Pair<String, String>("refresh_token", refreshToken));

            URL apiUrl = new URL(apiString);
            String jsonString = sendHttpRequest(apiUrl, requestParams, 200, "POST");
            JSONObject returnParams = new JSONObject(jsonString);
            // getString throws JSONException, and so MySeatApiException, when "access_token" is
            // missing. It never returns null for that case.
            return returnParams.getString("access_token");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        } catch (NullPointerException e) {
            throw new MySeatApiException("Invalid URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * If the JSON is malformed, this returns the plays parsed so far and does not throw.
     */
    public List<ScoringPlay> getScoringPlays(Game game) throws MySeatApiException {
        String apiString = "https://" + API_HOST + API_PATH + GAMES_DOMAIN + "/" + game.getId()
                + "/" + SCORING_DOMAIN + "/";
        try {
            if (authMode.equals("nobody")) {
                apiString += "?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
                        + URLEncoder.encode(clientSecret, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            } else {
                apiString += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
                apiString += "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString()
                        , "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<ScoringPlay> playList = new ArrayList<ScoringPlay>();
        try {
            URL apiUrl = new URL(apiString);
            String reply = request(apiUrl, null, 200, "GET");
            JSONObject replyJSON = new JSONObject(reply);
            JSONArray scoreArray = replyJSON.getJSONArray("scoring");
            for (int i = 0; i < scoreArray.length(); i++) {
                JSONObject scoringPlay = scoreArray.getJSONObject(i);
                ScoringPlay newPlay = ScoringPlayParser.parseScoringPlay(scoringPlay);
                playList.add(newPlay);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return playList;
    }
}
