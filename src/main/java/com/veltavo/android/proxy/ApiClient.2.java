package com.veltavo.android.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.model.Country;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Notification;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PushNotification;
import com.veltavo.android.model.Venue;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.NotificationParser;
import com.veltavo.android.model.ApiRequest;
import com.veltavo.android.model.PaymentParser;
import com.veltavo.android.model.PredictionParser;
import com.veltavo.android.model.CountryDecoder;
import com.veltavo.android.model.EventDecoder;
import com.veltavo.android.model.PushNotificationParser;
import com.veltavo.android.model.MemoryParser;
import com.veltavo.android.model.Category;
import com.veltavo.android.model.VideoCategoryParser;
import com.veltavo.gherbo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the app's REST API. Every call builds its query string by hand and passes the URL to
 * request(), which checks for the expected status code. JSON and URL failures are wrapped in
 * MySeatApiException.
 */
public class ApiClient {

    static final String TAG;
    private static final String API_BASE_URL = "https://api.seatapp.example/api/v1/";
    private static final String NOTIFICATIONS = "pushnotifications/";
    private static final String PREDICTIONS = "predictions/";
    private static final String USERS = "users/";
    private static final String VIDEOS = "videos/";

    static String clientId;
    static String clientSecret;

    Context context;

    private String authMode = "nobody";

    private String oauthToken = "";

    /**
     * Pages through a user's notifications. Requires a login, and oauth_token and device_id are
     * always present in the query.
     */
    public List<Notification> getNotifications(long userId, Long minId, Integer limit) throws MySeatApiException {
        ensureLoggedIn();
        URL url;
        StringBuilder builder = new StringBuilder(API_BASE_URL);
        try {
            // Every value is URL-encoded as UTF-8. The encoding exception is wrapped, not thrown
            // as is.
            builder.append(USERS).append(userId).append("/notifications/").append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            builder.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // minId is sent as max_id.
        if (minId != null) {
            builder.append("&max_id=");
            builder.append(minId);
        }

        if (limit != null) {
            builder.append("&limit=");
            builder.append(limit);
        } else {
            // When no limit is given, the page size is 20.
            builder.append("&limit=20");
        }

        try {
            url = new URL(builder.toString());
            String response = request(url, null, 200, "GET");
            JSONObject json = new JSONObject(response);
            JSONArray notificationsJson = json.getJSONArray("notifications");

            List<Notification> notifications = new ArrayList<Notification>();

            for (int i = 0; i < notificationsJson.length(); ++i) {
                notifications.add(NotificationParser.parseNotification(notificationsJson.getJSONObject(i)));
            }

            return notifications;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public ArrayList<Category> getVideoCategories(Long categoryId) throws MySeatApiException {
        URL url;
        StringBuilder builder = new StringBuilder(API_BASE_URL);

        // categoryId is sent as team_id in the query, and also as a request parameter.
        builder.append(VIDEOS).append("categories/").append("?team_id=").append(categoryId);

        try {

            // With authMode "nobody" the app identifies itself with client_id and client_secret.
            // Otherwise the user's oauth_token is sent. device_id is sent in both cases.
            if (authMode.equals("nobody")) {
                builder.append("&").append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                builder.append("&").append("client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                builder.append("&").append("device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                builder.append("&").append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                builder.append("&").append("device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        String urlStr = builder.toString();

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("team_id", String.valueOf(categoryId)));

        try {
            url = new URL(urlStr);
            String response = request(url, params, 200, "GET");
            JSONObject json = new JSONObject(response);

            ArrayList<Category> categories = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("video_categories");
            for (int i = 0; i < jsonArray.length(); ++i) {
                categories.add(VideoCategoryParser.parse(jsonArray.getJSONObject(i)));
            }
            return categories;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * POSTs a new memory and expects 201. Optional fields are added only when they have a value.
     * The game, event, venue and seat fields come from the memory or the status, and each may be
     * absent. Requires a login.
     */
    public Memory createMemory(Memory memory, String visibility, boolean isGameCheckIn, com.veltavo.android.model.Status status, long userId, long eventId) throws
            MySeatApiException {
        // ensureLoggedIn runs before any URL is built, so a logged-out call makes no request.
        ensureLoggedIn();
        URL url;

        StringBuilder builder = new StringBuilder(API_BASE_URL);
        try {
            builder.append("memories/").append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        String urlStr = builder.toString();

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        if (memory.getGame() != null) {
            String mygameId = String.valueOf(memory.getGame().getId());
            params.add(new Pair<String, String>("game_id", mygameId));
        }

        if (memory.getEvent() != null) {
            String myeventId = String.valueOf(memory.getEvent().getId());
            params.add(new Pair<String, String>("event_id", myeventId));
        } else {
            // The memory's own event takes precedence. The eventId argument is used only when the
            // memory has none and eventId is positive.
            if (eventId > 0) {
                String myeventId = String.valueOf(eventId);
                params.add(new Pair<String, String>("event_id", myeventId));
            }
        }

        params.add(new Pair<String, String>("visibility", visibility));
        params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        if (userId > 0) {
            String myuserId = String.valueOf(userId);
            params.add(new Pair<String, String>("user_id", myuserId));
        }

        List<Picture> pictures = memory.getPictures();
        List<PendingMedia> pendingMedia = memory.getPendingMediaList();

        // Add picture
        if (pictures != null && pictures.size() > 0) {
            List<String> pids = new ArrayList<>();
            for (Picture pic : pictures) {
                for (PendingMedia pm : pendingMedia) {
                    // A picture is kept when it has no pending local path, or when some pending
                    // media item has the same local path. The break adds each picture id at most
                    // once. With an empty pending list nothing is added, and picture_id is still
                    // sent, as an empty string.
                    if (pic.getLocalPathWhenPending() == null || pic.getLocalPathWhenPending().equals("")
                            || pm.getLocalPath().equals(pic.getLocalPathWhenPending())) {
                        pids.add(String.valueOf(pic.getId()));
                        break;
                    }
                }
            }
            // Ids are joined with commas, so pictures 12 and 40 become "12,40".
            params.add(new Pair<String, String>("picture_id", TextUtils.join(",", pids)));
        }

        String message = memory.getMessage();

        if (message != null && message.length() != 0) {
            params.add(new Pair<String, String>("message", message));
        }

        double lat = memory.getLatitude();
        double lon = memory.getLongitude();

        // Coordinates are sent only when both are non-zero. A fix with either value exactly 0 is
        // left out.
        if (lat != 0 && lon != 0) {
            String stLatitude = String.valueOf(lat);
            String stLongitude = String.valueOf(lon);
            params.add(new Pair<String, String>("latitude", stLatitude));
            params.add(new Pair<String, String>("longitude", stLongitude));
        }

        Venue venue = memory.getVenue();

        if (venue != null) {
            // venue_id is preferred. The venue name is sent only when the id is null or empty.
            String vid = venue.getId();
            if (vid != null && vid.length() != 0) {
                params.add(new Pair<String, String>("venue_id", vid));
            } else {
                String vname = venue.getName();
                params.add(new Pair<String, String>("venue_name", vname));
            }
        }

        // is_joined is always sent, as "1" or "0". skip_add_game goes along only in the "1" case.
        String isGameCheckInKey = "is_joined";
        String isGameCheckInVal = "";

        if (isGameCheckIn) {
            isGameCheckInVal = "1";
        } else {
            isGameCheckInVal = "0";
        }
        params.add(new Pair<String, String>(isGameCheckInKey, isGameCheckInVal));

        // add the skip_add_game flag if the memory has game_check_in.
        if (isGameCheckIn) {
            params.add(new Pair<String, String>("skip_add_game", "1"));
        }

        // Section, row and seat are each sent only when non-null and non-empty.
        if (status != null) {
            if (status.getSection() != null && status.getSection().length() > 0) {
                params.add(new Pair<String, String>("section", status.getSection()));
            }

            if (status.getRow() != null && status.getRow().length() > 0) {
                params.add(new Pair<String, String>("row", status.getRow()));
            }

            if (status.getSeat() != null && status.getSeat().length() > 0) {
                params.add(new Pair<String, String>("seat", status.getSeat()));
            }
        }

        if (memory.isMembersOnly()) {
            params.add(new Pair<String, String>("is_members_only", "1"));
        }
        params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            url = new URL(urlStr);
            String response = request(url, params, 201, "POST");
            JSONObject json = new JSONObject(response);
            return MemoryParser.parse(json);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * POSTs paymentJson as JSON to the hosted orders endpoint under the base taken from
     * GameConfig, using HTTP Basic auth. A 404 is reported as an unknown customer profile.
     */
    public ApiRequest submitHostedOrder(JSONObject paymentJson) throws MySeatApiException {
        String url = GameConfig.getHelpUrl(context);
        String username = GameConfig.getContactUrl(context);
        String password = GameConfig.getPrivacyUrl(context);

        StringBuilder builder = new StringBuilder(url);
        builder.append("/hosted/v1/orders");

        // The Basic credential is base64 of "username:password". NO_WRAP keeps line breaks out of
        // the header value.
        String base64 = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        HttpsURLConnection urlConnection = null;

        try {
            URL urlObj = new URL(builder.toString());
            urlConnection = (HttpsURLConnection) urlObj.openConnection();

            urlConnection.setRequestProperty("User-Agent", this.getUserAgent());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(50000);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            String postData = paymentJson.toString();
            // Fixed-length streaming needs the exact number of body bytes before the body is
            // written. This count must match what the writer sends.
            int lengthInBytes = postData.getBytes().length;

            urlConnection.setFixedLengthStreamingMode(lengthInBytes);

            OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            stream.close();

            // Error responses carry their body on the error stream.
            InputStream in;
            // For 4xx and 5xx responses getInputStream throws. The body is then read from the
            // error stream instead.
            try {
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (IOException e) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            }

            // The status code is read after the body stream is opened, so the request has already
            // been sent at this point.
            int responseCode = urlConnection.getResponseCode();

            InputStreamReader ins = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(ins);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            in.close();

            String response = checkResponse(responseCode, 200, sb.toString());

            // A 404 means netbanx does not know the customer profile.
            if (response == null && responseCode == 404) {
                String profileId = paymentJson.getString("profile");
                Log.e(TAG, "404 from netbanx for profile: " + profileId);
                throw new MySeatApiException(404, "Error: unknown customer profile");
            }

            JSONObject json = new JSONObject(response);
            return PaymentParser.parsePayment(json);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (IOException e) {
            throw new MySeatApiException(context.getResources().getString(R.string.ioexception_message), e);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Reads the bundled countries.json asset, which needs no network. This method never throws. A
     * missing or unreadable asset gives an empty result, and bad JSON gives the countries decoded
     * so far, possibly none.
     */
    public List<Country> getCountries()  {
        String result = "";
        try {
            InputStream in = this.context.getAssets().open("countries.json");
            if ( in != null ) {
                InputStreamReader ins = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(ins);
                StringBuilder sb = new StringBuilder();
                String line ;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();
                in.close();
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "File not found: " + ex.toString());
        } catch (IOException ex) {
            Log.e(TAG, "Cannot read file: " + ex.toString());
        }

        List<Country> ret = new ArrayList<>();
        try {
            // When reading failed, result is still "". Parsing it throws, so the returned list
            // stays empty.
            JSONObject json = new JSONObject(result);
            JSONArray items = json.getJSONArray("countries");
            for (int i = 0; i < items.length(); i++) {
                ret.add(CountryDecoder.decode(items.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
         return ret;
    }

    public Prediction getPrediction(long predictionId) throws MySeatApiException {
        URL url;
        StringBuilder builder = new StringBuilder(API_BASE_URL);

        // The path ends with "?", so the first auth parameter is appended without "&".
        builder.append(PREDICTIONS).append(predictionId).append("?");

        try {
            if (authMode.equals("nobody")) {
                builder.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                builder.append("&").append("client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                builder.append("&").append("device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                builder.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                builder.append("&").append("device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            url = new URL(builder.toString());
            String response = request(url, null, 200, "GET");
            JSONObject json = new JSONObject(response);

            return PredictionParser.parse(json);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Forwards to fetchVideos with null for the two filters after teamId.
     */
    public Pair<List<String>, List<Video>> getVideos(long teamId, long maxId, boolean includeTitles, Boolean includeCategories) throws MySeatApiException {
        return this.fetchVideos(teamId, null, null, maxId, includeTitles, false, includeCategories, true);
    }

    /**
     * Uploads the image at imagePath as a picture of type "memory".
     */
    public Picture getMemoryPicture(String imagePath, int imageWidth, int imageHeight) throws MySeatApiException {
        return uploadPictureOfType(imagePath, imageWidth, imageHeight, "memory");
    }

    /**
     * Creates a notification when its id is null or not positive, and updates that id otherwise.
     * The path, method and expected code all depend on this same test.
     */
    public PushNotification savePushNotification(PushNotification pushNotification, Long maxId, String includeTitles, String includeCategories, boolean
        fetchPicture) throws MySeatApiException {
        ensureLoggedIn();
        URL url;
        StringBuilder builder = new StringBuilder(API_BASE_URL);
        try {
            builder.append(NOTIFICATIONS);

            // A positive id is appended to the path so the request addresses the existing
            // notification.
            if (pushNotification.getId() != null && pushNotification.getId() > 0)
                builder.append(pushNotification.getId());

            builder.append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        String urlStr = builder.toString();

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        // maxId, when given, is sent as team_id.
        if (maxId != null) {
            params.add(new Pair<String, String>("team_id", String.valueOf(maxId)));
        }

        params.add(new Pair<String, String>("message", pushNotification.getMessage()));

        if (includeTitles != null && !includeTitles.equals("")) {
            params.add(new Pair<String, String>("target_type", includeTitles));
        }

        // target_data is always present, as an empty string when there is no value.
        if (includeCategories != null && !includeCategories.equals("")) {
            params.add(new Pair<String, String>("target_data", includeCategories));
        } else {
            params.add(new Pair<String, String>("target_data", ""));
        }

        params.add(new Pair<String, String>("audience", pushNotification.getAudience()));

        // audience_extra is sent only for the "event_subscribers" audience. The audience must be
        // non-null here, because equals is called on it.
        if (pushNotification.getAudience().equals("event_subscribers")) {
            params.add(new Pair<String, String>("audience_extra", String.valueOf(pushNotification.getAudienceExtra())));
        }

        // fetchPicture selects scheduled delivery. Only in that case is a real scheduled_date
        // sent; otherwise it is sent as an empty string.
        String deliver = fetchPicture ? "scheduled" : "manual";
        params.add(new Pair<String, String>("delivery", deliver));

        if (fetchPicture) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // The date is formatted through DateUtils as a UTC date-time.
            String scheduledDate = DateUtils.formatUtcDateTime(pushNotification.getScheduledDate());
            params.add(new Pair<String, String>("scheduled_date", scheduledDate));
        } else {
            params.add(new Pair<String, String>("scheduled_date", ""));
        }

        try {
            url = new URL(urlStr);
            int expectedResponseCode = 201;
            String withMethod = "POST";
            // An update uses PUT and expects 200. A create uses POST and expects 201.
            if (pushNotification.getId() != null && pushNotification.getId() > 0) {
                expectedResponseCode = 200;
                withMethod = "PUT";
            }
            String response = request(url, params, expectedResponseCode, withMethod);
            JSONObject json = new JSONObject(response);
            return PushNotificationParser.parser.parse(json);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    public Pair<Event, Event> getCurrentEvents(long teamId) throws MySeatApiException {

        URL url;
        StringBuilder builder = new StringBuilder(API_BASE_URL);

        // As in getPrediction, the first auth parameter follows "?" directly.
        builder.append("events/").append("current?");

        try {
            if (authMode.equals("nobody")) {
                builder.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                builder.append("&").append("client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                builder.append("&").append("device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                builder.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                builder.append("&").append("device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // team_id comes after the auth parameters, so the leading "&" is correct here.
        builder.append("&").append("team_id=").append(teamId);

        String urlStr = builder.toString();

        try {
            url = new URL(urlStr);
            String response = request(url, null, 200, "GET");
            JSONObject json = new JSONObject(response);

            Event active = null;
            Event highlight = null;
            // isNull covers both a missing key and a JSON null. Either element of the returned
            // pair may therefore be null.
            if (!json.isNull("active_event")) {
                active = EventDecoder.decode(json.getJSONObject("active_event"));
            }
            if (!json.isNull("highlighted_event")) {
                highlight = EventDecoder.decode(json.getJSONObject("highlighted_event"));
            }

            return new Pair<Event, Event>(active, highlight);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

}
