package com.veltavo.android.proxy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.MainActivity;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.CarouselItemParser;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.ConcertDecoder;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Notification;
import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.model.NotificationSettingsParser;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PromotionDecoder;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.VideoParser;
import com.veltavo.gherbo.R;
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

/**
 * Class for communicating with the server API. It makes all the network connections
 * and returns the parsed responses to the calling code.
 *
 */
public class MySeatApiClient {
    static final String TAG;

    /**
     * These must be set before any request that uses client credentials. URLEncoder.encode is
     * applied to them and will fail on null.
     */
    static String clientId;
    static String clientSecret;

    /**
     * Used for preferences, system services and, when it is an Activity, for showing the
     * invalid-token alert.
     */
    Context context;

    /**
     * The task that clearSession handling cancels when the server rejects the access token. It may
     * be null, in which case nothing is cancelled.
     */
    private AsyncTask pendingTask;

    /**
     * Returns the body unchanged when the status matches expectedStatus. Every other status ends
     * in a MySeatApiException. Only 400 responses are parsed for server-supplied messages, and
     * only a 400 with an invalid_auth error and the exact text "Invalid access token" also clears
     * the session.
     */
    private String checkResponse(int status, int expectedStatus, String jsonResponseString) throws MySeatApiException {
        if (status == expectedStatus) {
            return jsonResponseString;
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new MySeatApiException(status, "An unexpected error has occurred (Not Found)");
        } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                JSONObject jsonResponse = new JSONObject(jsonResponseString);
                // error_description may hold an object of error messages
                JSONObject jsonResponseError = jsonResponse.optJSONObject("error_description");
                if (jsonResponseError != null) {
                    String errorMessages = formatErrorMessages(jsonResponseError);
                    throw new MySeatApiException(status, errorMessages);
                }

                String errorDescription = jsonResponse.optString("error_description", "-1");
                String error = jsonResponse.optString("error", "-1");

                // "-1" is the default passed to optString. A literal error_description of "-1"
                // from the server is therefore treated as absent and falls through to the "error"
                // handling.
                if (!errorDescription.equals("-1")) {
                    if(error.equals("invalid_auth")){
                        if (errorDescription.equals("Invalid access token")) {

                            // An expired or revoked token is handled in this order: clear the
                            // stored session, cancel the pending task with interruption, then send
                            // the user back to the main screen. Even after all this, the method
                            // still throws below, so callers always see the failure.
                            clearSession();

                            if (this.pendingTask != null) {
                                this.pendingTask.cancel(true);
                            }

                            // The alert and the redirect need an Activity. With any other Context
                            // the session is still cleared and the exception is still thrown, but
                            // nothing is shown.
                            if (context instanceof Activity) {
                                Class theClass;
                                try {
                                    // The main activity class is looked up by name at runtime. If
                                    // it cannot be loaded, MainActivity is used instead, so this
                                    // never fails to find a target.
                                    theClass = Class.forName("com.veltavo.android.MainMeredithActivity");
                                } catch (ClassNotFoundException e) {
                                    theClass = MainActivity.class;
                                }

                                Intent toMainIntent = new Intent(context, theClass);

                                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                                if (am != null) {
                                    // The main screen is started as a fresh task, clearing the
                                    // current stack, only when the first app task holds more than
                                    // one activity. Otherwise the intent keeps its default flags.
                                    if (am.getAppTasks().size() > 0 && am.getAppTasks().get(0).getTaskInfo().numActivities > 1) {
                                        toMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        toMainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        toMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    }
                                }

                                toMainIntent.putExtra("show_access_token_alert", true);



                                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                                alert.setTitle(context.getResources().getString(R.string.invalid_access_token_title));

                                alert.setMessage(context.getResources().getString(R.string.invalid_access_token_message))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", (di, i) -> di.cancel())
                                        .setOnDismissListener(dialog -> dialog.cancel())
                                        .setOnCancelListener(dialog -> startActivityFrom(toMainIntent, dialog));

                                ((Activity) context).runOnUiThread(() -> {
                                    AlertDialog dlg = alert.create();
                                    dlg.show();
                                });
                            }
                        }
                    }
                    throw new MySeatApiException(status, errorDescription);
                }

                // An object-valued "error" is formatted into messages. Otherwise getString
                // requires the key to exist. If it is missing, the JSONException is reported as
                // "Server Error (JSONException)".
                JSONObject jsonError = jsonResponse.optJSONObject("error");
                if (jsonError == null) {
                    throw new MySeatApiException(status, jsonResponse.getString("error"));
                } else {
                    String errorMessages = formatErrorMessages(jsonError);
                    throw new MySeatApiException(status, errorMessages);
                }
            } catch (JSONException e) {
                // Also reached when a 400 body is not JSON at all. In that case the server's own
                // text is not passed on.
                throw new MySeatApiException(status, "Server Error (JSONException)");
            }
        } else if (status == HttpURLConnection.HTTP_MOVED_PERM) {
            // A 301 here is read as a path missing its trailing slash. Every URL built in this
            // class ends its path with "/" for that reason, except for item ids, which are
            // appended directly.
            throw new MySeatApiException(status, "Forgot slash at an URL path's end!");
        } else if(status == HttpURLConnection.HTTP_BAD_METHOD) {
            throw new MySeatApiException(status, "HTTP method mismatch for request");
        } else {
            // For unhandled statuses the raw body is logged, so it can be inspected when the
            // exception message alone is too general.
            Log.e(TAG, jsonResponseString);
            throw new MySeatApiException(status, "Unknown server error");
        }
    }

    // =========================== Session management ==============================

    // 'nobody' while no user is logged in
    private String authMode = "nobody";
    private long userId = 0;
    private String oauthToken = "";


    /**
     * Persists all three session fields under fixed preference keys so a later launch can restore
     * them. The keys must stay the same for stored sessions to be read back.
     */
    private void saveSession() {
        PrefsStore.putString(context, "logged_as", authMode);
        PrefsStore.putLong(context, "user_id", userId);
        PrefsStore.putString(context, "oauth_token", oauthToken);
    }



    private void ensureLoggedIn() throws MySeatApiException{
        // authMode is the only test for a session. The token's value is not checked here.
        if (authMode.equals("nobody")) {
            throw new MySeatApiException("You need to be logged in to use the requested API method.");
        }
    }


    public void createUser(String name, String email,String postalCode,String password,
                           String headline,
                           double latitude, double longitude)
            throws MySeatApiException {

        String url;
        try {
            url = new StringBuilder("https://api.fanhub.example/api/v1/").append("users/")
                    .append("?client_id=")
                    .append(URLEncoder.encode(clientId, "UTF-8"))
                    .append("&client_secret=")
                    .append(URLEncoder.encode(clientSecret, "UTF-8"))
                    .toString();
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("name", name));
        pairs.add(new Pair<>("email", email));
        pairs.add(new Pair<>("postal_code", postalCode));
        pairs.add(new Pair<>("password", password));
        // headline is optional and is not sent when null. The other fields are always added,
        // whatever their values.
        if (headline != null) {
            pairs.add(new Pair<>("headline", headline));
        }

        // Every request identifies the device with the ID that PrefsStore keeps, sent here as a
        // form field and elsewhere as a query parameter.
        pairs.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));

        // The position is sent only when both coordinates are non-zero. A position with either
        // latitude or longitude exactly 0.0 is dropped, together with its other half.
        if (latitude != 0.0 && longitude != 0.0){
            final String latitudeString = String.valueOf(latitude);
            final String longitudeString = String.valueOf(longitude);
            pairs.add(new Pair<>("latitude", latitudeString));
            pairs.add(new Pair<>("longitude", longitudeString));
        }

        try {
            URL apiUrl = new URL(url);
            request(apiUrl, pairs, HttpURLConnection.HTTP_CREATED, "POST");
            Log.v(TAG, "Created new user: " + name);

        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<CarouselItem> getCarouselItems(long teamId, Boolean published) throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.fanhub.example/api/v1/").append("carouselitems/?");
        try {
            // Without a logged-in user the request authenticates with the client credentials.
            // Otherwise it uses the user's OAuth token. Either way device_id follows, so later
            // parameters can start with "&".
            if (authMode.equals("nobody")) {
                urlBuilder.append("client_id=")
                        .append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&client_secret=")
                        .append(URLEncoder.encode(clientSecret, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("oauth_token=")
                        .append(URLEncoder.encode(oauthToken, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        urlBuilder.append("&team_id=")
                .append(teamId);

        // A null published leaves the filter out. true is sent as "1" and false as "0".
        if (published != null) {
            urlBuilder.append("&published=")
                    .append(published ? "1" : "0");
        }

        try {
            URL url = new URL(urlBuilder.toString());
            String response = request(url, null, HttpURLConnection.HTTP_OK, "GET");

            JSONArray jsonArray = new JSONObject(response).getJSONArray("carousel_items");
            List<CarouselItem> carouselItems = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                CarouselItem classItem = CarouselItemParser.parse(jsonArray.getJSONObject(i));
                carouselItems.add(classItem);
            }
            return carouselItems;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }


    public NotificationSettings getNotificationSettings(long userId, long teamId) throws MySeatApiException {
        // Fails before any network call when no session exists. Methods without this check send
        // whatever token is held, which is "" when nobody is logged in.
        ensureLoggedIn();

        String url;
        try {
            url = new StringBuilder("https://api.fanhub.example/api/v1/")
                    .append("users/").append(userId)
                    .append("/notifications/settings/?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&team_id=").append(teamId)
                    .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"))
                    .toString();
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            URL apiUrl = new URL(url);
            String response = request(apiUrl, null, HttpURLConnection.HTTP_OK, "GET");
            return NotificationSettingsParser.parseNotificationSettings(new JSONObject(response));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public JSONObject createLivestreamProvision(long teamId, String livestreamId) throws MySeatApiException {
        String url;
        try {
            url = new StringBuilder("https://api.fanhub.example/api/v1/")
                    .append("livestreams/provisions/")
                    .append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .toString();
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("team_id", String.valueOf(teamId)));
        // A livestream id turns the provision into a second-screen cast. Without one, only team_id
        // is sent.
        if (livestreamId != null) {
            pairs.add(new Pair<>("is_second_screen", "1"));  // mark that we're providing a second_screen cast
            pairs.add(new Pair<>("livestream_id", livestreamId));
        }

        try {
            URL apiUrl = new URL(url);
            String jsonResponseString = request(apiUrl, pairs, HttpURLConnection.HTTP_CREATED, "POST");
            return new JSONObject(jsonResponseString);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    public JSONObject saveCarouselItem(CarouselItem carouselItem, Long teamId, String targetType, String targetData) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder urlBuilder = new StringBuilder("https://api.fanhub.example/api/v1/");
        try {
            urlBuilder.append("carouselitems/");
            if (carouselItem.getId() != 0) {
                urlBuilder.append(carouselItem.getId());
            }
            urlBuilder.append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&device_id=")
                    .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        String url = urlBuilder.toString();

        List<Pair<String, String>> pairs = new ArrayList<>();
        if (teamId != null) {
            pairs.add(new Pair<>("team_id", String.valueOf(teamId)));
        }
        pairs.add(new Pair<>("headline", carouselItem.getHeadline()));
        pairs.add(new Pair<>("subtitle_one", carouselItem.getSubtitleOne()));
        pairs.add(new Pair<>("target_text", carouselItem.getTargetText()));
        pairs.add(new Pair<>("start_date", DateUtils.formatUtcDateTime(carouselItem.getStart())));
        pairs.add(new Pair<>("end_date", DateUtils.formatUtcDateTime(carouselItem.getEnd())));
        pairs.add(new Pair<>("is_published", carouselItem.isPublished() ? "1" : "0"));
        if (targetType != null && !targetType.equals("")) {
            pairs.add(new Pair<>("target_type", targetType));
        }
        if (targetData != null && !targetData.equals("")) {
            pairs.add(new Pair<>("target_data", targetData));
        } else {
            pairs.add(new Pair<>("target_data", ""));
        }
        if (carouselItem.getPicture() != null) {
            pairs.add(new Pair<>("picture_id", String.valueOf(carouselItem.getPicture().getId())));
        }

        try {
            URL apiUrl = new URL(url);
            String method;
            int expectedResponse;
            // An id of 0 marks a new item. It is created with POST on "carouselitems/" and the
            // server answers 201. Any other id is updated with PUT on "carouselitems/<id>" and the
            // server answers 200. This check must match the one that builds the URL above.
            if (carouselItem.getId() == 0) {
                method = "POST";
                expectedResponse = HttpURLConnection.HTTP_CREATED;
            } else {
                method = "PUT";
                expectedResponse = HttpURLConnection.HTTP_OK;
            }

            String response = request(apiUrl, pairs, expectedResponse, method);
            return new JSONObject(response);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }


    public List<Comment> getAppearanceComments(Appearance appearance) throws MySeatApiException {
        StringBuilder url = new StringBuilder("https://api.fanhub.example/api/v1/");
        url.append("appearances/");
        url.append(appearance.getId());
        url.append("/comments/?");
        try {
            if (authMode.equals("nobody")) {

                url.append("client_id=")
                        .append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&client_secret=")
                        .append(URLEncoder.encode(clientSecret, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                url.append("oauth_token=")
                .append(URLEncoder.encode(oauthToken, "UTF-8"))
                .append("&device_id=")
                .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }


        try {
            URL apiUrl = new URL(url.toString());
            String jsonResultString = request(apiUrl, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject response = new JSONObject(jsonResultString);
            List<Comment> comments = new ArrayList<>();
            JSONArray commentsArray = response.getJSONArray("comments");
            for (int i = 0; i < commentsArray.length(); i++) {
                Comment comment = CommentParser.parse(commentsArray.getJSONObject(i));
                comments.add(comment);
            }

            return comments;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public NotificationSettings getNotificationSettingsForDevice(UUID deviceId, long teamId) throws MySeatApiException {

        //Fixed UserId to 0 to indicate you are not logged in

        String url;
        try {
            url = new StringBuilder("https://api.fanhub.example/api/v1/")
                    .append("users/").append(0)
                    .append("/notifications/settings/?team_id=").append(teamId)
                    .append("&udid=").append(deviceId.toString())
                    .append("&client_id=").append(URLEncoder.encode(clientId, "UTF-8"))
                    .append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"))
                    .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"))
                    .toString();
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }


        try {
            URL apiUrl = new URL(url);
            String response = request(apiUrl, null, HttpURLConnection.HTTP_OK, "GET");
            return NotificationSettingsParser.parseNotificationSettings(new JSONObject(response));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }


    public Video getVideo(long videoId) throws MySeatApiException {
        // -1 means no num_comments parameter is sent.
        return getVideoWithComments(videoId, -1);
    }


    public Memory saveMemory(Memory memory, String lastToken, boolean reshareExistingMemory, Status status) throws MySeatApiException {
        // A team id of 0 is passed when no team applies.
        return saveMemoryForTeam(memory, lastToken, reshareExistingMemory, status, 0);
    }

    public Promotion createPromotion(Promotion promotion, long teamId) throws MySeatApiException {
        String url;
        try {
            url = new StringBuilder("https://api.fanhub.example/api/v1/").append("promotions/")
                    .append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"))
                    .toString();
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("name", promotion.getName()));
        pairs.add(new Pair<>("sku", promotion.getSku()));
        pairs.add(new Pair<>("description", promotion.getDescription()));
        pairs.add(new Pair<>("team_id", String.valueOf(teamId)));
        pairs.add(new Pair<>("regular_price", String.valueOf(promotion.getRegularPrice())));
        pairs.add(new Pair<>("promotional_price", String.valueOf(promotion.getPromotionalPrice())));
        pairs.add(new Pair<>("category", promotion.getCategory()));
        // An empty banner text is treated like null and not sent.
        if (promotion.getBannerText() != null && !promotion.getBannerText().equals("")) {
            pairs.add(new Pair<>("banner_text", promotion.getBannerText()));
        }

        try {
            URL apiUrl = new URL(url);
            String jsonResponseString = request(apiUrl, pairs, HttpURLConnection.HTTP_CREATED, "POST");
            JSONObject jsonObject = new JSONObject(jsonResponseString);
            return PromotionDecoder.decode(jsonObject);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<Comment> getGalleryComments(GalleryMedia galleryMedia) throws MySeatApiException {
        StringBuilder url = new StringBuilder("https://api.fanhub.example/api/v1/");
        url.append("gallery/");
        url.append(galleryMedia.getId());
        url.append("/comments/?");
        try {
            if (authMode.equals("nobody")) {
                url.append("client_id=")
                        .append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&client_secret=")
                        .append(URLEncoder.encode(clientSecret, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                url.append("oauth_token=")
                        .append(URLEncoder.encode(oauthToken, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }

            // The page size is fixed at 25 comments for gallery media. The appearance comments
            // request sends no limit.
            url.append("&limit=25");
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL apiUrl = new URL(url.toString());
            String jsonResultString = request(apiUrl, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject response = new JSONObject(jsonResultString);
            List<Comment> comments = new ArrayList<>();
            JSONArray commentsArray = response.getJSONArray("comments");
            for (int i = 0; i < commentsArray.length(); i++) {
                Comment comment = CommentParser.parse(commentsArray.getJSONObject(i));
                comments.add(comment);
            }
            return comments;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<Notification> getNotifications(long userId, Integer lastId) throws MySeatApiException {
        // Delegates with null for the middle parameter of the three-argument overload.
        return getNotifications(userId, null, lastId);
    }

    public Video getVideoWithComments(long videoId, int numComments) throws MySeatApiException {
        StringBuilder url = new StringBuilder("https://api.fanhub.example/api/v1/");
        url.append("videos/");
        url.append(videoId);

        try {
            if (authMode.equals("nobody")) {
                // Here the query string starts with "?" because the path has no trailing "?",
                // unlike the list endpoints.
                url.append("?client_id=")
                        .append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&client_secret=")
                        .append(URLEncoder.encode(clientSecret, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                url.append("?oauth_token=")
                        .append(URLEncoder.encode(oauthToken, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
            // Pass limit as a GET parameter
            if (numComments >= 0) {
                url.append("&num_comments=").append(numComments);
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // Stays null and is returned as null when the response body is not valid JSON. Callers
        // must handle a null Video. A bad URL or a non-200 status still throws.
        Video video = null;
        try {
            URL apiUrl = new URL(url.toString());
            String jsonResultString = request(apiUrl, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject jsonVideo = new JSONObject(jsonResultString);

            video = VideoParser.parseVideo(jsonVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
        return video;
    }


    public Memory saveMemoryForTeam(Memory memory, String lastToken, boolean refreshMemories, Status status, long teamId) throws MySeatApiException {
        // -1 is passed as the last argument of createMemory, and refreshMemories is passed on as
        // given.
        return createMemory(memory, lastToken, refreshMemories, status, teamId, -1);
    }

    public void addPromotionAddon(long promotionId, String name, int quantity) throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.fanhub.example/api/v1/")
                .append("promotions/").append(promotionId).append("/addons/");

        try {
            urlBuilder.append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }
        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("name", name));
        pairs.add(new Pair<>("quantity", String.valueOf(quantity)));
        try {
            String url = urlBuilder.toString();
            URL apiUrl = new URL(url);
            request(apiUrl, pairs, HttpURLConnection.HTTP_CREATED, "POST");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public List<Concert> getConcerts(long teamId) throws MySeatApiException {
        // team_id opens the query string here, so the credentials that follow must start with "&".
        StringBuilder urlBuilder = new StringBuilder("https://api.fanhub.example/api/v1/").append("concerts/?team_id=");
        urlBuilder.append(teamId);
        try {
            if (authMode.equals("nobody")) {
                urlBuilder.append("&client_id=")
                        .append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&client_secret=")
                        .append(URLEncoder.encode(clientSecret, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("&oauth_token=")
                        .append(URLEncoder.encode(oauthToken, "UTF-8"))
                        .append("&device_id=")
                        .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url = new URL(urlBuilder.toString());
            String jsonResultString = request(url, null, HttpURLConnection.HTTP_OK, "GET");

            JSONObject result = new JSONObject(jsonResultString);
            List<Concert> concerts = new ArrayList<>();
            JSONArray jsonConcerts = result.getJSONArray("concerts");
            for (int i = 0; i < jsonConcerts.length(); i++) {
                Concert concert = ConcertDecoder.decode(jsonConcerts.getJSONObject(i));
                concerts.add(concert);
            }
            return concerts;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

}
