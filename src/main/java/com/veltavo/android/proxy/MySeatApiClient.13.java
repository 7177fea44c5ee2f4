package com.veltavo.android.proxy;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ProfanityFilter;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.News;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserVideo;
import com.veltavo.android.model.Venue;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.JsonResponseListener;
import com.veltavo.android.model.UserVideoParser;
import com.veltavo.android.model.MemoryParser;
import com.veltavo.android.model.NewsParser;
import com.veltavo.android.model.ListBundle;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the versioned REST API. Every request carries credentials in the query string:
 * client_id, client_secret and device_id while authMode is "nobody", otherwise oauth_token and
 * device_id.
 */
public class MySeatApiClient {

    static final String TAG;
    /**
     * Starts as "nobody", so requests go out with the app credentials until the mode changes. Any
     * value other than "nobody" switches every request to oauth_token.
     */
    private String authMode = "nobody";
    private String oauthToken = "";

    static String clientId;
    static String clientSecret;
    Context context;

    /**
     * Loads the blocked-word list for one team off the UI thread, then passes it to the shared
     * ProfanityFilter on the UI thread.
     */
    private class SwearWordsTask extends AsyncTask<Void, Void, String[]> {
        private long teamId;

        public SwearWordsTask(long teamId) {
            this.teamId = teamId;
        }

        /**
         * The credential query is built before team_id. This is because team_id is always joined
         * with "&", which needs the "?" added in either branch.
         */
        @Override
        protected String[] doInBackground(Void... URL) {
            StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "swearwords/");

            try {
                // An encoding failure is only logged here. The request still goes out with
                // whatever part of the query was built before the failure.
                if (authMode.equals("nobody")) {
                    urlStr.append("?").append("client_id=");
                    urlStr.append(URLEncoder.encode(clientId, "UTF-8"));
                    urlStr.append("&").append("client_secret=");
                    urlStr.append(URLEncoder.encode(clientSecret, "UTF-8"));
                    urlStr.append("&").append("device_id=");
                    urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
                } else {
                    urlStr.append("?").append("oauth_token=");
                    urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
                    urlStr.append("&").append("device_id=");
                    urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlStr.append("&").append("team_id=").append(teamId);

            try {
                URL url = new URL(urlStr.toString());
                String response = request(url, null, 200, "GET");
                // A null response skips parsing and falls through to the empty array. A missing
                // "swear_words" key or a non-array value throws JSONException, which also ends in
                // the empty array.
                if (response != null) {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray jsonArray = jsonResponse.getJSONArray("swear_words");
                    String[] swearWords = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        swearWords[i] = jsonArray.getString(i);
                    }
                    return swearWords;
                }
            } catch (JSONException | MySeatApiException | MalformedURLException e) {
                e.printStackTrace();
            }

            // Every failure path returns an empty array rather than null, so onPostExecute always
            // hands the filter a non-null list. That list may have no words in it.
            return new String[0];
        }

        /**
         * This runs on the UI thread, so the filter is replaced there. With an empty array,
         * setBlockedWords receives zero words.
         */
        @Override
        public void onPostExecute(String[] swearWords) {
            ProfanityFilter.getInstance().setBlockedWords(swearWords);
        }
    }

    /**
     * Fetches one page of team news. Here team_id opens the query with "?", so every credential
     * parameter starts with "&", unlike the other builders. If since is non-null it is sent as
     * max_id, which bounds the page by id. If since is null, the first page is requested.
     */
    public List<News> fetchNewsPage(long teamId, long perPage, Long since) throws MySeatApiException {
        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "news/");
        urlStr.append("?team_id=").append(teamId);
        urlStr.append("&limit=").append(perPage);
        if (since != null) {
            urlStr.append("&max_id=").append(since);
        }
        try {
            if (authMode.equals("nobody")) {
                urlStr.append("&client_id=");
                urlStr.append(URLEncoder.encode(clientId, "UTF-8"));
                urlStr.append("&client_secret=");
                urlStr.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlStr.append("&oauth_token=");
                urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        // A JSON error is logged, and the items parsed before the error are still returned. A bad
        // payload can therefore yield a partial or empty list instead of an exception. A bad URL
        // is rethrown.
        List<News> newsList = new ArrayList<>();
        try {
            final String response = request(new URL(urlStr.toString()), null, 200, "GET");
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray("news");
            for (int i = 0; i < jsonArray.length(); i++) {
                newsList.add(NewsParser.parseNews(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
        return newsList;
    }

    /**
     * Returns the "is_enabled" flag for the team's contest. The team id is a path segment, so the
     * credential block opens the query with "?".
     */
    public boolean isContestEnabled(long teamId) throws MySeatApiException{
        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "contests/");
        urlStr.append(teamId);
        try {
            if (authMode.equals("nobody")) {
                urlStr.append("?client_id=");
                urlStr.append(URLEncoder.encode(clientId, "UTF-8"));
                urlStr.append("&client_secret=");
                urlStr.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlStr.append("?oauth_token=");
                urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }
        try {
            final String response = request(new URL(urlStr.toString()), null, 200, "GET");
            // A null response is reported as an error rather than read as false. A missing or
            // non-boolean "is_enabled" key raises "Bad JSON".
            if (response == null) throw new MySeatApiException("Empty response");
            JSONObject jsonResponse = new JSONObject(response);
            return jsonResponse.getBoolean("is_enabled");
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * The coordinates are passed as an already formed "&latitude=..&longitude=.." fragment,
     * together with 50. For example, 45.5 and -73.6 become "&latitude=45.5&longitude=-73.6", using
     * Double.toString.
     */
    public Pair<List<Venue>, List<Venue>> fetchVenues(double latitude, double longitude) throws MySeatApiException {
        return loadVenues("&latitude=" + latitude + "&longitude=" + longitude, 50);
    }

    public List<CarouselItem> fetchCarouselItems(long teamId) throws MySeatApiException {
        return getCarouselItems(teamId, true);
    }

    /**
     * Gets the first page of news, because since is null and so no max_id is sent.
     */
    public List<News> fetchNews(long teamId, long perPage) throws MySeatApiException {
        return fetchNewsPage(teamId, perPage, null);
    }

    /**
     * Fetches who is seated at an event, grouped under four fixed keys read from the "seating"
     * object, plus the "location" memories. The URL already ends in "?", so the first credential
     * has no separator.
     */
    public Pair<Map<String, List<User>>, List<Memory>> fetchEventUsers(Event event) throws MySeatApiException {
        String url = "https://api.fanhub.example/api/v1/" + "events/" + event.getId() + "/" + "users/" + "?";
        StringBuilder urlStr = new StringBuilder(url);
        try {
            if (authMode.equals("nobody")) {
                urlStr.append("client_id=");
                urlStr.append(URLEncoder.encode(clientId, "UTF-8"));
                urlStr.append("&client_secret=");
                urlStr.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlStr.append("oauth_token=");
                urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            final String response = request(new URL(urlStr.toString()), null, 200, "GET");
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject jsonSeating = jsonResponse.getJSONObject("seating");
            // The map always holds exactly these four keys in this order of insertion. Each list
            // comes from parseUsers, so what happens with a missing key depends on that helper.
            Map<String, List<User>> users = new HashMap<>();
            users.put("friends", parseUsers(jsonSeating, "friends"));
            users.put("follows", parseUsers(jsonSeating, "follows"));
            users.put("others", parseUsers(jsonSeating, "others"));
            users.put("privates", parseUsers(jsonSeating, "privates"));
            // "location" must be an array. If it is missing, the call fails with "Bad JSON" even
            // when the seating data parsed.
            JSONArray jsonLocation = jsonResponse.getJSONArray("location");
            List<Memory> locations = new ArrayList<>();
            for (int i = 0; i < jsonLocation.length(); i++) {
                locations.add(MemoryParser.parseMemory(jsonLocation.getJSONObject(i)));
            }
            return Pair.create(users, locations);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Same four user groups as for events, but read from the top-level object instead of from a
     * "seating" object. This call has no location list.
     */
    public Map<String, List<User>> fetchGameUsers(Game game) throws MySeatApiException {
        String url = "https://api.fanhub.example/api/v1/" + "games/" + game.getId() + "/" + "users/" + "?";
        StringBuilder urlStr = new StringBuilder(url);
        try {
            if (authMode.equals("nobody")) {
                urlStr.append("client_id=");
                urlStr.append(URLEncoder.encode(clientId, "UTF-8"));
                urlStr.append("&client_secret=");
                urlStr.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlStr.append("oauth_token=");
                urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            final String response = request(new URL(urlStr.toString()), null, 200, "GET");
            JSONObject jsonResponse = new JSONObject(response);
            Map<String, List<User>> users = new HashMap<>();
            users.put("friends", parseUsers(jsonResponse, "friends"));
            users.put("follows", parseUsers(jsonResponse, "follows"));
            users.put("others", parseUsers(jsonResponse, "others"));
            users.put("privates", parseUsers(jsonResponse, "privates"));
            return users;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Passes a null second argument to createLivestreamProvision, so the result is that method's
     * JSON for the game.
     */
    public JSONObject fetchDetails(long gameId) throws MySeatApiException {
        return createLivestreamProvision(gameId, null);
    }

    /**
     * Switches to token authentication before saving. Otherwise the saved session would still
     * carry the "nobody" mode. The Facebook session is logged out as part of the switch.
     */
    public void setRegularUser() {
        authMode = "regular";
        FacebookShareHelper.logoutFacebook();
        saveSession();
    }

    /**
     * Posts a live request for a livestream and expects status 201. The response body is ignored.
     * Only oauth_token is sent, whatever authMode is, and no login check is made first.
     */
    public void createLiveRequest(long livestreamId) throws MySeatApiException {
        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "livestreams/");
        try {
            urlStr.append(livestreamId).append("/");
            urlStr.append("liverequests/").append("?");
            urlStr.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            request(new URL(urlStr.toString()), null, 201, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Creates a user video record and expects 201. Null filename and url are sent as empty
     * strings, so both keys are always present. Rotation is only sent when it is non-null.
     */
    public UserVideo createUserVideo(String filename, String type, String url, String rotation) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "uservideos/");
        try {
            urlStr.append("?").append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        List<Pair<String, String>> params = new ArrayList<>();
        if (filename != null)
            params.add(Pair.create("filename", filename));
        else
            params.add(Pair.create("filename", ""));

        if (url != null)
            params.add(Pair.create("url", url));
        else
            params.add(Pair.create("url", ""));

        // Type is added as given, with no null substitution, unlike filename and url.
        params.add(Pair.create("type", type));

        if (rotation != null) {
            params.add(Pair.create("rotation", rotation));
        }

        try {
            final String response = request(new URL(urlStr.toString()), params, 201, "POST");
            return UserVideoParser.parseUserVideo(new JSONObject(response));

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Runs a GET off the UI thread and reports the result to the listener on the UI thread. The
     * error is kept in a field, because doInBackground can only return the JSON.
     */
    private class JsonCallbackTask extends AsyncTask<Void, Void, JSONObject> {
        private String url;
        private JsonResponseListener listener;
        private MySeatApiException e;

        public JsonCallbackTask(String url, JsonResponseListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Cleared at the start, so an error left over from an earlier run cannot be reported
            // on a later successful one.
            e = null;
            try {
                URL apiUrl = new URL(url);
                String response = sendHttpRequest(apiUrl, null, 200, "GET");
                return new JSONObject(response);

            } catch (MySeatApiException e) {
                this.e = e;
            } catch (MalformedURLException e) {
                // URL and JSON errors are wrapped, so the listener only ever receives a
                // MySeatApiException.
                this.e = new MySeatApiException(e);
            } catch (JSONException e) {
                this.e = new MySeatApiException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            // A cancelled task calls neither onResponse nor onError, so the listener hears nothing
            // at all.
            if (!isCancelled()) {
                if (e == null) {
                    listener.onResponse(result);

                } else {
                    listener.onError(e);
                }
            }
        }
    }

    /**
     * Updates a concert with PUT and expects 200. The id is in both the path and the body.
     */
    public JSONObject updateConcert(Concert concert, Long teamId, Long id) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "concerts/" + id + "?oauth_token=");
        try {
            urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        List<Pair<String, String>> params = new ArrayList<>();

        params.add(Pair.create("title", concert.getTitle()));

        SimpleDateFormat dateFormat;
        String strDate;
        // Dates are formatted as "yyyy-MM-dd HH:mm:ss" in GMT, not device time. For example, 20:00
        // in UTC-5 is sent as "01:00:00" on the next day. The fixed locale keeps the digits and
        // format independent of the device language.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        params.add(Pair.create("id", String.valueOf(id)));
        params.add(Pair.create("datetime", dateFormat.format(concert.getDatetime())));
        params.add(Pair.create("team_id", String.valueOf(teamId)));
        params.add(Pair.create("venue_name", concert.getVenueName()));
        params.add(Pair.create("venue_address", concert.getVenueAddress()));
        params.add(Pair.create("venue_city", concert.getVenueCity()));
        params.add(Pair.create("venue_state", concert.getVenueCity()));
        params.add(Pair.create("note", concert.getNote()));
        params.add(Pair.create("tickets_url", concert.getTicketsUrl()));

        // The picture id is only sent when a picture is attached. Without one, the picture_id
        // field is left out of the body.
        if (concert.getPicture() != null) {
            strDate = String.valueOf(concert.getPicture().getId());
            params.add(Pair.create("picture_id", strDate));
        }

        try {
            final String response = request(new URL(urlStr.toString()), params, 200, "PUT");
            return new JSONObject(response);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Updates a video with PUT and expects 200. The booleans are sent as "1" or "0". The user
     * video id and the description are only sent when present.
     */
    public JSONObject updateVideo(Video video, UserVideo userVideo, Long teamId, Picture picture, String thumbnail) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/");
        try {
            urlStr.append("videos/" + video.getId() + "?").append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        if (userVideo != null)
            params.add(Pair.create("user_video_id", String.valueOf(userVideo.getId())));

        params.add(Pair.create("title", video.getTitle()));
        params.add(Pair.create("team_id", String.valueOf(teamId)));
        params.add(Pair.create("guid", video.getGuid()));
        params.add(Pair.create("categories", video.getCategories()));
        if (video.isMembersOnly()) {
            params.add(Pair.create("is_members_only", String.valueOf(1)));
        } else {
            params.add(Pair.create("is_members_only", String.valueOf(0)));
        }
        if (video.isPublished()) {
            params.add(Pair.create("visible", String.valueOf(1)));
        } else {
            params.add(Pair.create("visible", String.valueOf(0)));
        }

        // A picture id takes precedence over a thumbnail filename. At most one of the two is sent,
        // and neither is sent when both are null.
        if (picture != null) {
            params.add(Pair.create("thumbnail_picture_id", String.valueOf(picture.getId())));
        } else if (thumbnail != null) {
            params.add(Pair.create("thumbnail_filename", thumbnail));
        }

        if(video.getDescription() != null){
            params.add(Pair.create("description",video.getDescription()));
        }

        try {
            final String response = request(new URL(urlStr.toString()), params, 200, "PUT");
            return new JSONObject(response);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Fetches result tables for a team and athlete. If year is -1, the year filter is left out.
     */
    public ListBundle fetchResults(long teamId, long playerId, int year) throws MySeatApiException {
        String url = "https://api.fanhub.example/api/v1/" + "results/" + "?";
        StringBuilder urlStr = new StringBuilder(url);
        try {
            if (authMode.equals("nobody")) {
                urlStr.append("client_id=");
                urlStr.append(URLEncoder.encode(clientId, "UTF-8"));
                urlStr.append("&client_secret=");
                urlStr.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlStr.append("oauth_token=");
                urlStr.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlStr.append("&device_id=");
                urlStr.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // These parameters are appended after the credential block, which already opened the query
        // with "?", so each one starts with "&".
        urlStr.append("&team_id=").append(teamId);
        urlStr.append("&athlete_id=").append(playerId);

        if (year != -1) {
            urlStr.append("&year=").append(year);
        }

        try {
            final String response = request(new URL(urlStr.toString()), null, 200, "GET");
            JSONObject jsonResponse = new JSONObject(response);
            List<String> fields = new ArrayList<>();
            JSONArray jsonFields = jsonResponse.getJSONArray("fields");
            for (int i = 0; i < jsonFields.length(); i++) {
                fields.add(jsonFields.getString(i));
            }
            List<Map<String, String>> results = new ArrayList<>();
            JSONArray jsonResults = jsonResponse.getJSONArray("results");
            // Each row becomes a map of every key in the row to that value as a string, via
            // getString. An empty row object makes names() return null, which fails on length().
            for (int i = 0; i < jsonResults.length(); i++) {
                Map<String, String> rowData = new HashMap<>();
                for (int j = 0; j < jsonResults.getJSONObject(i).names().length(); j++) {
                    rowData.put(jsonResults.getJSONObject(i).names().getString(j), jsonResults.getJSONObject(i).getString(jsonResults.getJSONObject(i).names().getString(j)));
                }
                results.add(rowData);
            }
            // "years" lists the years the server offers for this query. It is returned alongside
            // the table, whatever year was requested.
            List<Integer> years = new ArrayList<>();
            JSONArray jsonYears = jsonResponse.getJSONArray("years");
            for (int i = 0; i < jsonYears.length(); i++) {
                years.add(jsonYears.getInt(i));
            }
            return new ListBundle(fields, results, years);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Exchanges an authorization code for a LinkedIn access token through the API, using POST with
     * the parameters in the query and expecting 200. The user must be logged in.
     */
    public JSONObject fetchLinkedinAccessToken(String code) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder urlStr = new StringBuilder("https://api.fanhub.example/api/v1/" + "linkedin/" + "oauth/" + "accessToken");
        urlStr.append("?code=").append(code);
        try {
            urlStr.append("&oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            final String response = request(new URL(urlStr.toString()), null, 200, "POST");
            return new JSONObject(response);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }
}
