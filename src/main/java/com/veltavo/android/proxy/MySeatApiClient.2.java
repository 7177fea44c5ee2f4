package com.veltavo.android.proxy;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.Pair;

import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.veltavo.android.MySeatApplication;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PredictionChoice;
import com.veltavo.android.model.PredictionLeader;
import com.veltavo.android.model.PredictionPoints;
import com.veltavo.android.model.PredictionPrize;
import com.veltavo.android.model.PromoPopup;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserPrediction;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.VideoParser;
import com.veltavo.android.model.PictureParser;
import com.veltavo.android.model.PredictionChoiceParser;
import com.veltavo.android.model.EventPredictions;
import com.veltavo.android.model.PredictionParser;
import com.veltavo.android.model.PredictionLeaderParser;
import com.veltavo.android.model.PredictionPointsParser;
import com.veltavo.android.model.PredictionPrizeDecoder;
import com.veltavo.android.model.PromoPopupParser;
import com.veltavo.android.model.EventDecoder;
import com.veltavo.android.model.UserPredictionMapper;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {
    static final String TAG;
    static String clientId;
    static String clientSecret;
    public static String pendingEmail;
    public static String pendingName;
    public static String facebookTokenForBusiness;
    private User currentUser;
    Context context;
    private String authMode = "nobody";
    private String oauthToken = "";
    private List<String> categories;

    /**
     * Loads the choices of one prediction together with the current user's picks. The path ends in
     * "/?" so the auth parameters below can follow directly.
     */
    public Pair<List<PredictionChoice>, List<UserPrediction>> getPredictionChoices(long predictionId) throws MySeatApiException {
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("predictions");
        sUrl.append("/");
        sUrl.append(predictionId);
        sUrl.append("/");
        sUrl.append("choices");
        sUrl.append("/");
        sUrl.append("?");

        try {
            // "nobody" means no user is signed in, so the app's client credentials identify the
            // caller. Any other mode sends the OAuth token instead, even while it is still the
            // empty default.
            if (authMode.equals("nobody")) {
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to happen. It is wrapped so
            // callers only ever deal with MySeatApiException.
            throw new MySeatApiException(e);
        }

        try {
            String response = request(new URL(sUrl.toString()), null, 200, "GET");
            JSONObject predictionRet = new JSONObject(response);
            // Both arrays are required. If either key is missing, getJSONArray throws and the call
            // fails as Bad JSON rather than returning partial lists.
            JSONArray predictionchoiceArr = predictionRet.getJSONArray("prediction_choices");
            List<PredictionChoice> choices = new ArrayList<>();
            for (int i = 0; i < predictionchoiceArr.length(); i++) {
                JSONObject pchoiceObj = predictionchoiceArr.getJSONObject(i);
                PredictionChoice pchoice = PredictionChoiceParser.parse(pchoiceObj);
                choices.add(pchoice);
            }

            JSONArray userPredictionArr = predictionRet.getJSONArray("user_predictions");
            List<UserPrediction>  userPredictions = new ArrayList<UserPrediction>();
            for (int j = 0; j < userPredictionArr.length(); j++) {
                JSONObject userPredictionObj = userPredictionArr.getJSONObject(j);
                UserPrediction userPrediction = UserPredictionMapper.map(userPredictionObj);
                userPredictions.add(userPrediction);
            }
            // The first element holds the choices and the second the user predictions, each in
            // server order.
            return new Pair(choices, userPredictions);

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Picture uploadMemoryPicture(String filepath, int width, int height, long userId) throws MySeatApiException {
        return uploadPicture(filepath, width, height, "memory", userId);
    }

    /**
     * Creates or updates a sponsored post depending on its id. An id above zero goes into the path
     * so the request addresses the existing post.
     */
    public JSONObject saveSponsoredPost(SponsoredPost Post, Long teamId, String targetType, String targetData) throws MySeatApiException {
        // Throws before any request is built when no user is signed in, because this endpoint
        // takes only an OAuth token.
        ensureLoggedIn();

        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("sponsoredposts");
        sUrl.append("/");

        try {
            if (Post.getId() > 0) {
                sUrl.append(Post.getId());
            }
            sUrl.append("?");
            sUrl.append("oauth_token=");
            sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
            sUrl.append("&");
            sUrl.append("device_id=");
            sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
        if (teamId != null)
            data.add(new Pair("team_id", String.valueOf(teamId)));
        data.add(new Pair("target_text", Post.getTargetText()));
        data.add(new Pair("message", Post.getMessage()));
        // Booleans are sent as "1" or "0", the same encoding the query flags in this class use.
        data.add(new Pair("comments_enabled", Post.getCommentsEnabled() ? "1" : "0"));
        data.add(new Pair("is_members_only", Post.isMembersOnly() ? "1" : "0"));
        // Expiry is sent as a UTC date-time string, so the server does not depend on the device
        // time zone.
        data.add(new Pair("expiry", DateUtils.formatUtcDateTime(Post.getExpiry())));
        // An empty target type is left out entirely.
        if (targetType != null && !targetType.equals(""))
            data.add(new Pair("target_type", targetType));
        // Target data, unlike target type, is always sent, as an empty string when absent.
        if (targetData != null && !targetData.equals(""))
            data.add(new Pair("target_data", targetData));
        else
            data.add(new Pair("target_data", ""));
        if (Post.getPicture() != null)
            data.add(new Pair("picture_id", String.valueOf(Post.getPicture().getId())));
        // The event is sent only when creating a post. An existing post keeps the event it was
        // created with.
        if (Post.getId() <= 0) {
            data.add(new Pair("event_id", String.valueOf(Post.getEventId())));
        }

        if (Post.getPicture() != null)
            data.add(new Pair("picture_id", String.valueOf(Post.getPicture().getId())));

        try {
            String method;
            int expectedStatus;
            // An id of exactly 0 is a create: POST, expecting 201 Created. Every other id is an
            // update: PUT, expecting 200.
            if (Post.getId() == 0) {
                method = "POST";
                expectedStatus = 201;
            } else {
                method = "PUT";
                expectedStatus = 200;
            }
            // request throws when the status differs from the expected one, so reaching the parse
            // means the save succeeded.
            String response = request(new URL(sUrl.toString()), data, expectedStatus, method);
            JSONObject createdPost = new JSONObject(response);
            return createdPost;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * This field can be null, and fetchVideos does not assign it; fetchVideos returns its
     * categories inside the pair instead.
     */
    public List<String> getCategories() {
        return categories;
    }

    /**
     * First page of videos: no max_id cursor, items still being processed excluded, and no
     * user-video filter.
     */
    public Pair<List<String>, List<Video>> getVideos(long teamId, String category, long limit, boolean includePublished, boolean includeComments) throws MySeatApiException {
        return fetchVideos(teamId, category, null, limit, false, includePublished, null, includeComments);
    }

    /**
     * Later pages pass the smallest id already shown as startFrom, which becomes the max_id
     * cursor.
     */
    public Pair<List<String>, List<Video>> getVideosPage(long team_id, String category, Long startFrom, long count, boolean includeAll, boolean includePublished) throws MySeatApiException {
        return fetchVideos(team_id, category, startFrom, count, includeAll, includePublished, null, false);
    }

    /**
     * A userId of 0 leaves user_id out of the upload body.
     */
    public Picture uploadPictureOfType(String filepath, int width, int height, String type) throws MySeatApiException {
        return uploadPicture(filepath, width, height, type, 0);
    }

    /**
     * Reads email, name and business token from Facebook, then creates the user on the API with
     * client credentials, since there is no user token yet.
     */
    public void signUpWithFacebook(LoginResult result) throws MySeatApiException {
        //Fetch user information from Facebook
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The Graph request below runs synchronously on the calling thread. Lifting the thread
        // policy keeps StrictMode from rejecting network access on this thread.
        StrictMode.setThreadPolicy(policy);
        // The callback stores its results in the static pending fields, which the checks after the
        // request read back.
        GraphRequest request = GraphRequest.newMeRequest(result.a(), (object, response) -> {
            try {
                pendingEmail = object.getString("email");
                pendingName = object.getString("name");
                facebookTokenForBusiness = object.getString("token_for_business");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email,name,token_for_business");
        request.setParameters(parameters);
        request.g();
        // Sign-up stops here unless both email and name were filled in. Both are required fields
        // in the body below.
        if(pendingEmail == null || pendingEmail.equals("")){
            Log.e("Facebook Signup","User has invalid email address associated with account");
            throw new MySeatApiException("There was a problem contacting Facebook");
        }
        if(pendingName == null || pendingName.equals("")){
            Log.e("Facebook Signup","User has invalid name associated with account");
            throw new MySeatApiException("There was a problem contacting Facebook");
        }
        String facebookId = result.a().u();
        String facebookToken = result.a().t();
        // The expiry is sent in epoch seconds. For example, 1,700,000,000,000 ms becomes
        // "1700000000".
        String facebookExpire = String.valueOf(result.a().l().getTime() / 1000);
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("users");
        try {
            sUrl.append("/?client_id=");
            sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
            sUrl.append("&client_secret=");
            sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
        data.add(new Pair("name", pendingName));
        data.add(new Pair("email", pendingEmail));
        data.add(new Pair("facebook_token_for_business", facebookTokenForBusiness));
        data.add(new Pair("facebook_id", facebookId));
        data.add(new Pair("facebook_access_token", facebookToken));
        data.add(new Pair("facebook_access_token_expiry", facebookExpire));
        data.add(new Pair("device_id", PrefsStore.getDeviceId(context).toString()));
        try {
            // The response body is not read. Only the 201 status matters, and any other status
            // throws before the analytics calls.
            request(new URL(sUrl.toString()), data, 201, "POST");
            Log.v(TAG, "Created new Facebook user: "+pendingName);
            // Analytics is started and the Signup event is logged only after the account has been
            // created.
            Analytics.tracker.setUserId();
            Analytics.tracker.logEvent("Signup");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Builds the videos query. Optional filters are appended only when set, and isUserVideo uses
     * null to mean no filter, true for "1" and false for "0".
     */
    public Pair<List<String>, List<Video>> fetchVideos(long team_id, String category, Long startFrom, long count, boolean includeAll, boolean includePublished, Boolean isUserVideo, boolean includeComments) throws MySeatApiException {
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("videos");
        sUrl.append("/?");
        sUrl.append("team_id");
        sUrl.append("=");
        sUrl.append(team_id);
        sUrl.append("&");
        sUrl.append("limit");
        sUrl.append("=");
        sUrl.append(count);
        // max_id pages backwards from the given id. Omitting it returns the newest videos.
        if (startFrom != null) {
            sUrl.append("&");
            sUrl.append("max_id");
            sUrl.append("=");
            sUrl.append(startFrom);
        }
        if (includeAll) {
            sUrl.append("&");
            sUrl.append("include_in_process");
            sUrl.append("=1");
        }
        if (isUserVideo != null) {
            sUrl.append("&");
            sUrl.append("is_user_video");
            sUrl.append("=");
            sUrl.append(isUserVideo ? "1" : "0");
        }
        // When comments are requested, the comment count is fixed at 25 per video.
        if (includeComments) {
            sUrl.append("&");
            sUrl.append("num_comments");
            sUrl.append("=25");
        }
        try {
            // The category is URL-encoded because it is free text and may contain spaces or '&'.
            if(category != null)
            {
                sUrl.append("&");
                sUrl.append("category");
                sUrl.append("=");
                sUrl.append(URLEncoder.encode(category, "UTF-8"));
            }
            // Every earlier parameter already started the query with "/?", so the auth parameters
            // start with '&' here.
            if (authMode.equals("nobody")) {
                sUrl.append("&");
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("&");
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        List<String> categories = new ArrayList<String>();
        List<Video> videos = new ArrayList<Video>();
        try {
            String response = request(new URL(sUrl.toString()), null, 200, "GET");
            JSONObject json = new JSONObject(response);
            JSONArray category_array = json.getJSONArray("categories");
            for (int i = 0; i < category_array.length(); i++) {
                String category_name = category_array.getString(i);
                categories.add(category_name);
            }
            JSONArray video_array = json.getJSONArray("videos");
            for (int i = 0; i < video_array.length(); i++) {
                JSONObject video_object = video_array.getJSONObject(i);
                Video video = VideoParser.parseVideo(video_object);
                // When includePublished is true, only published videos are kept. When it is false,
                // every parsed video is kept.
                if (!includePublished || video.isPublished()) {
                    videos.add(video);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
        // The first element holds the categories and the second the videos. Either list may be
        // empty.
        return new Pair(categories, videos);
    }

    /**
     * Returns the team's active event first and its highlighted upcoming event second. Either can
     * be null.
     */
    public Pair<Event, Event> getCurrentEvents(Team team) throws MySeatApiException {
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("events/current");
        sUrl.append("?");

        try {
            if (authMode.equals("nobody")) {
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // team_id is appended after the auth block, which always writes at least one parameter, so
        // the leading '&' is valid.
        sUrl.append("&").append("team_id").append("=").append(team.getId());

        try {
            String response = request(new URL(sUrl.toString()), null, 200, "GET");
            JSONObject currentEventJson = new JSONObject(response);
            Event active = null, nextGame = null;
            // isNull is true both for a missing key and for JSON null, so either form yields a
            // null event instead of an error.
            if (!currentEventJson.isNull("active_event")) {
                active = EventDecoder.decode(currentEventJson.getJSONObject("active_event"));
            }
            if (!currentEventJson.isNull("highlighted_event")) {
                nextGame = EventDecoder.decode(currentEventJson.getJSONObject("highlighted_event"));
            }
            return new Pair(active, nextGame);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Requires a signed-in user. Only the token goes in the query, and the device id travels in
     * the form body.
     */
    public Picture uploadPicture(String filepath, int width, int height, String type, long userId) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("pictures");
        sUrl.append("/?");

        try {
            sUrl.append("oauth_token=");
            sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
        // Only the path string is sent as the filename. This request carries no file bytes, and
        // the returned Picture describes the record the server created.
        data.add(new Pair("filename", filepath));
        data.add(new Pair("type", type));
        data.add(new Pair("width", String.valueOf(width)));
        data.add(new Pair("height", String.valueOf(height)));
        data.add(new Pair("device_id", PrefsStore.getDeviceId(context).toString()));
        // The user_id field is sent only for positive ids. The wrappers pass 0 when the picture
        // belongs to the caller.
        if (userId > 0)
            data.add(new Pair("user_id", String.valueOf(userId)));

        try {
            String response = request(new URL(sUrl.toString()), data, 201, "POST");
            JSONObject json = new JSONObject(response);
            return PictureParser.parsePicture(json);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns false while signed out and while categories are still unknown (null), never
     * throwing.
     */
    public boolean hasCategory(String category) {
        if (!isLoggedIn()) {
            return false;
        }
        if (categories == null) {
            return false;
        }
        return categories.contains(category);
    }

    public List<EventPredictions> getPredictionEvents(long teamId) throws MySeatApiException{
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("predictions/events");
        sUrl.append("/?");

        try {
            if (authMode.equals("nobody")) {
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // Only published predictions are requested, filtered by team and year.
        sUrl.append("&team_id=").append(teamId)
                .append("&year=").append(new Date().getYear())
                .append("&published=1");

        try {
            String response = request(new URL(sUrl.toString()), null, 200, "GET");
            JSONObject predictionsRawResult = new JSONObject(response);
            List<EventPredictions> predictionsResults = new ArrayList<EventPredictions>();
            JSONArray event_predictions = predictionsRawResult.getJSONArray("prediction_events");
            for(int i=0; i<event_predictions.length();i++)
            {
                // Each entry must contain event, predictions and prizes. A missing one fails the
                // whole call as Bad JSON.
                Event event = EventDecoder.decode(event_predictions.getJSONObject(i).getJSONObject("event"));
                List<Prediction> predictions = new ArrayList<Prediction>();
                JSONArray predictionsArray = event_predictions.getJSONObject(i).getJSONArray("predictions");
                for(int j=0; j<predictionsArray.length();j++) {
                    Prediction prediction = PredictionParser.parse(predictionsArray.getJSONObject(j));
                    predictions.add(prediction);
                }
                List<PredictionPrize> prizes = new ArrayList<PredictionPrize>();
                JSONArray prizesArray = event_predictions.getJSONObject(i).getJSONArray("prizes");
                for(int k=0; k<prizesArray.length();k++) {
                    PredictionPrize prize = PredictionPrizeDecoder.decode(prizesArray.getJSONObject(k));
                    prizes.add(prize);
                }
                // Results keep the server's event order, and each entry keeps its own prediction
                // and prize order.
                predictionsResults.add(new EventPredictions(event, predictions, prizes));
            }
            return predictionsResults;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<PredictionPoints> getPredictionPoints(long eventId, long teamId) throws MySeatApiException{
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("events");
        sUrl.append("/");
        sUrl.append(eventId);
        sUrl.append("/");
        sUrl.append("predictions");
        sUrl.append("/");
        sUrl.append("points");
        sUrl.append("/");
        sUrl.append("?");

        try {
            if (authMode.equals("nobody")) {
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // team_id goes after the auth parameters, which always end without a trailing '&'.
        sUrl.append("&");
        sUrl.append("team_id=");
        sUrl.append(teamId);

        try {
            String response = request(new URL(sUrl.toString()), null, 200, "GET");
            JSONObject leaderRawResult = new JSONObject(response);
            JSONArray leaderRawResultArr = leaderRawResult.getJSONArray("prediction_points");
            List<PredictionPoints> results = new ArrayList<PredictionPoints>();
            for(int i=0; i<leaderRawResultArr.length();i++)
            {
                JSONObject leaderRawObj = leaderRawResultArr.getJSONObject(i);
                PredictionPoints predictionPoint = PredictionPointsParser.parse(leaderRawObj);
                results.add(predictionPoint);
            }
            return results;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<PredictionLeader> getPredictionLeaders(long eventId, long teamId) throws MySeatApiException{
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("events");
        sUrl.append("/");
        sUrl.append(eventId);
        sUrl.append("/");
        sUrl.append("predictions");
        sUrl.append("/");
        sUrl.append("users");
        sUrl.append("/");
        sUrl.append("?");

        try {
            if (authMode.equals("nobody")) {
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // team_id goes after the auth parameters, which always end without a trailing '&'.
        sUrl.append("&");
        sUrl.append("team_id=");
        sUrl.append(teamId);

        try {
            String response = request(new URL(sUrl.toString()), null, 200, "GET");
            JSONObject leaderRawResult = new JSONObject(response);
            // Leaders are returned in server order, and an empty "leaders" array gives an empty
            // list.
            JSONArray leaderRawResultArr = leaderRawResult.getJSONArray("leaders");
            List<PredictionLeader> results = new ArrayList<PredictionLeader>();
            for(int i=0; i<leaderRawResultArr.length();i++)
            {
                JSONObject leaderRawObj = leaderRawResultArr.getJSONObject(i);
                PredictionLeader predictionModel = PredictionLeaderParser.parse(leaderRawObj);
                results.add(predictionModel);
            }
            return results;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Posts the shipping form for a won prize. The caller's pairs are sent unchanged as the body,
     * and success requires 201.
     */
    public void submitPrizeShipping(long prizeId, List<Pair<String, String>> shippingArgs) throws MySeatApiException{
        ensureLoggedIn();
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("predictions/prizes");
        sUrl.append("/");
        sUrl.append(prizeId);
        sUrl.append("/shipping");
        sUrl.append("/?");

        try {
            sUrl.append("oauth_token=");
            sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            // No response body is read, so a non-201 status surfaces only as the exception from
            // request.
            request(new URL(sUrl.toString()), shippingArgs, 201, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Fetches the active promo popup for the team stored in preferences, not for a passed team.
     * Returns null when none is active.
     */
    public PromoPopup getPromoPopup() throws MySeatApiException {
        StringBuilder sUrl = new StringBuilder("https://api.fanzone.example/api/v1/");
        sUrl.append("promopopups");
        sUrl.append("/current");

        try {
            if (authMode.equals("nobody")) {
                // The '?' is written inside each branch because the path has no trailing "/?"
                // here.
                sUrl.append("?");
                sUrl.append("client_id=");
                sUrl.append(URLEncoder.encode(clientId, "UTF-8"));
                sUrl.append("&");
                sUrl.append("client_secret=");
                sUrl.append(URLEncoder.encode(clientSecret, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sUrl.append("?");
                sUrl.append("oauth_token=");
                sUrl.append(URLEncoder.encode(oauthToken, "UTF-8"));
                sUrl.append("&");
                sUrl.append("device_id=");
                sUrl.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        sUrl.append("&team_id=");
        // The team id is read from the application context rather than from this client's context
        // field.
        sUrl.append(GameConfig.getVersionCode(MySeatApplication.getAppContext()));
        String url = sUrl.toString();

        try {
            // A non-200 status makes request throw a MySeatApiException carrying the status code,
            // which is checked below.
            String response = request(new URL(url), null, 200, "GET");
            JSONObject raw = new JSONObject(response);
            return PromoPopupParser.parser.parse(raw);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MySeatApiException e) {
            // No promo popup is currently active
            if (e.getStatusCode() == 404) {
                // A 404 is the normal answer when no popup is running, so it is turned into a null
                // result instead of an error.
                return null;
            } else {
                // Every other failure status is rethrown unchanged.
                throw e;
            }
        }
    }
}
