package com.veltavo.android.proxy;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.music.SpotifyCredentials;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.User;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.BoxScore;
import com.veltavo.android.model.BoxScoreDecoder;
import com.veltavo.android.model.MarketplaceItemParser;
import com.veltavo.android.model.UserParser;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the backend API. Builds the individual requests and holds the credentials used
 * for logging in and signing up to get the OAuth token.
 */
public class MySeatApiClient {

    static String clientId;
    static String clientSecret;
    /**
     * This field is static, so its value is shared by every client instance and stays in place
     * between logins.
     */
    public static String facebookTokenForBusiness = null;
    static final String TAG;
    Context context = null;
    private User currentUser;
    /**
     * authMode selects how requests authenticate. "nobody" uses the client credentials; after a
     * successful login it becomes "facebook" or "twitter".
     */
    private String authMode = "nobody"; //modes include facebook, twitter and nobody
    private long userId = 0;
    /**
     * oauthToken stays empty until a login succeeds, and it is only sent when authMode is not
     * "nobody".
     */
    private String oauthToken = "";

    public String fetchSpotifyToken() throws MySeatApiException {
        try {
            final String urlRoot = "https://api.stadium-app.example/api/v1/";
            String urlEnding;
            final StringBuilder urlString = new StringBuilder(urlRoot);
            urlEnding = "music/spotify/token/";
            urlString.append(urlEnding);

            // In "nobody" mode, the app's client credentials are sent in the query. Any other mode
            // sends the user's oauth_token instead. device_id is sent in both cases.
            if (this.authMode.equals("nobody")) { //otherwise it's the oauth token method
                urlString.append("?client_id=");
                urlString.append(URLEncoder.encode(MySeatApiClient.clientId, "UTF-8"));
                urlString.append("&client_secret=");
                urlString.append(URLEncoder.encode(MySeatApiClient.clientSecret, "UTF-8"));
                urlString.append("&device_id=");
                urlString.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
            } else {
                urlString.append("?oauth_token=");
                urlString.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
                urlString.append("&device_id=");
                urlString.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
            }
            // sendHttpRequest is told to expect status 200, and the response must contain
            // "access_token", or a JSONException becomes "Bad JSON".
            final String jsonString = sendHttpRequest(new URL(urlString.toString()), null, 200, "POST");
            final JSONObject jsonObj = new JSONObject(jsonString);
            final String accessToken = jsonObj.getString("access_token");
            return accessToken;
        } catch (final JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (final UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        } catch (final NullPointerException e) {
            throw new MySeatApiException("Invalid URL", e);
        }
    }

    public JSONObject fetchCarouselItem(final CarouselItem item, final String selectedLanguage, final String selectedRegion) throws MySeatApiException {
        // Fetching is done through saveCarouselItem with null as the second argument, so both
        // operations share one request path.
        return this.saveCarouselItem(item, null, selectedLanguage, selectedRegion);
    }

    public User loginWithFacebook(final LoginResult loginResult, final boolean forcedSignup) throws MySeatApiException {
        final String urlString = "https://api.stadium-app.example/token/";
        String jsonString = null, facebookId, facebookAccessToken, facebookExpiry;
        final AtomicReference<MySeatApiException> error = new AtomicReference<>();

        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
            if (object != null) {
                try {
                    MySeatApiClient.facebookTokenForBusiness = object.getString("token_for_business");
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error.set(new MySeatApiException(500, "There was an error connecting to Facebook. Please try again."));
            }
        });
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "token_for_business");
        request.setParameters(parameters);
        request.g();

        // The Graph callback stores a failure in error instead of throwing from inside the lambda,
        // so it can be rethrown here. When object is null, the login stops before any token
        // request is made.
        if (error.get() != null) {
            throw error.get();
        }

        facebookId = loginResult.getAccessToken().u();
        facebookAccessToken = loginResult.getAccessToken().t();
        // The expiry is sent in whole seconds, e.g. 90000 ms becomes "90"; integer division drops
        // any remainder.
        facebookExpiry = String.valueOf(loginResult.getAccessToken().l().getTime() / 1000);

        final List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("grant_type", "facebook"));
        pairs.add(new Pair<String, String>("client_id", MySeatApiClient.clientId));
        pairs.add(new Pair<String, String>("client_secret", MySeatApiClient.clientSecret));
        pairs.add(new Pair<String, String>("facebook_id", facebookId));
        // facebookTokenForBusiness is static and is set only by the callback above. If the
        // response lacked that field, this sends whatever an earlier login left there, or null.
        pairs.add(new Pair<String, String>("facebook_token_for_business", facebookTokenForBusiness));
        pairs.add(new Pair<String, String>("facebook_access_token", facebookAccessToken));
        pairs.add(new Pair<String, String>("facebook_access_token_expiry", facebookExpiry));

        HttpsURLConnection urlConnection = null;
        try {

            double latitude = 0, longitude = 0;
            final LocationHelper helper = LocationHelper.getInstance(null);
            if (helper != null && helper.hasPermission()) {
                latitude = helper.getLatitude();
                longitude = helper.getLongitude();
            }
            String latitudeString, longitudeString;
            // A coordinate of exactly zero counts as "no location", so a fix on the equator or
            // prime meridian is not sent. Latitude and longitude are sent as a pair or not at all.
            if (latitude != 0 && longitude != 0) {
                latitudeString = String.valueOf(latitude);
                longitudeString = String.valueOf(longitude);
                pairs.add(new Pair<String, String>("latitude", latitudeString));
                pairs.add(new Pair<String, String>("longitude", longitudeString));
            }

            final URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", this.getUserAgent());
            // Connect timeout is 30 s and read timeout is 50 s; either one surfaces as an
            // IOException and is rethrown with the localized I/O message.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(50000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // 0 asks for the default chunk size, so the form body is streamed without a
            // Content-Length header.
            urlConnection.setChunkedStreamingMode(0);

            final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(this.buildFormBody(pairs));
            writer.flush();
            writer.close();
            out.close();

            // On an HTTP error status, getInputStream throws, so the error stream is read instead.
            // This lets the 400 body with its "error" field be parsed below.
            InputStream in;
            try {
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (final IOException ex) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            }

            // The status is read after the body stream is chosen, and the switch below depends
            // only on this code, not on which stream was used.
            final int responseCode = urlConnection.getResponseCode();
            final InputStreamReader isw = new InputStreamReader(in);
            final BufferedReader reader = new BufferedReader(isw);
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
            in.close();
            jsonString = sb.toString();

            // On success, oauthToken, userId and authMode are all set before saveSession and the
            // follow-up calls, so those calls run with the new login state.
            switch (responseCode) {
                case 200:
                    final JSONObject responseJsonObject = new JSONObject(jsonString);
                    this.oauthToken = responseJsonObject.getString("access_token");

                    final User user = UserParser.parse(responseJsonObject.getJSONObject("user"));
                    this.userId = user.getId();
                    this.authMode = "facebook";
                    Log.v(MySeatApiClient.TAG, "Logged in with Facebook as: " + user.getName() + "; id: " + user.getId() + "");

                    this.saveSession();
                    this.currentUser = user;
                    this.fetchMembershipStatus(true);
                    this.refreshFeatures(this.userId);

                    // forcedSignup is true only on the retry after an automatic sign-up, so "Did
                    // Login" is tracked once per login, not again for the sign-up round trip.
                    if (!forcedSignup)
                        Analytics.tracker.logEvent("Did Login");
                    return user;
                // A 400 with error "invalid_grant" is read as "no account yet": the client signs
                // up, then calls itself again with forcedSignup true. If the server keeps
                // answering invalid_grant after sign-up, this recursion does not end.
                case 400: // could be they don't have an account yet
                    final JSONObject responseJson = new JSONObject(jsonString);
                    if (responseJson.getString("error").equals("invalid_grant")) {
                        this.signUpWithFacebook(loginResult);
                        return this.loginWithFacebook(loginResult, true);
                    }
                    throw new MySeatApiException(responseCode, "Bad request");
                default:
                    throw new MySeatApiException(responseCode, "Unknown server error");
            }

        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (final IOException e) {
            throw new MySeatApiException(this.context.getResources().getString(R.string.ioexception_message), e);
        } catch (final JSONException e) {
            // A JSON failure is swallowed and execution falls through to return null. Callers must
            // treat null as a failed login, not as an exception.
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Reached only after a JSONException. Every other path either returns a user or throws.
        return null;
    }

    public Pair<BoxScore, BoxScore> fetchGameStats(final Game game) throws MySeatApiException {

        final String urlRoot = "https://api.stadium-app.example/api/v1/";
        String urlEnding;
        final StringBuilder urlString = new StringBuilder(urlRoot);
        // The path already starts a query with has_boxscore_fix=1, so the auth parameters below
        // are joined with "&" and not "?".
        urlEnding = "games/" + game.getId() + "/stats/?has_boxscore_fix=1";
        urlString.append(urlEnding);

        if (this.authMode.equals("nobody")) { //otherwise it's the oauth token method
            try {
                urlString.append("&client_id=");
                urlString.append(URLEncoder.encode(MySeatApiClient.clientId, "UTF-8"));
                urlString.append("&client_secret=");
                urlString.append(URLEncoder.encode(MySeatApiClient.clientSecret, "UTF-8"));
                urlString.append("&device_id=");
                urlString.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                throw new MySeatApiException(e);
            }
        } else {
            try {
                urlString.append("&oauth_token=");
                urlString.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
                urlString.append("&device_id=");
                urlString.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                throw new MySeatApiException(e);
            }
        }
        BoxScore awayTeamStats = null, homeTeamStats = null;
        try {

            final String jsonString = request(new URL(urlString.toString()), null, 200, "GET");
            final JSONObject jsonObject = new JSONObject(jsonString);
            // The away team's stats come first in the pair and the home team's second.
            awayTeamStats = BoxScoreDecoder.decode(jsonObject.getJSONObject("away_team_stats"));
            homeTeamStats = BoxScoreDecoder.decode(jsonObject.getJSONObject("home_team_stats"));
        } catch (final JSONException e) {
            // A JSON failure is only printed. The returned pair can then hold null for either
            // side, or for both, so callers must check each entry.
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return new Pair<BoxScore, BoxScore>(awayTeamStats, homeTeamStats);
    }

    public SpotifyCredentials exchangeSpotifyCode(final String code) throws MySeatApiException {
        try {
            final String urlRoot = "https://api.stadium-app.example/api/v1/";
            String urlEnding;
            final StringBuilder urlString = new StringBuilder(urlRoot);
            urlEnding = "music/spotify/code/";
            urlString.append(urlEnding);

            if (this.authMode.equals("nobody")) { //otherwise it's the oauth token method
                urlString.append("?client_id=");
                urlString.append(URLEncoder.encode(MySeatApiClient.clientId, "UTF-8"));
                urlString.append("&client_secret=");
                urlString.append(URLEncoder.encode(MySeatApiClient.clientSecret, "UTF-8"));
                urlString.append("&device_id=");
                urlString.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
            } else {
                urlString.append("?oauth_token=");
                urlString.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
                urlString.append("&device_id=");
                urlString.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
            }
            // The Spotify code goes in the request body, while the credentials stay in the query
            // string.
            final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("code", code));

            final String jsonString = sendHttpRequest(new URL(urlString.toString()), params, 200, "POST");
            final JSONObject jsonObj = new JSONObject(jsonString);
            final String accessToken = jsonObj.getString("access_token");
            // Both tokens are required; a response missing either one is reported as "Bad JSON".
            final String refreshToken = jsonObj.getString("refresh_token");
            final SpotifyCredentials credentials = new SpotifyCredentials(accessToken, refreshToken);
            return credentials;
        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (final UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        } catch (final NullPointerException e) {
            throw new MySeatApiException("Invalid URL", e);
        } catch (final JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    public void loginWithTwitter2(final TwitterSession session, final TwitterCallbacks callback) throws MySeatApiException {

        outer:
        {
            final String urlString = "https://api.stadium-app.example/token/";
            final long twitterId = session.c();
            final String username = session.getUserName(),
                    token = ((TwitterAuthToken) session.getAuthToken()).token,
                    tokenSecret = ((TwitterAuthToken) session.getAuthToken()).secret;

            final List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
            pairs.add(new Pair<String, String>("grant_type", "twitter"));
            pairs.add(new Pair<String, String>("client_id", MySeatApiClient.clientId));
            pairs.add(new Pair<String, String>("client_secret", MySeatApiClient.clientSecret));
            pairs.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(this.context).toString()));
            pairs.add(new Pair<String, String>("twitter_id", String.valueOf(twitterId)));
            pairs.add(new Pair<String, String>("twitter_username", username));
            pairs.add(new Pair<String, String>("twitter_auth_token", token));
            pairs.add(new Pair<String, String>("twitter_auth_token_secret", tokenSecret));

            HttpsURLConnection urlConnection = null;
            try {

                double latitude = 0, longitude = 0;
                final LocationHelper helper = LocationHelper.getInstance(null);
                if (helper != null && helper.hasPermission()) {
                    latitude = helper.getLatitude();
                    longitude = helper.getLongitude();
                }
                String latitudeString, longitudeString;
                if (latitude != 0 && longitude != 0) {
                    latitudeString = String.valueOf(latitude);
                    longitudeString = String.valueOf(longitude);
                    pairs.add(new Pair<String, String>("latitude", latitudeString));
                    pairs.add(new Pair<String, String>("longitude", longitudeString));
                }

                final URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", this.getUserAgent());
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(50000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setChunkedStreamingMode(0);

                final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(this.buildFormBody(pairs));
                writer.flush();
                writer.close();
                out.close();

                InputStream in;
                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (final IOException ex) {
                    in = new BufferedInputStream(urlConnection.getErrorStream());
                }

                final int responseCode = urlConnection.getResponseCode();
                final InputStreamReader isw = new InputStreamReader(in);
                final BufferedReader reader = new BufferedReader(isw);
                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);
                in.close();
                final String jsonString = sb.toString();

                switch (responseCode) {
                    case 200:
                        final JSONObject responseJsonObject = new JSONObject(jsonString);
                        this.oauthToken = responseJsonObject.getString("access_token");

                        final User user = UserParser.parse(responseJsonObject.getJSONObject("user"));
                        this.userId = user.getId();
                        this.authMode = "twitter";
                        Log.v(MySeatApiClient.TAG, "Logged in with Twitter as: " + user.getName() + "; id: " + user.getId() + "");

                        this.saveSession();
                        this.currentUser = user;
                        this.fetchMembershipStatus(true);

                        this.refreshFeatures(this.userId);

                        Analytics.tracker.logEvent("Did Login");

                        // The callback is posted to the main looper, so onUserLoaded runs on the
                        // UI thread even when this method runs on a worker thread.
                        new Handler(this.context.getMainLooper()).post(() -> callback.onUserLoaded(user));
                        break;
                    case 400:
                        final JSONObject responseJson = new JSONObject(jsonString);
                        if (responseJson.getString("error").equals("invalid_grant")) { // could be they don't have an account yet
                            // Unlike the Facebook path, an unknown Twitter account is handed to
                            // loginWithTwitter, and "break outer" leaves the labelled block at
                            // once. This method then never posts to the callback; loginWithTwitter
                            // is left to do that.
                            this.loginWithTwitter(session, callback);
                            break outer;
                        }
                        throw new MySeatApiException(responseCode, "Bad request");
                    default:
                        throw new MySeatApiException(responseCode, "Unknown server error");
                }
            } catch (final MalformedURLException e) {
                throw new MySeatApiException("Bad URL", e);
            } catch (final IOException e) {
                throw new MySeatApiException(this.context.getResources().getString(R.string.ioexception_message), e);
            } catch (final JSONException e) {
                // A malformed response body is only printed here. The method returns normally and
                // the callback is never called, so callers must not rely on hearing back.
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }

    public Comment updateComment(final Comment comment) throws MySeatApiException {

        // This method checks that a user is logged in before the stored oauthToken is put into the
        // URL.
        this.ensureLoggedIn();

        final StringBuilder sb = new StringBuilder("https://api.stadium-app.example/api/v1/");
        try {
            sb.append("comments/").append(comment.getId())
                    .append("?oauth_token=").append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        final String address = sb.toString();
        final List<Pair<String, String>> extras = new ArrayList<Pair<String, String>>();
        extras.add(new Pair<String, String>("message", comment.getMessage()));
        extras.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(this.context).toString()));

        try {
            final String result = this.request(new URL(address), extras, 200, "PUT");
            // A null result from request is taken to mean that the comment no longer exists on the
            // server.
            if (result == null) {
                throw new MySeatApiException("Comment does not exist!");
            }

            final JSONObject rootJson = new JSONObject(result);
            return CommentParser.parse(rootJson);
        } catch (final JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Image getSeatingImage(final Game game) throws MySeatApiException {
        // No network request is made by this client here. The seating image comes from the home
        // team's stadium on the given game, and updateBitmap is called on that same instance
        // before it is returned.
        final Image seatingImage;
        seatingImage = game.getHomeTeam().getStadium().getSeating();
        seatingImage.updateBitmap();
        return seatingImage;
    }

    public MarketplaceItem createMarketplaceItem(final List<Pair<String, String>> extras) throws MySeatApiException {

        this.ensureLoggedIn();

        final StringBuilder sb = new StringBuilder("https://api.stadium-app.example/api/v1/");
        try {
            sb.append("marketplaceitems/")
                    .append("?oauth_token=").append(URLEncoder.encode(this.oauthToken, "UTF-8"))
                    .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        final String address = sb.toString();

        try {
            // Creation expects status 201 rather than 200, so the status passed to request must
            // match the server's create response.
            final String result = this.request(new URL(address), extras, 201, "POST");
            final JSONObject marketplaceObject = new JSONObject(result);
            return MarketplaceItemParser.INSTANCE.parse(marketplaceObject);
        } catch (final JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

}
