package com.veltavo.android.proxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;
import com.veltavo.android.model.Ad;
import com.veltavo.android.model.Album;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Exhibitor;
import com.veltavo.android.model.ExhibitorParser;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Tweet;
import com.veltavo.android.model.UploadToken;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Venue;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.Category;
import com.veltavo.android.model.AdParser;
import com.veltavo.android.model.AlbumParser;
import com.veltavo.android.model.AuctionParser;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.EventDecoder;
import com.veltavo.android.model.MemoryParser;
import com.veltavo.android.model.TweetDecoder;
import com.veltavo.android.model.UploadTokenDecoder;
import com.veltavo.android.model.VideoCategoryParser;
import com.veltavo.android.util.PrefsStore;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {

    private static final String PROTOCOL = "https";
    private static final String HOST = "api.arena.example";
    private static final String BASE_PATH = "/api/v1/";

    public static final String NOBODY_MODE = "nobody";

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Starts in nobody mode, so calls use client credentials until a token is set.
     */
    private String authMode = NOBODY_MODE;
    static String clientId;
    static String clientSecret;
    private String oauthToken = "";
    /**
     * Zero until a user is set; addFriend2 puts this id into its path.
     */
    private long userId = 0;

    Context context;

    /**
     * Sends the purchase to the server with PUT and returns the server's verdict as (is_member,
     * google_product_id).
     */
    public Pair<Boolean, String> verifyPurchase(com.android.billingclient.api.Purchase purchase) throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("purchases/android/?");

        List<Pair<String, String>> postParams = new ArrayList<Pair<String, String>>();
        try {
            // In nobody mode the app's client credentials authenticate the call. Otherwise the
            // user's OAuth token does.
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
            } else {
                requestUrl.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // Purchase details travel in the request body, not the query string.
        postParams.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
        postParams.add(new Pair<String, String>("package_name", purchase.getPackageName()));
        postParams.add(new Pair<String, String>("product_id", purchase.f()));
        postParams.add(new Pair<String, String>("purchase_token", purchase.getPurchaseToken()));

        try {
            URL url = new URL(requestUrl.toString());
            String response = request(url, postParams, 200, "PUT");
            JSONObject responseObject = new JSONObject(response);
            // getBoolean and getString throw JSONException when the keys are missing. That
            // exception surfaces as a "Bad JSON" MySeatApiException, and nothing is stored.
            boolean isMember = responseObject.getBoolean("is_member");
            String productId = responseObject.getString("google_product_id");
            // Store the membership state reported by the server
            PrefsStore.saveMembership(context, isMember, productId);
            return new Pair<Boolean, String>(isMember, productId);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Builds "packageName/versionCode" when a context is set, for example "com.example.app/42".
     */
    public String getUserAgent() {
        String userAgent;
        if (context == null) {
            // Fixed agent used when no context has been attached yet.
            userAgent = "Arena Android";
        } else {
            String packageName = context.getPackageName();
            userAgent = packageName;

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // If the lookup throws, the agent is just the package name without a version.
                userAgent += "/" + info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // If we get this, then the package must not exist, which is impossible.
            }
        }

        return userAgent;
    }

    public Pair<List<Memory>, Integer> getMemoriesForVenue(User user, Game game, Venue venue) throws MySeatApiException {
        return fetchMemories(user, game, venue, null);
    }

    public Pair<List<Memory>, Integer> getMemoriesForGame(User user, Game game) throws MySeatApiException {
        // A null venue makes fetchMemories filter by game id.
        return getMemoriesForVenue(user, game, null);
    }

    /**
     * Returns one page of memories together with the server's total count.
     */
    public Pair<List<Memory>, Integer> fetchMemories(User user, Game game, Venue venue, Memory startingMem) throws MySeatApiException {
        // At least one of user or game is required. Passing only a venue with null user and game
        // is rejected here.
        if (user == null && game == null) {
            throw new MySeatApiException("At least one of user or game filters need to be specified when requesting memories.");
        }

        StringBuilder requestUrl = new StringBuilder();

        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("memories/?");
        try {
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        if (user != null) {
            requestUrl.append("&user_id=").append(user.getId());
        }

        // A venue filter takes the place of the game filter
        if (venue != null) {
            requestUrl.append("&venue_id=").append(venue.getId());
        } else if (game != null) {
            requestUrl.append("&game_id=").append(game.getId());
        }

        // Pages backwards from the given memory's id. A null starting memory requests the first
        // page.
        if (startingMem != null) {
            requestUrl.append("&max_id=").append(startingMem.getId());
        }

        // Page size is fixed at 20. total_memories in the response gives the full count, so
        // callers can tell whether more pages exist.
        requestUrl.append("&limit=20");

        try {
            URL url = new URL(requestUrl.toString());
            String response = request(url, null, 200, "GET");
            JSONObject jr = new JSONObject(response);
            JSONArray jsonMemories = jr.getJSONArray("memories");

            List<Memory> memories = new ArrayList<Memory>();
            for (int i = 0; i < jsonMemories.length(); i++) {
                memories.add(MemoryParser.parse(jsonMemories.getJSONObject(i)));
            }

            return new Pair<List<Memory>, Integer>(memories, jr.getInt("total_memories"));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Fetches the list of label strings from the "labels" array, in server order.
     */
    public List<String> getActionLabels() throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();

        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("actionlabels/?");
        try {
            // Same query-auth pattern as elsewhere: client id and secret in nobody mode, otherwise
            // the OAuth token. device_id is sent in both modes.
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            String requestUrlStr = requestUrl.toString();
            URL url = new URL(requestUrlStr);

            String response = request(url, null, 200, "GET");

            JSONObject objectResponse = new JSONObject(response);
            JSONArray array = objectResponse.getJSONArray("labels");
            List<String> results = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                String current = array.getString(i);
                results.add(current);
            }

            return results;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Gets an upload token.
     *
     * @param uid    A unique id for the upload
     * @param bucket The bucket id
     * @return The upload token
     * @throws MySeatApiException
     */
    public UploadToken getUploadToken(String uid, String bucket) throws MySeatApiException {
        // Upload tokens need a logged-in user. Only the OAuth token is sent, never the client
        // credentials.
        ensureLoggedIn();

        StringBuilder path = new StringBuilder();
        path.append(BASE_PATH).append("upload/token/");

        try {
            //Encode the oauth Token.
            path.append("?oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // The path already carries the query string, so the host is prefixed last.
        String requestUrl = PROTOCOL + "://" + HOST + path.toString();

        List<Pair<String, String>> postParams = new ArrayList<Pair<String, String>>();
        postParams.add(new Pair<String, String>("uid", uid));
        postParams.add(new Pair<String, String>("bucket", bucket));
        postParams.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            URL url = new URL(requestUrl);
            String response = request(url, postParams, 200, "POST");
            JSONObject responseObject = new JSONObject(response);
            return UploadTokenDecoder.decode(responseObject);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns the event as the server reports it after favoriting, not the object passed in.
     */
    public Event favoriteEvent(Event event) throws MySeatApiException {
        ensureLoggedIn();


        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("events/").append(event.getId()).append("/favorites/?");
        try {
            requestUrl.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {

            List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
            pairs.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
            String url = requestUrl.toString();
            URL urlObject = new URL(url);
            // 201 is the expected status for a created favorite.
            String requestResponce = request(urlObject, pairs, 201, "POST");
            JSONObject responceObject = new JSONObject(requestResponce);
            Event processedResponse = EventDecoder.decode(responceObject);


            return processedResponse;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }


    /**
     * Creates a category that will be associated with the team that sent it in.
     *
     * @param categoryName name for the Category.
     * @param teamId       The id of the team to associate the category with.
     * @return The category created by the server.
     * @throws MySeatApiException
     */
    public Category createVideoCategory(String categoryName, Long teamId) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder resultantURL = new StringBuilder();
        resultantURL.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("videos/categories/?");
        try {
            resultantURL.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String preparedUrl = resultantURL.toString();

        List<Pair<String, String>> arraypairs = new ArrayList<Pair<String, String>>();
        arraypairs.add(new Pair<String, String>("team_id", String.valueOf(teamId)));
        arraypairs.add(new Pair<String, String>("title", categoryName));

        try {
            URL url = new URL(preparedUrl);
            String response = request(url, arraypairs, 201, "POST");
            JSONObject responseObject = new JSONObject(response);
            Category category = VideoCategoryParser.parse(responseObject);
            return category;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }

    }

    /**
     * Delete the the category.
     *
     * @param category The category object to delete.
     * @throws MySeatApiException
     */
    public void deleteVideoCategory(Category category) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder resultantURL = new StringBuilder();
        // The category id is part of the path; the server expects 204 with no body.
        resultantURL.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("videos/categories/" + category.getId() + "?");
        try {
            resultantURL.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String preparedURL = resultantURL.toString();
        try {
            URL urlObj = new URL(preparedURL);
            request(urlObj, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }


    /**
     * Update the category with the payload.
     *
     * @param category The category to update
     * @param position The position to set. If -1 then ignored.
     * @param title    The title to set. If null or empty then ignored.
     * @throws MySeatApiException
     */
    public void updateVideoCategory(Category category, int position, String title) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder resultantURL = new StringBuilder();
        resultantURL.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("videos/categories/" + category.getId() + "?");
        try {
            resultantURL.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String preparedURl = resultantURL.toString();


        List<Pair<String, String>> arraypair = new ArrayList<Pair<String, String>>();
        if (position != -1) {
            arraypair.add(new Pair<String, String>("position", "" + String.valueOf(position)));
        }

        if (title != null && !title.equals("")) {
            arraypair.add(new Pair<String, String>("title", "" + title));
        }

        try {
            URL url = new URL(preparedURl);
            request(url, arraypair, 200, "PUT");

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns null when the server answers with an empty JSON object. target and advertiserId are
     * URL-encoded.
     */
    public Ad getAd(long teamId, String target, String advertiserId) throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH);

        try {
            requestUrl.append("ads/");
            // Ad parameters come first, so every auth parameter after them starts with "&".
            requestUrl.append("?team_id=").append(teamId);
            requestUrl.append("&target=").append(URLEncoder.encode(target, DEFAULT_CHARSET));
            requestUrl.append("&advertising_id=").append(URLEncoder.encode(advertiserId, DEFAULT_CHARSET));
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("&client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("&oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        try {
            String requestUrlStr = requestUrl.toString();
            URL url = new URL(requestUrlStr);

            String response = request(url, null, 200, "GET");

            JSONObject objectResponse = new JSONObject(response);
            // names() is null only for an object with no keys. An empty {} response therefore
            // means no ad, and null is returned instead of being parsed.
            if (objectResponse.names() == null) {
                return null;
            }

            Ad ad = AdParser.parseAd(objectResponse);
            return ad;
        } catch (JSONException e) {

            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {

            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns null if the response is not valid JSON. The error is printed rather than thrown,
     * unlike the URL error.
     */
    public Tweet getTweet(long tweetId) throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();

        Tweet tweet = null;

        // Build the URL
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("tweets/");
        requestUrl.append(tweetId);
        try {
            // The tweet id ends the path, so the first query parameter starts with "?".
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("?client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("?oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        // Run the request
        try {
            URL url = new URL(requestUrl.toString());
            String response = request(url, null, 200, "GET");
            JSONObject jr = new JSONObject(response);
            tweet = TweetDecoder.decode(jr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            // Shouldn't happen but we have to catch it anyway.
            throw new MySeatApiException("Bad URL", e);
        }

        return tweet;
    }

    public Auction getAuction(long auctionId) throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();

        // Build the URL
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("auctions/");
        requestUrl.append(auctionId);
        try {
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("?client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("?oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        // Run the request
        try {
            URL url = new URL(requestUrl.toString());
            // Round-trip time is measured around the request alone, so it can be used to estimate
            // the server's clock offset below.
            long start = System.currentTimeMillis();
            String response = request(url, null, 200, "GET");
            long end = System.currentTimeMillis();
            long timeToRetrieve = end - start;
            // Taken after the response arrives, so it is the device time at the end of the round
            // trip.
            Calendar currentDate = Calendar.getInstance();
            // A null response yields a null auction instead of a JSON error.
            if (response == null) {
                return null;
            }
            JSONObject jsonAuction = new JSONObject(response);
            Auction auction = AuctionParser.parse(jsonAuction);
            Calendar auctionDate = Calendar.getInstance();
            auctionDate.setTime(auction.getCurrentTime());
            // Assumes the server stamped its time halfway through the round trip. For example, a
            // 400 ms round trip adds 200 ms to the server's reported time.
            double addTime = timeToRetrieve / 2.0;
            // The cast truncates the fraction, so a 401 ms round trip adds 200 ms.
            auctionDate.add(Calendar.MILLISECOND, (int) addTime);
            // Worked example: server time plus 200 ms gives 12:00:00.200, and the device reads
            // 12:00:05.000. The result is -4800, so dateDiff becomes 4800, meaning the device
            // clock is 4.8 s ahead.
            long result = auctionDate.getTimeInMillis() - currentDate.getTimeInMillis();
            auction.setDateDiff(result * -1);
            return auction;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Auction placeBid(Auction auction, int bidAmount) throws MySeatApiException {

        StringBuilder httpRequestUrl = new StringBuilder();

        httpRequestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH)
                .append("events/0/auctions/")
                .append(auction.getId()).append("/bids/")
                .append("?oauth_token=");

        try {
            httpRequestUrl.append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        return submitBid(httpRequestUrl, bidAmount);
    }

    /**
     * Returns null on unparseable JSON instead of throwing.
     */
    public Album getAlbum(long albumId) throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();

        // Build the URL
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("albums/");
        requestUrl.append(albumId);
        try {
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("?client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("?oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        // Run the request
        try {
            URL url = new URL(requestUrl.toString());
            String response = request(url, null, 200, "GET");
            JSONObject json = new JSONObject(response);
            Album album = AlbumParser.parseAlbum(json);
            return album;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns null on unparseable JSON. isPublished is sent as "1" or "0".
     */
    public List<Album> getAlbums(long teamId, boolean isPublished) throws MySeatApiException {
        StringBuilder requestUrl = new StringBuilder();

        // Build the URL
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("albums/");
        try {
            if (authMode.equals(NOBODY_MODE)) {
                requestUrl.append("?client_id=").append(URLEncoder.encode(clientId, DEFAULT_CHARSET));
                requestUrl.append("&client_secret=").append(URLEncoder.encode(clientSecret, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            } else {
                requestUrl.append("?oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                requestUrl.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        // The auth block above already opened the query with "?", so these filters use "&".
        requestUrl.append("&team_id=").append(teamId);
        requestUrl.append("&is_published=").append(isPublished ? "1" : "0");
        try {
            URL url = new URL(requestUrl.toString());
            String response = request(url, null, 200, "GET");

            JSONObject jsonObject = new JSONObject(response);
            JSONArray albumArray = jsonObject.getJSONArray("albums");

            List<Album> albums = new ArrayList<Album>();
            for (int i = 0; i < albumArray.length(); i++) {
                albums.add(AlbumParser.parseAlbum(albumArray.getJSONObject(i)));
            }
            return albums;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Posts the comment's message only; other fields of the passed Comment are not sent.
     */
    public Comment postVideoComment2(Video video, Comment comment) throws MySeatApiException {
        ensureLoggedIn();


        // api/v1/videos/{video_id}/comments/
        String requestUrl = "";
        {
            StringBuilder builder = new StringBuilder();
            builder.append(PROTOCOL)
                    .append("://")
                    .append(HOST)
                    .append(BASE_PATH)
                    .append("videos/")
                    .append(video.getId())
                    .append("/comments/?");

            {
                try {
                    builder.append("oauth_token=")
                            .append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
                } catch (UnsupportedEncodingException e) {
                    throw new MySeatApiException(e);
                }
            }

            requestUrl = builder.toString();
        }

        List<Pair<String, String>> postParams = new ArrayList<Pair<String, String>>();
        postParams.add(new Pair<String, String>("message", comment.getMessage()));

        postParams.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        // Requests that the response hold just the new comment, which CommentParser then reads.
        postParams.add(new Pair<String, String>("only_return_comment", "1"));

        Comment result = null;

        try {
            URL url = new URL(requestUrl);

            String response = request(url, postParams, 201, "POST");
            JSONObject json = new JSONObject(response);
            result = CommentParser.parse(json);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return result;
    }

    /**
     * The path uses this client's userId field as the owner of the friend list, and the given
     * user's id as the friend.
     */
    public void addFriend2(User user) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("users/").append(userId).append("/friends/").append(user.getId()).append("?");
        try {
            requestUrl.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        String url = requestUrl.toString();

        List<Pair<String, String>> postParams = new ArrayList<Pair<String, String>>();
        postParams.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            URL objURL = new URL(url);
            // The response body is ignored; only the 201 status matters.
            request(objURL, postParams, 201, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns the exhibitor parsed from the server response, not the argument.
     */
    public Exhibitor favoriteExhibitor(Exhibitor exhibitor) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(PROTOCOL).append("://").append(HOST).append(BASE_PATH).append("exhibitors/").append(exhibitor.getId()).append("/favorites/?");
        try {
            requestUrl.append("oauth_token=").append(URLEncoder.encode(oauthToken, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
            pairs.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
            String url = requestUrl.toString();
            URL objurl = new URL(url);
            String responce = request(objurl, pairs, 201, "POST");
            JSONObject responceObject = new JSONObject(responce);
            Exhibitor exhibitor2 = ExhibitorParser.Companion.parse(responceObject);
            return exhibitor2;

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }

}
