package com.veltavo.android.proxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.AuctionParser;
import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.model.NotificationSettingsParser;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PromotionDecoder;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.StatusParser;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserParser;
import com.veltavo.android.model.Venue;
import com.veltavo.android.model.VenueParser;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Singleton client for the backend HTTP API.
public class ApiClient {
    private static ApiClient instance;

    static final String TAG = "o";

    static String clientId = "";
    static String clientSecret = "";
    public static String userAgent = "";
    public static String pendingName = "";
    public static String facebookTokenForBusiness = "";

    Context context;
    private String authMode = "nobody";
    private long userId = 0;
    private String oauthToken = "";
    private List<String> categories;
    private User currentUser;
    private AsyncTask pendingTask;

    /**
     * Restores the login mode, user id, token and favorites from preferences, so a new instance
     * starts in the state left by the last session. It defaults to "nobody", id 0 and an empty
     * token.
     */
    private ApiClient(Context context) {
        this.authMode = PrefsStore.getString(context, "logged_as", "nobody");
        this.userId = PrefsStore.getLong(context, "user_id", 0L);
        this.oauthToken = PrefsStore.getString(context, "oauth_token", "");
        this.categories = PrefsStore.getFavoriteIds(context);
    }

    /**
     * Fetches the recommended venues and the other venues.
     * @param queryString Extra query parameters appended to the request.
     * @param limit Number of results to return.
     * @return Pair of recommended venues and other venues (both may be empty).
     * @throws MySeatApiException
     */
    private Pair<List<Venue>, List<Venue>> loadVenues(String queryString, long limit)
            throws MySeatApiException {
        String encodedToken;
        // Runs before the URL is built, so a caller without a login fails here before any network
        // request is made.
        ensureLoggedIn();
        String urlString;
        try {
            encodedToken = URLEncoder.encode(oauthToken, "UTF-8");
            // The token and device id are URL-encoded, but queryString is appended exactly as
            // given; the caller must supply it already encoded and starting with '&'.
            urlString = "https://api.ticketing.example/api/v1/" + "venues/?oauth_token=" + encodedToken
                    + queryString + "&limit=" + limit
                    + "&device_id=" + URLEncoder.encode(
                    PrefsStore.getDeviceId(context).toString(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new MySeatApiException(uee);
        }

        try {
            URL url = new URL(urlString);

            String rawResponse = request(url, null, 200, "GET");
            JSONObject jsonResponse = new JSONObject(rawResponse);
            // Both "recommended" and "venues" must be present, since getJSONArray throws on a
            // missing key; an empty array gives an empty list.
            JSONArray ja = jsonResponse.getJSONArray("recommended");

            List<Venue> recommended = new ArrayList<Venue>();
            for (int i = 0; i < ja.length(); i++) {
                recommended.add(VenueParser.parse(ja.getJSONObject(i), true));
            }

            ja = jsonResponse.getJSONArray("venues");
            List<Venue> venues = new ArrayList<Venue>();
            for (int i = 0; i < ja.length(); i++) {
                venues.add(VenueParser.parse(ja.getJSONObject(i), false));
            }

            return new Pair<List<Venue>, List<Venue>>(recommended, venues);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    private void loginWithTwitter(final TwitterSession session, final TwitterCallbacks callback) {
        new TwitterAuthClient().requestEmail(session, new Callback<String>() {
            @Override
            public void success(final Result<String> result) {
                verifyTwitterCredentials(session, callback, result.data);
            }

            @Override
            public void failure(TwitterException e) {
                // Without the e-mail the rest of the account info can still be fetched.
                verifyTwitterCredentials(session, callback, null);
            }
        });
    }

    private String sendHttpRequest(URL url, List<Pair<String, String>> params, int expectedCode, String action)
            throws MySeatApiException {
        HttpURLConnection c = null;

        try {
            // Upper-casing with a fixed locale avoids locale-specific case rules, such as the
            // Turkish dotless i, changing the method name.
            String method = action.toUpperCase(Locale.CANADA);

            c = (HttpURLConnection) url.openConnection();

            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", getUserAgent());
            c.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            c.setConnectTimeout(30000);
            c.setReadTimeout(50000);

            // POST and other non-GET methods write the form body only when params is not null; a
            // GET never sends a body even if params are given.
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.setDoInput(true);
                if (params != null) {
                    OutputStream ostream = new BufferedOutputStream(c.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostream, "UTF-8"));
                    writer.write(buildFormBody(params));
                    writer.flush();
                    writer.close();
                    ostream.close();
                }
            } else if (!method.equals("GET")) {
                if (params != null) {
                    OutputStream ostream = new BufferedOutputStream(c.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostream, "UTF-8"));
                    writer.write(buildFormBody(params));
                    writer.flush();
                    writer.close();
                    ostream.close();
                }
            }

            int code;
            try {
                code = c.getResponseCode();
            } catch (IOException e) {
                throw new MySeatApiException(context.getResources().getString(R.string.ioexception_message), e);
            }

            BufferedInputStream is;
            try {
                is = new BufferedInputStream(c.getInputStream());
            } catch (IOException e) {
                is = new BufferedInputStream(c.getErrorStream());
            }

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder rawResponse = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                rawResponse.append(line);
            }
            // Lines are concatenated without separators, so newlines in the response body are
            // lost; this is harmless for the JSON bodies parsed by callers.
            is.close();

            return checkResponse(code, expectedCode, rawResponse.toString());
        } catch (IOException e) {
            throw new MySeatApiException(context.getResources().getString(R.string.ioexception_message), e);
        } finally {
            // Disconnect runs even when an exception is thrown, so the connection is never left
            // open.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    final String request(URL url, List<Pair<String, String>> params, int expectedCode, String action)
            throws MySeatApiException {
        return this.sendRequest(url, params, expectedCode, action, true);
    }

    private String sendRequest(URL url, List<Pair<String, String>> params, int expectedCode, String action, boolean chunkedStreaming)
            throws MySeatApiException {
        // Plain http URLs go through the HttpURLConnection path, which never sets a streaming
        // mode, so the chunkedStreaming flag has no effect for them.
        if (url.toString().startsWith("http://")) {
            return this.sendHttpRequest(url, params, expectedCode, action);
        }

        HttpsURLConnection c = null;

        try {
            String method = action.toUpperCase(Locale.CANADA);

            c = (HttpsURLConnection) url.openConnection();

            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", getUserAgent());
            c.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            c.setConnectTimeout(30000);
            c.setReadTimeout(50000);

            if (method.equals("POST")) {
                c.setRequestMethod(method);
                c.setDoOutput(true);
                c.setDoInput(true);

                // Stream the body in chunks unless a fixed length was asked for.
                if (chunkedStreaming) {
                    // A chunk length of 0 asks the connection to pick its default chunk size;
                    // chunked and fixed-length modes are mutually exclusive, so only one of this
                    // call and the fixed-length call below may run.
                    c.setChunkedStreamingMode(0);
                }

                if (params != null) {
                    String encodedRequest = buildFormBody(params);
                    if (!chunkedStreaming) {
                        // The fixed length must equal the exact byte count written. buildFormBody
                        // output is URL-encoded ASCII, so the platform-default getBytes length
                        // matches the UTF-8 bytes the writer sends.
                        c.setFixedLengthStreamingMode(encodedRequest.getBytes().length);
                    }

                    OutputStream outputStream = new BufferedOutputStream(c.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(encodedRequest);
                    writer.flush();
                    writer.close();

                    outputStream.close();
                }
            } else if (!method.equals("GET")) {
                if (params != null) {
                    OutputStream ostream = new BufferedOutputStream(c.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostream, "UTF-8"));
                    writer.write(buildFormBody(params));
                    writer.flush();
                    writer.close();
                    ostream.close();
                }
            }

            int code;
            try {
                code = c.getResponseCode();
            } catch (IOException e) {
                // Uses the context-aware message helper, while the outer IOException handler below
                // always uses the fixed English text, so the message shown depends on where the
                // read failed.
                throw new MySeatApiException(getNetworkErrorMessage(context), e);
            }

            BufferedInputStream is;
            try {
                is = new BufferedInputStream(c.getInputStream());
            } catch (IOException e) {
                is = new BufferedInputStream(c.getErrorStream());
            }

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder rawResponse = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                rawResponse.append(line);
            }
            is.close();

            return checkResponse(code, expectedCode, rawResponse.toString());
        } catch (IOException e) {
            throw new MySeatApiException("Please verify your network connection.", e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private String buildFormBody(List<Pair<String, String>> params)
            throws UnsupportedEncodingException {
        // Construct the request body in key-value form
        StringBuilder requestBody = new StringBuilder();
        boolean firstParam = true;
        for (Pair<String, String> param : params) {
            // Pairs with a null key or value are dropped silently, and the '&' separator is
            // emitted only between pairs actually written, so skipped entries leave no empty
            // segments.
            if (param.first == null || param.second == null) {
                continue;
            }
            if (firstParam) {
                firstParam = false;
            } else {
                // Produces key=value pairs joined by '&', e.g. max_bid=5 and device_id=x give
                // "max_bid=5&device_id=x".
                requestBody.append("&");
            }
            requestBody.append(URLEncoder.encode(param.first, "UTF-8"));
            requestBody.append("=");
            requestBody.append(URLEncoder.encode(param.second, "UTF-8"));
        }
        return requestBody.toString();
    }

    private void putJson(URL url, JSONObject params)
            throws MySeatApiException {
        HttpURLConnection c = null;

        try {
            // Both branches yield an HttpURLConnection; the https cast only checks that https URLs
            // really open a TLS connection.
            c = url.toString().startsWith("https://") ? (HttpsURLConnection) url.openConnection() :
                    (HttpURLConnection) url.openConnection();

            c.setRequestMethod("PUT");
            c.setRequestProperty("User-Agent", getUserAgent());
            c.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            c.setRequestProperty("Accept", "application/json");
            c.setDoOutput(true);
            c.setDoInput(true);

            c.setConnectTimeout(30000);
            c.setReadTimeout(50000);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(c.getOutputStream(), "UTF-8"));

            // The server expects a JSON array, so the single object is wrapped in brackets rather
            // than sent bare.
            writer.write("[" + params.toString() + "]");
            writer.flush();
            writer.close();

            int code;
            try {
                code = c.getResponseCode();
            } catch (IOException e) {
                throw new MySeatApiException(getNetworkErrorMessage(context), e);
            }

            BufferedInputStream is;
            try {
                is = new BufferedInputStream(c.getInputStream());
            } catch (IOException e) {
                is = new BufferedInputStream(c.getErrorStream());
            }

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder rawResponse = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                rawResponse.append(line);
            }
            is.close();

            checkResponse(code, 200, rawResponse.toString());
        } catch (IOException e) {
            throw new MySeatApiException("Please verify your network connection.", e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }


    private void startActivityFrom(Intent i, DialogInterface dialog) {
        context.startActivity(i);
    }

    /**
     * Submits a bid for an auction.
     */
    private Auction placeBid(StringBuilder urlBuilder, int bidAmount) throws MySeatApiException {
        try {
            String responseString;

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("max_bid", String.valueOf(bidAmount)));
            params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

            URL url = new URL(urlBuilder.toString());
            // Only a 201 response counts as success for a bid; other codes are handled by
            // checkResponse.
            responseString = request(url, params, 201, "POST");
            // A null response is passed back to the caller as a null Auction instead of being
            // parsed.
            if (responseString == null) {
                return null;
            }

            return AuctionParser.parse(new JSONObject(responseString));
        } catch (JSONException je) {
            // A response that cannot be parsed is reported with status 200, because the request
            // itself succeeded.
            throw new MySeatApiException(200, "Server Error (JSONException)");
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }

    }

    private void verifyTwitterCredentials(final TwitterSession session, final TwitterCallbacks callback, final String email) {

        new TwitterApiClient(session).getAccountService()
                .verifyCredentials(false, true, false).enqueue(new TwitterUserCallback(this, email, callback, session));

    }

    // Loads the auction feed, optionally narrowed to the user's seat.
    private List<ShopItem> fetchAuctionFeed(StringBuilder url, Status userStatus)
            throws MySeatApiException {

        // Seat filters are appended only for non-null parts, so the URL passed in must already
        // contain a query string for the leading '&' to be valid.
        if (userStatus != null) {
            try {
                if (userStatus.getSection() != null) {
                    url.append("&section=");
                    url.append(URLEncoder.encode(userStatus.getSection(), "UTF-8"));
                }
                if (userStatus.getRow() != null) {
                    url.append("&row=");
                    url.append(URLEncoder.encode(userStatus.getRow(), "UTF-8"));
                }
                if (userStatus.getSeat() != null) {
                    url.append("&seat=");
                    url.append(URLEncoder.encode(userStatus.getSeat(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new MySeatApiException(e);
            }
        }

        try {
            String stringUrl = url.toString();
            URL loaderURL = new URL(stringUrl);

            long timeSent = System.currentTimeMillis();
            String rawResponse = request(loaderURL, null, 200, "GET");
            long timeReceived = System.currentTimeMillis();

            Calendar clientTime = Calendar.getInstance();

            JSONObject jsonResponse = new JSONObject(rawResponse);

            List<ShopItem> items = new ArrayList<ShopItem>();

            /* The response holds auctions and promotions; the auctions are listed first,
             * then the promotions.
             */

            Auction tmpAuction;
            JSONObject tmpJsonAuction;
            // Auctions are added before promotions, so callers can rely on that order in the
            // returned list; both arrays are required, and a missing key throws and is reported as
            // bad JSON.
            JSONArray ja = jsonResponse.getJSONArray("auctions");
            for (int i = 0; i < ja.length(); i++) {
                tmpJsonAuction = ja.getJSONObject(i);
                try {
                    // A single auction that fails to parse is replaced by an empty Auction rather
                    // than failing the whole feed, so the item count always matches the JSON array
                    // length.
                    tmpAuction = AuctionParser.parse(tmpJsonAuction);
                    // Offset the server time by half the round trip.
                    Calendar tempTime = Calendar.getInstance();
                    tempTime.setTime(tmpAuction.getCurrentTime());
                    // Assumes the server stamped its time halfway through the round trip. For
                    // example, sent at 1000 ms and received at 1400 ms, 200 ms is added to the
                    // server time.
                    tempTime.add(Calendar.MILLISECOND, (int)((timeReceived - timeSent) / 2.0));
                    // The stored difference is client time minus the adjusted server time; a
                    // positive value means the device clock is ahead of the server.
                    tmpAuction.setDateDiff((tempTime.getTimeInMillis() - clientTime.getTimeInMillis())  * -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    tmpAuction = new Auction();
                }
                items.add(tmpAuction);
            }

            Promotion tmpPromotion;
            JSONObject tmpJsonPromotion;
            ja = jsonResponse.getJSONArray("promotions");
            for (int i = 0; i < ja.length(); i++) {
                tmpJsonPromotion = ja.getJSONObject(i);
                try {
                    // Same per-item fallback as auctions: a bad promotion becomes an empty
                    // Promotion, keeping the rest of the feed.
                    tmpPromotion = PromotionDecoder.decode(tmpJsonPromotion);
                } catch (JSONException e) {
                    e.printStackTrace();
                    tmpPromotion = new Promotion();
                }
                items.add(tmpPromotion);
            }

            return items;

        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }

    }


    private NotificationSettings updateNotificationSettings(String urlString,
                                                            List<Pair<String, String>> params,
                                                            Map<String, Integer> notificationSettings
    ) throws MySeatApiException {

        Set entrySet = notificationSettings.entrySet();

        Iterator it = entrySet.iterator();

        while (it.hasNext()) {
            Map.Entry<String, Integer> me
                    = (Map.Entry<String, Integer>)it.next();
            String value = String.valueOf(me.getValue());
            // Each setting is sent as its decimal string. The caller's params list is modified in
            // place, so the same list should not be reused for another call.
            params.add(new Pair<String, String>(me.getKey(), value));
        }

        try {
            URL url = new URL(urlString);
            String rawResponse = request(url, params, 200, "PUT");
            JSONObject jsonResponse = new JSONObject(rawResponse);

            NotificationSettings tempNotificationSettings = NotificationSettingsParser.parseNotificationSettings(jsonResponse);

            return tempNotificationSettings;
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }

    }

    public static ApiClient getInstance(Context context) {
        // Client id and secret are read only when the singleton is first created. Every later call
        // replaces the stored context with the latest one, so the instance keeps whichever context
        // was passed most recently.
        if (instance == null) {
            clientId = GameConfig.getSeatName(context);
            clientSecret = GameConfig.getSeatLabel(context);

            instance = new ApiClient(context);
        }
        instance.context = context;
        return instance;
    }

    public static ApiClient getInstanceWithTask(Context context, AsyncTask task) {
        ApiClient client = ApiClient.getInstance(context);
        // The task replaces the client's pendingTask even when the shared instance already held a
        // different one.
        client.pendingTask = task;
        return client;
    }

    private String getNetworkErrorMessage(Context context) {
        if (context != null) {
            return context.getResources().getString(R.string.ioexception_message);
        }

        return "Please verify your network connection.";
    }

    private String formatErrorMessages(JSONObject response)
            throws JSONException {
        Iterator<String> iterator = response.keys();

        StringBuilder errorMessage = new StringBuilder();

        while (iterator.hasNext()) {
            String key = iterator.next();
            errorMessage.append(key).append(": ");
            // Each field's errors may be an array or a single string. Every message ends with a
            // newline, and a field with an empty array yields only its "key: " prefix.
            JSONArray array = response.optJSONArray(key);
            if (array == null) {
                // a single string instead of array
                errorMessage.append(response.getString(key)).append('\n');
                continue;
            }

            for (int i = 0, len = array.length(); i < len; ++i) {
                errorMessage.append(array.getString(i)).append('\n');
            }
        }

        return errorMessage.toString();
    }

    private List<User> parseUsers(JSONObject jsonResponse, String key)
            throws JSONException {
        JSONArray ja = jsonResponse.getJSONArray(key);
        List<User> thisUsers = new ArrayList<User>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject userObject = ja.getJSONObject(i);
            User parsedUser;
            try {
                // A user object that fails to parse becomes an empty User, but a missing
                // "user_game_status" still throws and aborts the whole list.
                parsedUser = UserParser.parse(userObject.getJSONObject("user"));
            } catch (JSONException e) {
                parsedUser = new User();
            }
            parsedUser.setUserGameStatus(StatusParser.parse(userObject.getJSONObject("user_game_status")));
            thisUsers.add(parsedUser);
        }
        return thisUsers;
    }

}
