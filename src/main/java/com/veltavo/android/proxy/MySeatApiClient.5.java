package com.veltavo.android.proxy;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.DefaultFulfillment;
import com.veltavo.android.model.DefaultFulfillmentParser;
import com.veltavo.android.model.Exhibitor;
import com.veltavo.android.model.ExhibitorParser;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.GalleryMediaParser;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.GameParser;
import com.veltavo.android.model.LiveStream;
import com.veltavo.android.model.LiveStreamParser;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Score;
import com.veltavo.android.model.ScoreParser;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.ShopCollectionParser;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserParser;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {

    /**
     * Base for every endpoint except login, which posts to API_HOST + "/token/", and
     * subscribeStream, which uses its own full URL.
     */
    final static String API_HOST = "https://api.stadiumapp.example";
    /**
     * Ends in a slash, so callers append path segments with no leading slash; sendPushCampaign
     * adds one anyway, giving "v1//pushnotifications/".
     */
    final static String API_URI = API_HOST + "/api/v1/";

    final static String TAG;

    // Client ID & Secret for API V1
    static String clientId;
    static String clientSecret;

    /**
     * Set only by a successful login, after the token, user id and auth mode are stored.
     */
    private User currentUser;

    Context context;

    /* User Authentication Mode
     *
     * nobody = No one is logged in; only ClientId and Client Secret required
     * regular = Authenticated as our User
     */

    /**
     * Authentication mode, one of "nobody" or "regular".
     */
    private String authMode = "nobody";

    /**
     * Stays 0 until login copies the parsed user's id here; refreshFeatures receives this value.
     */
    private long userId = 0L;

    /**
     * Oauth token for the app.
     */
    private String oauthToken = "";

    /**
     * Fetch the exhibitors for an event.
     *
     * @param eventId ID of event to be retrieved from.
     *
     * @return parsed List of Exhibitor objects.
     *
     * @throws MySeatApiException
     */
    public List<Exhibitor> getExhibitors(long eventId)
            throws MySeatApiException {
        // Credentials depend on authMode: in "nobody" mode the query carries client_id and
        // client_secret, otherwise it carries oauth_token. Both branches add device_id.
        StringBuilder url = new StringBuilder(API_URI);
        url.append("events/");
        url.append(eventId);
        url.append("/exhibitors/");
        try {
            if (authMode.equals("nobody")) {
                url.append("?client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            } else {
                url.append("?oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this wrapper exists only because URLEncoder.encode
            // declares the checked exception.
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();
        try {
            String response = request(new URL(url_), null,
                    200, "GET");
            JSONObject jso = new JSONObject(response);

            // getJSONArray throws JSONException if the key is missing, so a reply without
            // "exhibitors" fails as "Bad JSON" instead of returning an empty list.
            JSONArray exhibitors = jso.getJSONArray("exhibitors");
            List<Exhibitor> result = new ArrayList<Exhibitor>();
            for (int i = 0; i < exhibitors.length(); i++) {
                JSONObject exhibitor = exhibitors.getJSONObject(i);
                result.add(ExhibitorParser.Parser.parse(exhibitor));
            }

            return result;

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Requires a login, unlike getExhibitors, so the query always carries oauth_token and never
     * the client credentials.
     */
    public List<User> getUsers(long team_id, String user_type, boolean showPending) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder url = new StringBuilder(API_URI);

        url.append("users/");
        url.append(team_id);
        url.append("/");
        // user_type is placed in the path without encoding and is also used as the JSON key of the
        // reply array. A type of "friends" reads jso["friends"].
        url.append(user_type);
        url.append("/");

        try {
            url.append("?oauth_token=");
            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

            url.append("&device_id=");
            url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();
        try {
            String response = request(new URL(url_), null,
                    200, "GET");
            JSONObject jso = new JSONObject(response);

            // If the reply has no array under user_type, this throws and the call fails as "Bad
            // JSON".
            JSONArray users = jso.getJSONArray(user_type);
            List<User> result = new ArrayList<User>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                User newUser = UserParser.parse(user);
                // With showPending false, users whose relationship is "pending_friend" or
                // "pending_friend_sent" are dropped. getRelationship must not return null here, or
                // equals throws a NullPointerException.
                if(showPending
                        || (!newUser.getRelationship().equals("pending_friend") && !newUser.getRelationship().equals("pending_friend_sent"))) {
                    result.add(newUser);
                }
            }

            return result;

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Sends oauth_token without ensureLoggedIn. Before login the token is "", so the server
     * receives an empty token. No device_id is added.
     */
    public LiveStream updateLiveStream(long id, List<Pair<String,String>> params) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("livestreams/");
        url.append(id);

        try {
            url.append("?oauth_token=");
            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        try {
            // The PUT body is built from params. The whole reply object is parsed as a single
            // LiveStream.
            String response = request(new URL(url_), params,
                    200, "PUT");
            JSONObject jso = new JSONObject(response);
            return LiveStreamParser.Parser.parse(jso);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    public void flagComment(Comment comment, String message, long event_id) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("comments/");
        url.append(comment.getId());
        // The path ends in "/flag/?", so the first credential key is appended with no leading '?'
        // or '&'.
        url.append("/flag/?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));
            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        List<Pair<String, String>> params = new ArrayList<>();
        // An empty or null message is left out entirely rather than sent blank.
        if(message != null && !(message.equals(""))) {
            params.add(new Pair<>("message", message));
        }
        // The event id is sent under the key "team_id"; the server field name differs from the
        // parameter name.
        params.add(new Pair<>("team_id", String.valueOf(event_id)));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            // Success means status 201. The reply body is ignored.
            request(new URL(url_), params, 201, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public void deletePromotion(long promotionId) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder url = new StringBuilder(API_URI);

        try {
            // Only here the id and the "?oauth_token=" separator are appended in one string.
            url.append("promotions/" + promotionId + "?oauth_token=");
            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

            url.append("&device_id=");
            url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        try {
            // A delete expects 204 No Content, so the reply body is not read.
            request(new URL(url_), null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<DefaultFulfillment> getFulfillments(long eventId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI)
                .append("promotions/fulfillments/");

        try {
            url.append("?oauth_token=");
            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

            url.append("&device_id=");
            url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }
        // team_id is appended after the try block, so it always follows device_id. It needs no
        // encoding because eventId is a long.
        url.append("&team_id=")
                .append(eventId);

        List<DefaultFulfillment> results = new ArrayList<DefaultFulfillment>();

        try {
            String response = request(new URL(url.toString()), null,
                    200, "GET");

            // Only this method checks for a null reply. It returns null in that case, so callers
            // must tell null apart from an empty list.
            if (response != null) {
                JSONObject jsonRoot = new JSONObject(response);
                JSONArray fulfillments = jsonRoot.getJSONArray("fulfillments");
                for (int i = 0; i < fulfillments.length(); i ++) {
                    JSONObject fulfillment = fulfillments.getJSONObject(i);
                    results.add(DefaultFulfillmentParser.Parser.parse(fulfillment));
                }

                return results;
            } else {
                return null;
            }

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }

    public Score getScore(Game game) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("games/");
        url.append(game.getId());
        // The trailing '?' means the credential keys below start without a separator.
        url.append("/scores/?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();
        try {
            String response = request(new URL(url_), null, 200, "GET");
            JSONObject score = new JSONObject(response);
            return ScoreParser.parse(score);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e );
        }
    }

    /**
     * The trigger id is sent as team_id. is_live is always 1; is_test_mode is 1 or 0 from
     * inTestMode.
     */
    public List<LiveStream> getLiveStreams(long triggerId, boolean inTestMode) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("livestreams/");

        try {
            url.append("?oauth_token=");
            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

            url.append("&team_id=");
            url.append(triggerId);
            // Numeric and literal values are appended without URLEncoder because they hold no
            // reserved characters.
            url.append("&is_live=1");
            url.append("&is_test_mode=");
            url.append(inTestMode ? "1" : "0");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        try {
            String response = request(new URL(url_), null, 200, "GET");
            JSONObject jso = new JSONObject(response);

            JSONArray liveStreams = jso.getJSONArray("livestreams");
            List<LiveStream> result = new ArrayList<LiveStream>();
            for (int i = 0; i < liveStreams.length(); i++) {
                JSONObject liveStream = liveStreams.getJSONObject(i);
                result.add(LiveStreamParser.Parser.parse(liveStream));
            }

            return result;

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    public void flagMemory(Memory memory, String message, long eventId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("memories/");
        url.append(memory.getId());
        url.append("/flag/?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));
            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        List<Pair<String, String>> params = new ArrayList<>();
        if(message != null && !(message.equals(""))) {
            // The flag text is sent as "comment" here, but flagComment sends it as "message".
            params.add(new Pair<>("comment", message));
        }
        params.add(new Pair<>("team_id", String.valueOf(eventId)));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            request(new URL(url_), params, 201, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }


    public void removePromotionAddon(long promoId, long pictureId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI)
                .append("promotions/")
                .append(promoId)
                .append("/addons/")
                .append(pictureId);

        try {
            url.append("?oauth_token=");

            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

            url.append("&device_id=");
            url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        try {
            request(new URL(url.toString()), null,
                    204, "DELETE");

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }


    public List<GalleryMedia> getGallery(long eventId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("teams/");
        url.append(eventId);
        // The path segment is "teams/" although the argument is named eventId.
        url.append("/gallery/?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        try {
            String response = request(new URL(url_), null,
                    200, "GET");
            JSONObject responseObj = new JSONObject(response);

            List<GalleryMedia> result = new ArrayList<>();
            JSONArray jsonArray = responseObj.getJSONArray("gallery");
            for (int i = 0; i < jsonArray.length(); i ++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(GalleryMediaParser.parse(json));
            }

            return result;

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public ShopCollection getShopCollection(long dropId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("shop/collections/");
        url.append(dropId);
        // Unlike the list endpoint, the collection id is in the path with no trailing slash before
        // '?'.
        url.append("?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();
        try {
            String response = request(new URL(url_), null, 200, "GET");
            JSONObject json = new JSONObject(response);

            return ShopCollectionParser.parse(json);

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public JSONObject subscribeStream(String streamId, String teamId) throws MySeatApiException {
        // Goes to a separate host. streamId and teamId are concatenated unencoded, and no
        // credentials or device_id are attached.
        String url = "https://streammanager.stadiumapp.example/streammanager/api/4.0/event/" + streamId
                + "/" + teamId + "?action=subscribe";

        try {
            String response = request(new URL(url), null, 200, "GET");
            // The raw JSON object goes back to the caller unparsed.
            return new JSONObject(response);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    public void requestPasswordReset(String email) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI)
                .append("users/passwordreset/?");

        // Always uses client credentials whatever the authMode, since a password reset happens
        // without a session.
        try {
            url.append("client_id=")
                    .append(URLEncoder.encode(clientId, "UTF-8"))
                    .append("&client_secret=")
                    .append(URLEncoder.encode(clientSecret, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        // The raw Pair constructor makes these unchecked additions to the typed list.
        params.add(new Pair("email", email));
        params.add(new Pair("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            request(new URL(url.toString()), params,
                    201, "POST");

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }

    public void deletePromotionPicture(long promoId, long pictureId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI)
                .append("promotions/")
                .append(promoId)
                .append("/pictures/")
                .append(pictureId);

        try {
            url.append("?oauth_token=");

            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

            url.append("&device_id=");
            url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        try {
            request(new URL(url.toString()), null,
                    204, "DELETE");

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }

    public Game getGame(long gameId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        url.append("games/");
        url.append(gameId);
        url.append("?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            String response = request(new URL(url.toString()), null, 200, "GET");
            return GameParser.parse(new JSONObject(response));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }

    public List<ShopCollection> getShopCollections(long eventId) throws MySeatApiException {
        StringBuilder url = new StringBuilder(API_URI);
        // The credentials come first after '?'. team_id and published=1 are appended after them,
        // so only published collections of the team are asked for.
        url.append("shop/collections/?");

        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=");
                url.append(URLEncoder.encode(clientId, "UTF-8"));
                url.append("&client_secret=");
                url.append(URLEncoder.encode(clientSecret, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            } else {
                url.append("oauth_token=");
                url.append(URLEncoder.encode(oauthToken, "UTF-8"));

                url.append("&device_id=");
                url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        url.append("&team_id=");
        url.append(eventId);
        url.append("&published=1");
        String url_ = url.toString();

        try {

            String response = request(new URL(url_), null,
                    200, "GET");
            JSONObject responseObj = new JSONObject(response);

            // The reply array key is "collections", not "shop_collections".
            JSONArray shopCollections = responseObj.getJSONArray("collections");

            List<ShopCollection> result = new ArrayList<>();

            for (int i = 0; i < shopCollections.length(); i ++) {
                JSONObject shopCollectionJson = shopCollections.getJSONObject(i);
                result.add(ShopCollectionParser.parse(shopCollectionJson));
            }

            return result;

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Log in with a username and password.
     *
     * @param email Email address
     * @param password Password
     * @return User Object
     * @throws MySeatApiException
     */
    public User login(String email, String password) throws MySeatApiException {
        // Password grant: the client credentials and user credentials go in the POST body, not the
        // query string.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("grant_type", "password"));
        params.add(new Pair<String, String>("client_id", clientId));
        params.add(new Pair<String, String>("client_secret", clientSecret));
        params.add(new Pair<String, String>("username", email));
        params.add(new Pair<String, String>("password", password));

        params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        String url = API_HOST + "/token/";
        try {
            String response = request(new URL(url), params,
                    200, "POST");
            JSONObject jso = new JSONObject(response);
            // The token is stored before the user is parsed. If parsing "user" then fails,
            // oauthToken has already changed while authMode stays unchanged.
            oauthToken = jso.getString("access_token");
            User user = UserParser.parse(jso.getJSONObject("user"));

            userId = user.getId();
            // From here on, every method that branches on authMode sends oauth_token instead of
            // the client credentials.
            authMode = "regular";
            Log.v(TAG, "Logged in as: " + user.getName() + "; id: " + userId);
            // The session is saved before currentUser is assigned and before the membership and
            // feature refreshes.
            saveSession();

            this.currentUser = user;
            // These run within login; an exception from them propagates, even though the token and
            // session are already saved.
            fetchMembershipStatus(true);
            refreshFeatures(userId);

            return user;
        } catch (JSONException e) {
            // Any JSON problem, including a missing access_token or user, is reported as a server
            // error with status 200. The cause is not attached.
            throw new MySeatApiException(200, "Server Error (JSONException)");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public void sendPushCampaign(Long id, boolean allOfLocation, String userIds) throws MySeatApiException {
        // Fails before any URL is built if there is no session.
        ensureLoggedIn();
        StringBuilder url = new StringBuilder(API_URI)
                .append("/pushnotifications/")
                .append(id)
                .append("/pushcampaigns/");

        try {
            url.append("?oauth_token=");

            url.append(URLEncoder.encode(oauthToken, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url_ = url.toString();

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // An empty override_audience is sent when allOfLocation is false, rather than the key
        // being omitted.
        params.add(new Pair<String, String>("override_audience", allOfLocation ? "users" : ""));
        // userIds is passed through as given; null is not filtered out here.
        params.add(new Pair<String, String>("users", userIds));

        try {
            request(new URL(url_), params, 201, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }
}
