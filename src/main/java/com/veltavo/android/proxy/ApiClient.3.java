package com.veltavo.android.proxy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PredictionPrize;
import com.veltavo.android.model.Prize;
import com.veltavo.android.model.Promo;
import com.veltavo.android.model.PromotionAddon;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.ShippingDetails;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserPrediction;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.ApiRequest;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.model.PredictionParser;
import com.veltavo.android.model.PredictionPrizeDecoder;
import com.veltavo.android.model.PrizeParser;
import com.veltavo.android.model.PromoDecoder;
import com.veltavo.android.model.MarketplaceItemParser;
import com.veltavo.android.model.EventDecoder;
import com.veltavo.android.model.PurchaseDecoder;
import com.veltavo.android.model.UserPredictionMapper;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.android.util.PrefsStore;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Client for the app's web API: Twitter sign-up and the HTTP calls that create, fetch,
 * update and delete purchases, predictions, events, promos, prizes, comments and other records.
 */
public class ApiClient {
    final static String TAG;

    public static String userAgent;
    static String clientId;
    static String clientSecret;

    /**
     * "nobody" marks the anonymous mode. While it holds, the fetch methods sign requests with
     * client_id and client_secret instead of oauth_token.
     */
    private String authMode = "nobody";

    /**
     * Zero means no user. isLoggedIn and loadCurrentUser both need a non-zero id as well as a mode
     * other than "nobody".
     */
    private long userId = 0;
    private String oauthToken = "";

    Context context;

    private User currentUser;

    /**
     * Registers a new account from a Twitter session. The work runs off the main thread, and the
     * outcome reaches the caller only through callbacks.
     */
    public void signUpWithTwitter(final TwitterSession session, final TwitterCallbacks callbacks, final String _username,
                                  final String email) {
        // Network calls cannot run on the main thread, so the whole sign-up runs in
        // doInBackground. The returned exception is never used to report failure; callbacks carry
        // the result.
        new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(Void... voids) {
                boolean used_twitter_username = false;

                String username;
                // A null or empty username is not an error here. It sets used_twitter_username, so
                // the name sent at 104 becomes the Twitter handle instead.
                if (_username == null || _username.equals("")) {
                    Log.e("Twitter Signup", "User has invalid name associated with account");
                    used_twitter_username = true;
                    username = null;
                } else {
                    username = _username;
                }

                long uid = session.getUserId();
                String twitter_handle = session.getUserName();
                // The token and its secret both come from the session's auth token and are sent to
                // the server, which must have both to act for the Twitter account.
                String token = ((TwitterAuthToken) session.getAuthToken()).token;
                String secret = ((TwitterAuthToken) session.getAuthToken()).secret;

                String url_string = "https://api.venueapp.example/api/v1/";

                String url;
                try {
                    // Sign-up happens before any oauth token exists, so this call always signs
                    // with the client credentials, whatever authMode is.
                    url = url_string + "users/" + "?client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                            "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return new MySeatApiException(e);
                }

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("grant_type", "twitter"));
                params.add(new Pair<>("name", used_twitter_username ? session.getUserName() : username));
                params.add(new Pair<>("email", email));
                params.add(new Pair<>("twitter_id", String.valueOf(uid)));
                params.add(new Pair<>("twitter_username", twitter_handle));
                params.add(new Pair<>("twitter_auth_token", token));
                params.add(new Pair<>("twitter_auth_token_secret", secret));
                // The device id goes with the account, so the server can tie the new user to this
                // install.
                params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));

                try {
                    URL url_object = new URL(url);
                    // The server must answer 201 Created. Analytics and the success callback below
                    // run only after this call returns normally.
                    ApiClient.this.request(url_object, params, HttpURLConnection.HTTP_CREATED, "POST");

                    Log.v(TAG, "Created new Twitter user: " + _username);

                    // Analytics identify the user before the Signup event is tracked, so the event
                    // is recorded against that user.
                    Analytics.AnalyticsTracker2 tracker = Analytics.tracker;
                    tracker.identifyUser();
                    tracker.logEvent("Signup");

                    // onSessionLoaded is posted to the main looper, so UI work in the callback
                    // runs on the main thread.
                    new Handler(context.getMainLooper()).post(() -> callbacks.onSessionLoaded(session));
                } catch (MySeatApiException | MalformedURLException exception) {
                    Log.e(TAG, "Failed to create with Twitter");

                    // onError is called directly on the worker thread, not posted like the success
                    // callback.
                    callbacks.onError(exception.getMessage());
                }

                // Always null, whether sign-up succeeded or failed.
                return null;
            }
        }.execute((Void[]) null);
    }

    /**
     * Returns the cached user or loads one. Any request failure is logged and turned into null, so
     * null means either logged out or failed.
     */
    public User getUserOrNull() {
        try {
            return loadCurrentUser(false);
        } catch (MySeatApiException e) {
            e.printStackTrace();
            return null;
        }
    }

    public PredictionPrize fetchPredictionPrize(long eventId, long prizeId) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";
        StringBuilder urlBuilder = new StringBuilder(url_string);
        urlBuilder.append("events/");
        urlBuilder.append(eventId);
        urlBuilder.append("/predictions/prizes/");
        urlBuilder.append(prizeId);
        // The URL ends in "?" here, so each auth branch starts its parameters with no leading "&".
        urlBuilder.append("?");

        try {
            // An anonymous session sends client_id and client_secret; a logged-in one sends
            // oauth_token. Both send device_id.
            if (authMode.equals("nobody")) {
                urlBuilder.append("client_id=");
                urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));
                urlBuilder.append("&client_secret=");
                urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("oauth_token=");
                urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(urlBuilder.toString());
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject root = new JSONObject(response);
            return PredictionPrizeDecoder.decode(root.getJSONObject("prediction_prize"));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Purchase createPurchase(Purchase purchase, ShopItem item, ShippingDetails shippingDetails, ApiRequest request,
                                   PromotionAddon addon) throws MySeatApiException {
        // Checked before the URL is built, because the purchase is posted with the user's oauth
        // token only.
        ensureLoggedIn();

        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            // Only oauth_token is in the query. All purchase fields travel in the POST body below.
            url = url_string + "purchases/" + "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("item_type", purchase.getItemType()));
        params.add(new Pair<>("item_id", String.valueOf(item.getId())));
        params.add(new Pair<>("order_id", request.getOrderId()));
        params.add(new Pair<>("merchant_ref_num", request.getMerchantRefNum()));
        params.add(new Pair<>("tax", String.valueOf(purchase.getTax())));
        params.add(new Pair<>("shipping_price", String.valueOf(purchase.getShippingPrice())));
        params.add(new Pair<>("item_price", String.valueOf(purchase.getItemPrice())));
        params.add(new Pair<>("total_price", String.valueOf(purchase.getTotalPrice())));
        // getFulfillment() must be non-null. Its id is the only fulfillment data sent.
        params.add(new Pair<>("item_fulfillment_id", String.valueOf(purchase.getFulfillment().getId())));
        params.add(new Pair<>("hosted_uri", request.getHostedUri()));
        params.add(new Pair<>("status_uri", request.getStatusUri()));
        // addon_id is left out entirely when there is no addon, rather than sent empty.
        if (addon != null) params.add(new Pair<>("addon_id", String.valueOf(addon.getId())));
        // Shipping fields are sent only for purchases with shipping details. Province and country
        // are sent as their short names.
        if (shippingDetails != null) {
            params.add(new Pair<>("shipping_name", shippingDetails.getFullName()));
            params.add(new Pair<>("shipping_company", shippingDetails.getCompany()));
            params.add(new Pair<>("shipping_street", shippingDetails.getStreet()));
            params.add(new Pair<>("shipping_street_extra", shippingDetails.getStreet2()));
            params.add(new Pair<>("shipping_city", shippingDetails.getCity()));
            params.add(new Pair<>("shipping_state", shippingDetails.getProvince().getShortName()));
            params.add(new Pair<>("shipping_country", shippingDetails.getCountry().getShortName()));
            params.add(new Pair<>("shipping_zip", shippingDetails.getPostalCode()));
            params.add(new Pair<>("shipping_phone", shippingDetails.getPhoneNumber()));
        }
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            URL url_object = new URL(url);
            // A new purchase must come back as 201. The whole response root is decoded as the
            // purchase.
            String response = request(url_object, params, HttpURLConnection.HTTP_CREATED, "POST");

            JSONObject root = new JSONObject(response);
            return PurchaseDecoder.decode(root);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public void deleteUser(User user) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            // The user id goes in the path and the current oauth token signs the call, so the
            // token must allow deleting that user.
            url = url_string + "users/" + user.getId() + "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(url);
            // A successful delete answers 204 No Content, so no body is parsed.
            request(url_object, null, HttpURLConnection.HTTP_NO_CONTENT, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns the cached user and goes to the server only when needed. When logged out it returns
     * currentUser as it stands, with no request.
     */
    public User loadCurrentUser(boolean forceRemote) throws MySeatApiException {
        // Logged in needs both a mode other than "nobody" and a positive id, unlike isLoggedIn,
        // which only needs a non-zero id.
        boolean logged_in = !authMode.equals("nobody") && userId > 0;

        // Loads remotely when logged in and either nothing is cached or forceRemote is set. A
        // failed load leaves the old cached user in place.
        if ((currentUser == null && logged_in) || (logged_in && forceRemote)) {
            try {
                currentUser = loadUser(userId);
            } catch (MySeatApiException exception) {
                // if a remote request was required and it failed, propagate the exception.
                throw exception;
            }
        }

        return currentUser;
    }

    /**
     * The userId argument is sent as team_id, and only published prizes are asked for.
     */
    public List<PredictionPrize> fetchPredictionPrizes(long eventId, long userId) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";
        StringBuilder urlBuilder = new StringBuilder(url_string);
        urlBuilder.append("events/");
        urlBuilder.append(eventId);
        urlBuilder.append("/predictions/prizes/");
        urlBuilder.append("?");

        try {
            if (authMode.equals("nobody")) {
                urlBuilder.append("client_id=");
                urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));
                urlBuilder.append("&client_secret=");
                urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("oauth_token=");
                urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // The query was already started by an auth branch, so these parameters begin with "&".
        urlBuilder.append("&team_id=").append(userId).append("&published=1");

        try {
            URL url_object = new URL(urlBuilder.toString());
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject root = new JSONObject(response);
            // The prizes keep the server's order. An empty array gives an empty list, not an
            // error.
            JSONArray array = root.getJSONArray("prediction_prizes");
            List<PredictionPrize> prizes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                PredictionPrize prize = PredictionPrizeDecoder.decode(object);

                prizes.add(prize);
            }

            return prizes;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Sends the chosen choice ids as one string in the server's expected form. Returns the updated
     * prediction with the user's prediction records.
     */
    public Pair<Prediction, List<UserPrediction>> submitPredictionChoices(String ids, long predictionId,
                                                                          long userId) throws MySeatApiException {
        ensureLoggedIn();

        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            url = url_string + "users/" + userId + "/predictions/" + predictionId + "/choices/" + "?oauth_token=" +
                    URLEncoder.encode(oauthToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        // ids is passed through as given; this method does not split or check it.
        params.add(new Pair<>("prediction_choice_ids", ids));

        try {
            URL url_object = new URL(url);
            String response = request(url_object, params, HttpURLConnection.HTTP_CREATED, "POST");

            JSONObject root = new JSONObject(response);
            Prediction prediction = PredictionParser.parse(root.getJSONObject("prediction"));

            // A missing "user_predictions" array raises JSONException, which is reported as "Bad
            // JSON" even when "prediction" parsed.
            JSONArray array = root.getJSONArray("user_predictions");
            List<UserPrediction> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                result.add(UserPredictionMapper.map(object));
            }

            return new Pair<>(prediction, result);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public void deleteCarouselItem(CarouselItem item) throws MySeatApiException {
        ensureLoggedIn();

        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            // The delete is signed with both the oauth token and the device id.
            url = url_string + "carouselitems/" + item.getId() + "?oauth_token=" + URLEncoder.encode(oauthToken,
                    "UTF-8") + "&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(url);
            request(url_object, null, HttpURLConnection.HTTP_NO_CONTENT, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns only the cache and never makes a request. It can be null before loadCurrentUser has
     * run.
     */
    public User getCurrentUser() {
        return currentUser;
    }

    public Prize fetchPrize(Long userId) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";
        StringBuilder urlBuilder = new StringBuilder(url_string);
        // This path has no trailing "?"; each auth branch adds "?" itself.
        urlBuilder.append("expos/prize");

        try {
            if (authMode.equals("nobody")) {
                urlBuilder.append("?client_id=");
                urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));
                urlBuilder.append("&client_secret=");
                urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("?oauth_token=");
                urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // Appended whether or not userId is null. A null Long is written as the text "null".
        urlBuilder.append("&team_id=").append(userId);

        try {
            URL url_object = new URL(urlBuilder.toString());
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject root = new JSONObject(response);
            return PrizeParser.PARSER.parse(root);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Uses the context argument, not the field, for the device id at 444.
     */
    public void recordVideoView(double watchedSeconds, double abandonedSeconds, boolean didFinishWatching, Video video,
                                Context context) throws MySeatApiException {
        String base_url = "https://api.venueapp.example/api/v1/";

        String url = base_url;
        try {
            // The path ends in "/views/", so the auth query starts right after it.
            url += "videos/" + video.getId() + "/views/";
            if (authMode.equals("nobody")) {
                url += "?client_id=" + URLEncoder.encode(clientId, "UTF-8");
                url += "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
            } else {
                url += "?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        // %.2f uses the default locale and rounds to two places. For example, 12.345 becomes
        // "12.35", or "12,35" in locales that use a decimal comma.
        params.add(new Pair<>("watched_seconds", String.format("%.2f", watchedSeconds)));
        params.add(new Pair<>("abandonment_seconds", String.format("%.2f", abandonedSeconds)));
        // The flag is sent as "1" or "0", not as true or false.
        params.add(new Pair<>("did_complete_view", didFinishWatching ? "1" : "0"));

        // An anonymous view is tied to the device through udid, because there is no user to tie it
        // to.
        if (!isLoggedIn()) {
            UUID device_id = PrefsStore.getDeviceId(context);
            params.add(new Pair<>("udid", device_id.toString()));
        }

        try {
            URL url_object = new URL(url);
            request(url_object, params, HttpURLConnection.HTTP_CREATED, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public void deleteComment(Comment comment) throws MySeatApiException {
        ensureLoggedIn();

        // The token is copied once, so the URL uses the value checked by ensureLoggedIn.
        String token = oauthToken;

        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            url = url_string + "comments/" + comment.getId() + "?oauth_token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(url);

            // Expects 204 No Content.
            String response = request(url_object, null, HttpURLConnection.HTTP_NO_CONTENT, "DELETE");
            // A null response is treated as the comment not existing.
            if (response == null) {
                throw new MySeatApiException("Comment does not exist!");
            }
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Fetches one promo. The response wraps it under the key "promo".
     */
    public Promo fetchPromo(long promotionId) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";
        StringBuilder urlBuilder = new StringBuilder(url_string);
        urlBuilder.append("promos/");
        urlBuilder.append(promotionId);
        urlBuilder.append("?");

        try {
            if (authMode.equals("nobody")) {
                urlBuilder.append("client_id=");
                urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));
                urlBuilder.append("&client_secret=");
                urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("oauth_token=");
                urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(urlBuilder.toString());
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject root = new JSONObject(response);
            return PromoDecoder.decode(root.getJSONObject("promo"));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Reads through getSession and getUserId, and needs both a mode other than "nobody" and a
     * non-zero id.
     */
    public boolean isLoggedIn() {
        return !getSession().equals("nobody") && getUserId() != 0;
    }

    public MarketplaceItem watchMarketplaceItem(MarketplaceItem item) throws MySeatApiException {
        ensureLoggedIn();

        String url_string = "https://api.venueapp.example/api/v1/";
        String url;
        try {
            // The device id goes in the POST body here, not in the query.
            url = url_string + "marketplaceitems/" + item.getId() + "/watchers/?oauth_token=" +
                    URLEncoder.encode(oauthToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            URL url_object = new URL(url);
            String response = request(url_object, params, HttpURLConnection.HTTP_CREATED, "POST");
            JSONObject root = new JSONObject(response);
            // The response root is parsed as the updated item, so the caller gets its new watch
            // state.
            return MarketplaceItemParser.parser.parse(root);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Event unfavoriteEvent(Event event) throws MySeatApiException {
        ensureLoggedIn();

        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            url = url_string + "events/" + event.getId() + "/favorites/?oauth_token=" +
                    URLEncoder.encode(oauthToken, "UTF-8") + "&device_id=" +
                    URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(url);
            // Unlike the other deletes, this one expects 200 with a body: the updated event.
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "DELETE");
            JSONObject root = new JSONObject(response);
            return EventDecoder.decode(root);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * The event is decoded from the response root, not from a wrapping key.
     */
    public Event fetchEvent(long id) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";
        StringBuilder urlBuilder = new StringBuilder(url_string);
        urlBuilder.append("events/");
        urlBuilder.append(id);
        urlBuilder.append("?");

        try {
            if (authMode.equals("nobody")) {
                urlBuilder.append("client_id=");
                urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));
                urlBuilder.append("&client_secret=");
                urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("oauth_token=");
                urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(urlBuilder.toString());
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject root = new JSONObject(response);
            Event event = EventDecoder.decode(root);
            return event;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Pair<Event, Boolean> fetchPromotionEvent(long promotionId) throws MySeatApiException {
        String url_string = "https://api.venueapp.example/api/v1/";

        String url;
        try {
            // Always signs with oauth_token, even when authMode is "nobody".
            url = url_string + "promotions/" + promotionId + "/targeting/?oauth_token=" +
                    URLEncoder.encode(oauthToken, "UTF-8") + "&device_id=" +
                    URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url_object = new URL(url);
            String response = request(url_object, null, HttpURLConnection.HTTP_OK, "GET");
            JSONObject root = new JSONObject(response);
            // Only the first targeting entry is used. An empty array raises JSONException and is
            // reported as "Bad JSON".
            JSONObject targe = (JSONObject) root.getJSONArray("targeting").get(0);
            Event event = EventDecoder.decode(targe.getJSONObject("event"));
            // is_live must be present in the entry. If it is missing, the call fails as "Bad JSON"
            // instead of defaulting to false.
            boolean is_live = targe.getBoolean("is_live");
            return new Pair<>(event, is_live);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }
}
