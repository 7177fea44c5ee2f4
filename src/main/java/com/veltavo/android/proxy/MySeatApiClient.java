package com.veltavo.android.proxy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.q;
import com.veltavo.android.MainActivity;
import com.veltavo.android.MySeatApplication;
import com.veltavo.android.admin.SocialLinkingActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.model.ACTeam;
import com.veltavo.android.model.ACTeamMember;
import com.veltavo.android.model.ACTeamMemberParser;
import com.veltavo.android.model.ACTeamParser;
import com.veltavo.android.model.Ad;
import com.veltavo.android.model.AdParser;
import com.veltavo.android.model.Album;
import com.veltavo.android.model.AlbumParser;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.ApiRequest;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.AppearanceParser;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.AuctionParser;
import com.veltavo.android.model.BoxScore;
import com.veltavo.android.model.BoxScoreDecoder;
import com.veltavo.android.model.CalendarResult;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.CarouselItemParser;
import com.veltavo.android.model.Category;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.ConcertDecoder;
import com.veltavo.android.model.Country;
import com.veltavo.android.model.CountryDecoder;
import com.veltavo.android.model.CreditCard;
import com.veltavo.android.model.CreditCardDecoder;
import com.veltavo.android.model.DealerCategory;
import com.veltavo.android.model.DealerCategoryParser;
import com.veltavo.android.model.DealerTag;
import com.veltavo.android.model.DealerTagParser;
import com.veltavo.android.model.DefaultFulfillment;
import com.veltavo.android.model.DefaultFulfillmentParser;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.EventDecoder;
import com.veltavo.android.model.EventPredictions;
import com.veltavo.android.model.Exhibitor;
import com.veltavo.android.model.ExhibitorParser;
import com.veltavo.android.model.FeatureFactory;
import com.veltavo.android.model.Filter;
import com.veltavo.android.model.FilterParser;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.GalleryMediaParser;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.GameDayEvents;
import com.veltavo.android.model.GameDayEventsParser;
import com.veltavo.android.model.GameEvent;
import com.veltavo.android.model.GameEventParser;
import com.veltavo.android.model.GameParser;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.JsonResponseListener;
import com.veltavo.android.model.ListBundle;
import com.veltavo.android.model.LiveStream;
import com.veltavo.android.model.LiveStreamParser;
import com.veltavo.android.model.Lyrics;
import com.veltavo.android.model.LyricsDecoder;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.MarketplaceItemParser;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.MemoryParser;
import com.veltavo.android.model.Merchant;
import com.veltavo.android.model.MerchantParser;
import com.veltavo.android.model.News;
import com.veltavo.android.model.NewsParser;
import com.veltavo.android.model.Notification;
import com.veltavo.android.model.NotificationParser;
import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.model.NotificationSettingsParser;
import com.veltavo.android.model.PaymentParser;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.PictureParser;
import com.veltavo.android.model.PlayerStats;
import com.veltavo.android.model.PlayerStatsParser;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PredictionChoice;
import com.veltavo.android.model.PredictionChoiceParser;
import com.veltavo.android.model.PredictionLeader;
import com.veltavo.android.model.PredictionLeaderParser;
import com.veltavo.android.model.PredictionParser;
import com.veltavo.android.model.PredictionPoints;
import com.veltavo.android.model.PredictionPointsParser;
import com.veltavo.android.model.PredictionPrize;
import com.veltavo.android.model.PredictionPrizeDecoder;
import com.veltavo.android.model.Prize;
import com.veltavo.android.model.PrizeParser;
import com.veltavo.android.model.Promo;
import com.veltavo.android.model.PromoDecoder;
import com.veltavo.android.model.PromoPopup;
import com.veltavo.android.model.PromoPopupParser;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PromotionAddon;
import com.veltavo.android.model.PromotionDecoder;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.PurchaseDecoder;
import com.veltavo.android.model.PushNotification;
import com.veltavo.android.model.PushNotificationParser;
import com.veltavo.android.model.RankingTable;
import com.veltavo.android.model.RosterPlayer;
import com.veltavo.android.model.RosterPlayerParser;
import com.veltavo.android.model.Schedule;
import com.veltavo.android.model.Score;
import com.veltavo.android.model.ScoreParser;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.ScoringPlayParser;
import com.veltavo.android.model.ShippingDetails;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.ShopCollectionParser;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.SponsoredPostParser;
import com.veltavo.android.model.Standing;
import com.veltavo.android.model.StandingParser;
import com.veltavo.android.model.State;
import com.veltavo.android.model.StateParser;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.StatusParser;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TeamParser;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.TimelineItemDecoder;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.TrackDecoder;
import com.veltavo.android.model.Tweet;
import com.veltavo.android.model.TweetDecoder;
import com.veltavo.android.model.UploadToken;
import com.veltavo.android.model.UploadTokenDecoder;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserEntry;
import com.veltavo.android.model.UserEntryFactory;
import com.veltavo.android.model.UserParser;
import com.veltavo.android.model.UserPrediction;
import com.veltavo.android.model.UserPredictionMapper;
import com.veltavo.android.model.UserVideo;
import com.veltavo.android.model.UserVideoParser;
import com.veltavo.android.model.Venue;
import com.veltavo.android.model.VenueParser;
import com.veltavo.android.model.Video;
import com.veltavo.android.model.VideoCategoryParser;
import com.veltavo.android.model.VideoParser;
import com.veltavo.android.music.SpotifyCredentials;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ProfanityFilter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.gherbo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for communicating with the server API. It makes all the network connections
 * and returns the parsed responses to the calling code.
 *
 */
public class MySeatApiClient {
    static final String TAG = "MySeatApiClient";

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

    private static MySeatApiClient instance;
    public static String userAgent = "";
    public static String pendingEmail;
    public static String pendingName = "";
    public static String facebookTokenForBusiness = "";
    private List<String> categories;
    private User currentUser;
    private long groupId;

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

    /**
     * Drops the session in memory and in preferences, so later requests go out as "nobody".
     */
    private void clearSession() {
        authMode = "nobody";
        userId = 0;
        oauthToken = "";
        currentUser = null;
        categories = null;
        saveSession();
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
        GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), (object, response) -> {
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
        request.executeAndWait();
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
        String facebookId = result.getAccessToken().getUserId();
        String facebookToken = result.getAccessToken().getToken();
        // The expiry is sent in epoch seconds. For example, 1,700,000,000,000 ms becomes
        // "1700000000".
        String facebookExpire = String.valueOf(result.getAccessToken().getExpires().getTime() / 1000);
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
            return PromoPopupParser.Parser.parse(raw);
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


    /**
     * Reads the bundled states.json asset and returns one State per entry of its "states" array.
     * If the asset is missing or unreadable, json stays "", the JSONObject constructor throws, and
     * the result is an empty list rather than an exception.
     */
    public List<State> loadStates() {
        String json = "";
        try {
            InputStream is = context.getAssets().open("states.json");
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks. JSON does not need them between tokens, so joining
                // the lines keeps the document parseable.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                json = sb.toString();
                is.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Cannot read file: " + e.toString());
        }

        List<State> states = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("states");
            for (int i = 0; i < array.length(); i++) {
                states.add(StateParser.parse(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return states;
    }

    /**
     * Returns null when request yields no body, so callers must handle a null Promotion as well as
     * the exception.
     */
    public Promotion getPromotion(long promo_id) throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("promotions/");
        sb.append(promo_id);
        try {
            // The credentials start the query with "?" because the path has no query string yet.
            if (authMode.equals("nobody")) {
                sb.append("?client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }
        try {
            String url = sb.toString();
            String body = request(new URL(url), null, 200, "GET");
            if (body == null) return null;
            JSONObject root = new JSONObject(body);
            return PromotionDecoder.decode(root);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Builds the URL in the order path, credentials, team_id, then published=1. Only published
     * predictions for the given team are requested.
     */
    public List<Prediction> getPredictions(long event_id, long team_id) throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("events/");
        sb.append(event_id);
        sb.append("/predictions/");
        sb.append("?");
        try {
            if (authMode.equals("nobody")) {
                sb.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        // These appends use "&" because the credential block has already opened the query after
        // the "?" added above.
        sb.append("&team_id=").append(team_id).append("&published=").append("1");
        try {
            String url = sb.toString();
            String body = request(new URL(url), null, 200, "GET");

            JSONObject root = new JSONObject(body);
            JSONArray array = root.getJSONArray("predictions");

            List<Prediction> predictions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Prediction prediction = PredictionParser.parse(obj);
                predictions.add(prediction);
            }
            return predictions;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Event id 0 in the path asks for shop promotions that are not tied to a specific event.
     */
    public List<Promotion> getShopPromotions() throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("events/0/shop/?");
        try {
            if (authMode.equals("nobody")) {
                sb.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            String url = sb.toString();
            String body = request(new URL(url), null, 200, "GET");

            JSONObject root = new JSONObject(body);
            JSONArray array = root.getJSONArray("promotions");

            List<Promotion> promos = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Promotion prom = PromotionDecoder.decode(obj);
                promos.add(prom);
            }
            return promos;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Returns every top-level key of the response mapped to its value. A JSON error is logged and
     * not thrown, so the caller may get an empty or partly filled map. Every value is cast to
     * String.
     */
    public Map<String, String> getPromotionTerms(long teamId) throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("promotions/terms/");
        // team_id opens the query here, so each credential parameter below starts with "&", unlike
        // the other calls.
        sb.append("?team_id=");
        sb.append(teamId);
        try {
            if (authMode.equals("nobody")) {
                sb.append("&client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("&oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }
        Map<String, String> answers = new HashMap<>();
        try {
            String url = sb.toString();
            String body = request(new URL(url), null, 200, "GET");
            JSONObject response = new JSONObject(body);
            Iterator iter = response.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String answer = (String) response.get(key);
                answers.put(key, answer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return answers;
    }

    /**
     * Requires a signed-in user because the request is sent with oauth_token only. The DELETE must
     * answer 200 with the updated exhibitor as its body.
     */
    public Exhibitor unfavoriteExhibitor(Exhibitor exhibitor) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        try {
            sb.append("exhibitors/").append(exhibitor.getId()).append("/favorites/?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            URL url = new URL(sb.toString());
            String response = request(url, null, 200, "DELETE");
            JSONObject obj = new JSONObject(response);
            return ExhibitorParser.Parser.parse(obj);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * The path combines the signed-in userId with the friend's id. The call expects 204, so no
     * body is parsed.
     */
    public void removeFriend(User user) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        try {
            sb.append("users/").append(userId).append("/friends/").append(user.getId()).append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            URL url = new URL(sb.toString());
            request(url, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * sForPurchase goes into the query as given, without URL encoding. A JSON error is logged and
     * the method returns null instead of throwing.
     */
    public Purchase getPurchase(String sForPurchase) throws MySeatApiException{
        Purchase purchase = null;
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("purchases/?order_id=").append(sForPurchase);
        try {
            sb.append("&oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        try {
            String url = sb.toString();
            String body = request(new URL(url), null, 200, "GET");
            JSONObject root = new JSONObject(body);
            purchase = PurchaseDecoder.decode(root);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return purchase;
    }

    /**
     * Loads the feature list for a user on the team returned by GameConfig.getSeatVersion. It
     * stores the list in categories and persists it with PrefsStore.saveFavoriteIds.
     */
    public void refreshFeatures(long uid) throws MySeatApiException {
        long teamID = GameConfig.getSeatVersion(context);
        // Without a user session there are no features, so the cached list is cleared and no
        // request is made.
        if (authMode.equals("nobody")) {
            categories = null;
            return;
        }

        // -1 stands for the currently signed-in user
        if (uid == -1) {
            // A current user id of 0 means nobody is signed in, so the list is cleared instead of
            // requesting features for user 0.
            if (getUserId() == 0) {
                categories = null;
                return;
            } else {
                uid = getUserId();
            }
        }

        try {
            // Unlike the other calls, this URL carries no device_id.
            String url = "https://api.service.example/api/v1/" + "team/" + teamID + "/user/" + uid + "/featuresenabled/?oauth_token=" + URLEncoder.encode(oauthToken, "UTF-8") ;
            String body = request(new URL(url), null, 200, "GET");
            // Here a missing body is treated as an error, not as "no features", so categories
            // keeps its previous value.
            if (body == null) {
                throw new MySeatApiException("Empty response");
            }
            JSONObject root = new JSONObject(body);
            categories = FeatureFactory.parseFeatures(root);
            Log.e(TAG, "refreshFeature: "+categories.toString() );
            PrefsStore.saveFavoriteIds(context, categories);

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }

    /**
     * Parses a meet schedule into column names taken from "fields" and a list of sections. Each
     * section is a title paired with rows. Each row maps every key of an item object to its value,
     * read with getString.
     */
    public Schedule getMeetSchedule(long meetID) throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("meets/");
        sb.append(meetID + "/schedule");

        sb.append("/?");

        try {
            if (authMode.equals("nobody")) {
                sb.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            String url = sb.toString();
            String body = request(new URL(url), null, 200, "GET");

            JSONObject root = new JSONObject(body);

            List<String> names = new ArrayList<>();

            JSONArray array = root.getJSONArray("fields");
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getString(i));
            }

            List<Pair<String,List<Map<String, String>>>> items = new ArrayList<>();

            JSONArray array2 = root.getJSONArray("schedule");
            for (int i = 0; i < array2.length(); i++) {

                JSONArray array3 = array2.getJSONObject(i).getJSONArray("items");

                final String s = array2.getJSONObject(i).getString("title");

                List<Map<String, String>> js = new ArrayList<>();

                for (int i2 = 0; i2 < array3.length(); i2++) {
                    Map<String, String> stringStringMap = new HashMap<>();
                    // Each row keeps exactly the keys the item object has, so rows in the same
                    // section may have different key sets.
                    for (int i3  = 0; i3 < array3.getJSONObject(i2).names().length(); i3++) {
                        stringStringMap.put(array3.getJSONObject(i2).names().getString(i3), array3.getJSONObject(i2).getString(array3.getJSONObject(i2).names().getString(i3)));
                    }
                    js.add(stringStringMap);
                }

                items.add(new Pair<>(s,js));
            }

            return new Schedule(items, names);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Builds the event shop URL with the usual credentials and leaves the request and parsing to
     * fetchAuctionFeed, passing the status through.
     */
    public List<ShopItem> getShopItems(long eventId, com.veltavo.android.model.Status status) throws MySeatApiException{
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("events/");
        sb.append(eventId);
        sb.append("/shop/?");
        try {
            if (authMode.equals("nobody")) {
                sb.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        return fetchAuctionFeed(sb, status);
    }

    /**
     * Sends data as the PUT payload and expects 200 with the updated item as the body.
     */
    public MarketplaceItem updateMarketplaceItem(List<Pair<String, String>> data, long itemId) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        try {
            sb.append("marketplaceitems/").append(itemId).append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            URL url = new URL(sb.toString());
            String response = request(url, data, 200, "PUT");
            JSONObject obj = new JSONObject(response);
            return MarketplaceItemParser.Parser.parse(obj);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * The reason code is sent as removed_reason. This call carries no device_id and expects 204.
     */
    public void removeMarketplaceItem(MarketplaceItem item, int reason) throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        try {
            sb.append("marketplaceitems/").append(item.getId()).append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            sb.append("&removed_reason=").append(reason);
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        try {
            URL url = new URL(sb.toString());
            request(url, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * This call does not check the login state first, so oauthToken is sent as it stands, even
     * when it is empty.
     */
    public void deleteFulfillment(long fulfillmentId, long promoId) throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("promotions/").append(promoId).append("/fulfillments/").append(fulfillmentId);
        try {
            sb.append("?oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
            sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        try {
            String url = sb.toString();
            request(new URL(url), null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Fetches the team calendar. filters become extra query pairs, and both the name and the value
     * of each pair are URL encoded. The response must contain "events", "filters" and "title", or
     * a JSONException is raised as "Bad JSON".
     */
    public CalendarResult getEvents(long teamId, List<Pair<String, String>> filters) throws MySeatApiException {
        StringBuilder sb = new StringBuilder("https://api.service.example/api/v1/");
        sb.append("events/");
        sb.append("?");

        try {
            if (authMode.equals("nobody")) {
                sb.append("client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
                sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                sb.append("oauth_token=").append(URLEncoder.encode(oauthToken, "UTF-8"));
                sb.append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }

            if (filters != null) {
                for (Pair<String, String> filter : filters) {
                    // The filter pairs come after device_id, so each one starts with "&".
                    sb.append("&" + URLEncoder.encode(filter.first, "UTF-8") + "=" + URLEncoder.encode(filter.second, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        // team_id and on_schedule=1 are added after the caller's filters, so they always end up
        // last in the query.
        sb.append("&team_id=").append(teamId).append("&on_schedule=1");
        try {
            String url = sb.toString();

            String body = request(new URL(url), null, 200, "GET");

            JSONObject root = new JSONObject(body);
            JSONArray array = root.getJSONArray("events");

            List<Event> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Event item = EventDecoder.decode(obj);
                items.add(item);
            }

            array = root.getJSONArray("filters");

            List<Filter> filter = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                filter.add(FilterParser.parseFilter(obj));
            }

            String title = root.getString("title");

            return new CalendarResult(items, filter, title);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (NullPointerException e) {
            throw new MySeatApiException("Error connecting to server", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public CalendarResult getTeamEvents(Team team, List<Pair<String, String>> filters) throws MySeatApiException {
        return getEvents(team.getId(), filters);
    }

    public void refreshMembershipStatus() {
        fetchMembershipStatus(false);
    }
    public ApiModel loadDetails(ApiModel item) throws MySeatApiException {
        return setLiked(item, false);
    }

    /**
     * Pages through team events by writing limit and offset into filters. The caller's list is
     * changed in place, and a null list is replaced with a new one. Example: with filters
     * [("limit","10")], limit 20 and offset 40, the list becomes [("limit","20"),
     * ("offset","40")].
     */
    public CalendarResult getTeamEventsPage(Team team, List<Pair<String, String>> filters, int limit, int offset) throws MySeatApiException {
        if (filters == null) {
            filters = new ArrayList<>();
        }

        boolean readdedLimit = false;
        boolean readdedOffset = false;

        // Existing entries are overwritten instead of added again, so repeated paging calls on the
        // same list do not pile up duplicate limit or offset parameters. If a key appears twice,
        // every copy is overwritten.
        for (int i = 0; i < filters.size(); i++) {
            if(filters.get(i).first.equals("limit")) {
                filters.set(i, new Pair<>("limit", String.valueOf(limit)));
                readdedLimit = true;
            } if(filters.get(i).first.equals("offset")) {
                filters.set(i, new Pair<>("offset", String.valueOf(offset)));
                readdedOffset = true;
            }
        }

        // A key is appended only when no existing entry had it.
        if (!readdedLimit) {
            filters.add(new Pair<>("limit", String.valueOf(limit)));
        } if (!readdedOffset) {
            filters.add(new Pair<>("offset", String.valueOf(offset)));
        }

        return getTeamEvents(team, filters);
    }


    /**
     * Get push notifications,
     * GET /pushnotifications/?team_id=teamId
     * @param teamId
     *            the teamId
     * @return the PushNotifications
     * @throws MySeatApiException
     */
    public List<PushNotification> getPushNotifications(long teamId)
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");

        urlBuilder.append("pushnotifications/?team_id=");
        urlBuilder.append(teamId);
        try {
            // authMode "nobody" means anonymous, so the app's client id and secret identify the
            // caller. Any other mode sends the user's OAuth token. device_id is sent in both
            // cases.
            if (authMode.equals("nobody")) {
                urlBuilder.append("&client_id=");
                urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));
                urlBuilder.append("&client_secret=");
                urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                urlBuilder.append("&oauth_token=");
                urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                urlBuilder.append("&device_id=");
                urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        List<PushNotification> pushNotification = new ArrayList<PushNotification>();
        try {
            URL url = new URL(urlBuilder.toString());

            // team_id is sent both in the query string and in params, so the request carries it
            // twice.
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("team_id", String.valueOf(teamId)));

            String response = this.request(url, params, 200, "GET");

            JSONObject responseObj = new JSONObject(response);

            JSONArray jPushNotification = responseObj
                    .getJSONArray("push_notifications");

            for (int i = 0; i < jPushNotification.length(); ++i) {
                JSONObject notificationJSON = jPushNotification
                        .getJSONObject(i);
                pushNotification.add(PushNotificationParser.Parser
                        .parse(notificationJSON));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
        return pushNotification;
    }

    /**
     * GET /memberships/status/
     *
     * @param broadcast
     *            Whether we should broadcast an intent on completion of the
     *            fetch (if true it will be com.veltavo.android.login_signup if
     *            the user is logged in, or com.veltavo.android.logout otherwise).
     */
    public void fetchMembershipStatus(final boolean broadcast) {
        // The network call runs off the main thread. onPostExecute runs back on the main thread,
        // which is where the prefs write and the broadcasts happen. Errors are carried across in
        // the error field instead of being thrown.
        new AsyncTask<Void, Void, Pair<Boolean, String>>() {
            private MySeatApiException error;

            @Override
            protected Pair<Boolean, String> doInBackground(Void... args) {

                StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
                urlBuilder.append("memberships/status/?");

                try {
                    if (authMode.equals("nobody")) {
                        urlBuilder.append("client_id=");
                        urlBuilder.append(URLEncoder.encode(clientId, "UTF-8"));

                        urlBuilder.append("&client_secret=");
                        urlBuilder.append(URLEncoder.encode(clientSecret, "UTF-8"));
                        urlBuilder.append("&device_id=");
                        urlBuilder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
                    } else {
                        // Logged-in requests send user_id instead of device_id. This endpoint is
                        // the only one here that does so.
                        urlBuilder.append("oauth_token=");
                        urlBuilder.append(URLEncoder.encode(oauthToken, "UTF-8"));
                        urlBuilder.append("&user_id=");
                        urlBuilder.append(userId);
                    }
                } catch (UnsupportedEncodingException e) {
                    error = new MySeatApiException(e);
                    return null;
                }

                try {
                    URL url = new URL(urlBuilder.toString());

                    String response = MySeatApiClient.this.request(url, null, 200, "GET");

                    // A null response is treated as an error, so JSON parsing is never attempted
                    // on it.
                    if (response == null) {
                        error = new MySeatApiException("Empty response");
                        return null;
                    }

                    JSONObject obj = new JSONObject(response);
                    boolean isMember = obj.getBoolean("is_member");

                    // Both is_member and google_product_id are required. If either is absent, the
                    // result is Bad JSON and nothing is saved.
                    String googleId = obj.getString("google_product_id");
                    return new Pair<Boolean, String>(isMember, googleId);
                } catch (JSONException e) {
                    error = new MySeatApiException("Bad JSON", e);
                    return null;
                } catch (MalformedURLException e) {
                    error = new MySeatApiException("Bad URL", e);
                    return null;
                } catch (MySeatApiException e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Pair<Boolean, String> res) {
                // If an error was recorded, res is null, so the membership is saved only on
                // success.
                if (error != null) {
                    Log.e(TAG, "Unable to fetch user membership status: " + error.getMessage());
                } else {
                    PrefsStore.saveMembership(MySeatApplication.getAppContext(),
                            res.first, res.second);
                }

                // The broadcast is sent whether or not the fetch succeeded. Login or logout is
                // chosen from the client's current state, not from the response.
                if (broadcast) {
                    if (MySeatApiClient.this.isLoggedIn()) {
                        Analytics.tracker.identifyUser();
                        MySeatApplication.getAppContext().sendBroadcast(
                                new Intent("com.veltavo.android.login_signup"));
                    } else {
                        MySeatApplication.getAppContext().sendBroadcast(
                                new Intent("com.veltavo.android.logout"));
                    }
                }
            }
        }.execute();
    }
    /**
     * Removes the user's like from an item
     * DELETE /<item endpoint><item id>/likes/
     *
     * @param item  The item to remove the like from
     * @param unlike if true, an empty response is requested and null is returned
     * @return the item with likes count and liked status updated
     * @throws MySeatApiException
     */
    public ApiModel setLiked(ApiModel item, boolean unlike) throws MySeatApiException {
        // This is checked before the URL is built, because the request always uses the user's
        // OAuth token and has no client-credential branch.
        ensureLoggedIn();
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");

        try {
            urlBuilder.append(item.getApiEndpoint())
                    .append(item.getId())
                    .append("/likes/?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&device_id=")
                    .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        String result;
        int expectedStatus = 200;
        String method = "DELETE";

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // With unlike set, the server is asked for an empty body and must answer 204 instead of
        // 200. The method stays DELETE in both cases.
        if (unlike) {
            params.add(new Pair<String, String>("empty_response", "1"));
            expectedStatus = 204;
        }

        try {
            URL url = new URL(urlBuilder.toString());

            result = this.request(url, params, expectedStatus, method);
            // There is no body to decode when unlike is set, so null is returned before JSONObject
            // is built.
            if (unlike) {
                return null;
            }
            // The item decodes its own updated fields, such as the like count and liked state,
            // from the response.
            return item.decodeJSON(new JSONObject(result));
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Get exhibitor: GET /exhibitors/ exhibitorId
     *
     * @param exhibitorId the exhibitor id
     * @return the exhibitor
     * @throws MySeatApiException
     */
    public Exhibitor getExhibitor(long exhibitorId) throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        urlBuilder.append("exhibitors/");
        urlBuilder.append(exhibitorId);
        try {
            // The query starts here with "?", because the path ends at the exhibitor id.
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

        try {
            URL url = new URL(urlBuilder.toString());
            String response = this.request(url, null, 200, "GET");

            JSONObject responseObj = new JSONObject(response);
            // The response is a single exhibitor object at the top level.
            return ExhibitorParser.Parser.parse(responseObj);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Radio Url - /teams/teamId/radio/
     *
     * @param teamId
     * @return the url of the team audio stream
     */
    public String getRadioUrl(String teamId) {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        urlBuilder.append("teams/");
        urlBuilder.append(teamId);
        urlBuilder.append("/radio/");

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
            e.printStackTrace();
        }

        return urlBuilder.toString();
    }

    /**
     * Refresh a purchase.
     * POST /purchases/:purchaseId/refresh/
     *
     * @param purchaseId the remote id of the purchase
     * @return the updated purchase, or null if the response can't be decoded
     * @throws MySeatApiException if any error occurs fetching the response
     */
    public Purchase refreshPurchase(String purchaseId) throws MySeatApiException {
        // The purchase id is appended unencoded, so it must already be path-safe.
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/")
                .append("purchases/")
                .append(purchaseId)
                .append("/refresh/");

        try {
            urlBuilder.append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // Here device_id is sent in params, not in the query string as the other calls do.
        params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

        try {
            URL url = new URL(urlBuilder.toString());

            String json = request(url, params, 200, "POST");

            JSONObject success = new JSONObject(json);

            return PurchaseDecoder.decode(success);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
        return null;
    }

    public void deleteLiveRequest(long streamId) throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        try {
            urlBuilder.append("livestreams/")
                    .append(streamId)
                    .append("/liverequests/")
                    .append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url = new URL(urlBuilder.toString());

            this.request(url, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Fetch the dealer categories from the MySeat api
     *
     * API Endpoint: GET /exhibitors/categories/
     *
     * @throws MySeatApiException
     */
    public List<DealerCategory> getDealerCategories()
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        urlBuilder.append("exhibitors/categories/");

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

        try {
            URL url = new URL(urlBuilder.toString());
            String response = this.request(url,
                    null, 200, "GET");

            // This endpoint returns a bare JSON array, not an object wrapping one.
            JSONArray responseArray = new JSONArray(response);

            List<DealerCategory> dealerCategories = new ArrayList<DealerCategory>();
            for (int i = 0; i < responseArray.length(); i++) {
                DealerCategory category = DealerCategoryParser.Parser.parse(responseArray.getJSONObject(i));
                dealerCategories.add(category);
            }
            return dealerCategories;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Fetch the filters for rankings
     *
     * API Endpoint: GET /rankings/filters/
     *
     * @throws MySeatApiException
     */
    public List<Filter> getFilters(long teamId)
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        // The "?" is added with the path, so the auth parameters below start without their own
        // "?".
        urlBuilder.append("rankings/filters/?");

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

        // As in getRankings, team_id is joined with "&" because the auth parameters already follow
        // the "?" added with the path.
        urlBuilder.append("&team_id=").append(teamId);
        try {
            URL url = new URL(urlBuilder.toString());
            String response = this.request(url, null, 200, "GET");

            JSONObject response_obj = new JSONObject(response);
            // Filters are wrapped under the "filters" key, unlike the dealer lists.
            JSONArray responseArray = response_obj.getJSONArray("filters");

            List<Filter> filters = new ArrayList<Filter>();
            for (int i = 0; i < responseArray.length(); i++) {
                Filter filter = FilterParser.parseFilter(responseArray.getJSONObject(i));
                filters.add(filter);
            }
            return filters;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Deletes a gallery of a user
     * DELETE /gallery/:galleryId
     * DELETE oauth_token
     *
     * @throws MySeatApiException
     */
    public void deleteGallery(long galleryId)
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        try {
            urlBuilder.append("gallery/")
                    .append(galleryId)
                    .append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        // The login check runs after the URL is built but before any request. A logged-out call
        // therefore still fails before anything is sent.
        ensureLoggedIn();

        try {
            URL url = new URL(urlBuilder.toString());

            this.request(url, null, 204, "DELETE");
            //result should be 204 No Content
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Deletes a memory
     * DELETE /memories/:memoryId
     * DELETE oauth_token
     *
     * @param post the memory to delete
     * @throws MySeatApiException
     */
    public void deleteMemory(Memory post)
            throws MySeatApiException {
        // The current user's token is always used here, because null selects oauthToken.
        deleteMemoryWithToken(post, null);
    }

    /**
     * Fetch the dealer tags
     *
     * API Endpoint: GET /exhibitors/tags/
     *
     * @throws MySeatApiException
     */
    public List<DealerTag> getDealerTags()
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        urlBuilder.append("exhibitors/tags/");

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

        try {
            URL url = new URL(urlBuilder.toString());
            String response = this.request(url,
                    null, 200, "GET");

            // Tags also come back as a bare array. An empty array gives an empty list.
            JSONArray responseArray = new JSONArray(response);

            List<DealerTag> tags = new ArrayList<DealerTag>();
            for (int i = 0; i < responseArray.length(); i++) {
                DealerTag tag = DealerTagParser.Parser.parse(responseArray.getJSONObject(i));
                tags.add(tag);
            }
            return tags;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Fetch the rankings and records, optionally narrowed by filters
     *
     * API Endpoint: GET /rankings/
     *
     * @throws MySeatApiException
     */
    public RankingTable getRankings(long teamId, List<Pair<String, String>> filters)
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        // The "?" is added here, so both auth branches append their first key without a separator.
        urlBuilder.append("rankings/?");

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

        // The "&" separator assumes the auth block above has already added at least one parameter
        // after the "?". Both branches always do.
        urlBuilder.append("&team_id=").append(teamId);
        if (filters != null) {
            for (Pair<String, String> filter: filters) {
                urlBuilder.append("&");
                urlBuilder.append(filter.first);
                urlBuilder.append("=");
                urlBuilder.append(filter.second);
            }
        }

        try {
            URL url = new URL(urlBuilder.toString());
            String response = this.request(url, null, 200, "GET");

            JSONObject response_obj = new JSONObject(response);

            List<String> fields = new ArrayList<String>();
            JSONArray fields_json = response_obj.getJSONArray("fields");
            for (int i = 0; i < fields_json.length(); i++) {
                fields.add(fields_json.getString(i));
            }

            List<Map<String, String>> rankings_table = new ArrayList<Map<String, String>>();
            JSONArray rankings = response_obj.getJSONArray("rankings");
            for (int i = 0; i < rankings.length(); i++) {
                Map<String, String> hash = new HashMap<String, String>();
                // Each ranking row becomes a map from every key in that JSON object to its value
                // as a string, so numeric cells arrive as text. For example, {"pos":1,"team":"A"}
                // becomes {"pos"="1","team"="A"}. The map has no order, so column order comes from
                // the separate "fields" list.
                for (int j = 0; j < rankings.getJSONObject(i).names().length(); j++) {
                    hash.put(rankings.getJSONObject(i).names().getString(j), rankings.getJSONObject(i).getString(rankings.getJSONObject(i).names().getString(j)));
                }
                rankings_table.add(hash);
            }

            List<String> records_fields = new ArrayList<String>();
            JSONArray records_fields_json = response_obj.getJSONArray("records_fields");
            for (int i = 0; i < records_fields_json.length(); i++) {
                records_fields.add(records_fields_json.getString(i));
            }

            List<Map<String, String>> records_table = new ArrayList<Map<String, String>>();
            JSONArray records = response_obj.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                Map<String, String> hash = new HashMap<String, String>();
                // Records are flattened the same way as rankings, and their column order comes
                // from "records_fields".
                for (int j = 0; j < records.getJSONObject(i).names().length(); j++) {
                    hash.put(records.getJSONObject(i).names().getString(j), records.getJSONObject(i).getString(records.getJSONObject(i).names().getString(j)));
                }
                records_table.add(hash);
            }

            // Every key read here is required. A missing "fields", "rankings", "records",
            // "records_fields" or "title" raises JSONException, which surfaces as "Bad JSON".
            String title = response_obj.getString("title");

            RankingTable table = new RankingTable(fields, rankings_table, records_table, records_fields, title);
            return table;
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Create livestream
     * POST /livestreams
     * POST oauth_token
     * POST team_id
     * POST publish_hostname
     * POST publish_name
     * POST is_comments_enabled
     * POST is_members_only
     * POST is_test_mode
     * POST is_stream_manager
     *
     * @param isCommentsEnabled
     * @param isMembersOnly
     * @param audience the team id
     * @param publish_hostname
     * @param publish_name
     * @param isTestMode
     * @return the created livestream
     * @throws MySeatApiException
     */
    public LiveStream createLiveStream(boolean isCommentsEnabled, boolean isMembersOnly, long audience, String publish_hostname, String publish_name, boolean isTestMode) throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        try {
            urlBuilder.append("livestreams/")
                    .append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url = new URL(urlBuilder.toString());

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("team_id", String.valueOf(audience)));
            params.add(new Pair<String, String>("publish_hostname", publish_hostname));
            params.add(new Pair<String, String>("publish_name", publish_name));
            // Booleans are sent as "1" or "0". is_stream_manager is always "1" for streams created
            // by this call.
            params.add(new Pair<String, String>("is_comments_enabled", isCommentsEnabled ? "1" : "0"));
            params.add(new Pair<String, String>("is_members_only", isMembersOnly ? "1" : "0"));
            params.add(new Pair<String, String>("is_test_mode", isTestMode ? "1" : "0"));
            params.add(new Pair<String, String>("is_stream_manager", "1"));

            // Creation must answer 201 Created. The stream object is nested under the "livestream"
            // key, not at the top level.
            String response = this.request(url, params, 201, "POST");
            JSONObject responseObj = new JSONObject(response);
            LiveStream r = LiveStreamParser.Parser.parse(responseObj.getJSONObject("livestream"));
            return r;
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        }
    }

    /**
     * Make item private
     * PUT /timelineitems/:item_id
     * oauth_token
     * visibility=private
     * @param id the item id
     * @throws MySeatApiException
     */
    public void makeTimelineItemPrivate(long id)
            throws MySeatApiException {
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        try {
            urlBuilder.append("timelineitems/")
                    .append(id)
                    .append("?oauth_token=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }
        // As in deleteGallery, the login check precedes the request, so nothing is sent when
        // logged out.
        ensureLoggedIn();
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // The visibility change travels in params with a PUT, and the server must reply 200.
        params.add(new Pair<String, String>("visibility", "private"));

        try {
            URL url = new URL(urlBuilder.toString());

            this.request(url, params, 200, "PUT");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    /**
     * Deletes a memory using the provided
     * token, or the current user's token when null.
     */
    public void deleteMemoryWithToken(Memory post, String token)
            throws MySeatApiException {
        ensureLoggedIn();
        StringBuilder urlBuilder = new StringBuilder("https://api.venue-service.example/api/v1/");
        // A non-null token overrides the user's token for this one call only. The stored
        // oauthToken is not changed. ensureLoggedIn still runs first, even when a token is
        // supplied.
        String tokenQs = (token != null) ? token : oauthToken;
        try {
            urlBuilder.append("memories/")
                    .append(post.getId())
                    .append("?oauth_token=")
                    .append(URLEncoder.encode(tokenQs, "UTF-8"))
                    .append("&device_id=")
                    .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            URL url = new URL(urlBuilder.toString());

            // The server must reply 204, so any body-bearing 200 is treated as a failure by
            // request.
            this.request(url, null, 204, "DELETE");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }



    /**
     * Base for every endpoint except login, which posts to API_ROOT + "/token/", and
     * subscribeStream, which uses its own full URL.
     */
    final static String API_ROOT = "https://api.stadiumapp.example";
    /**
     * Ends in a slash, so callers append path segments with no leading slash; sendPushCampaign
     * adds one anyway, giving "v1//pushnotifications/".
     */
    final static String API_URI = API_ROOT + "/api/v1/";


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
                result.add(GalleryMediaParser.parseGalleryMedia(json));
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

        String url = API_ROOT + "/token/";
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
            n = NewsParser.parse(obj);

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
            return MarketplaceItemParser.Parser.parse(data);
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
            putJson(apiUrl, requestParams);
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
        request.executeAndWait();

        // The Graph callback stores a failure in error instead of throwing from inside the lambda,
        // so it can be rethrown here. When object is null, the login stops before any token
        // request is made.
        if (error.get() != null) {
            throw error.get();
        }

        facebookId = loginResult.getAccessToken().getUserId();
        facebookAccessToken = loginResult.getAccessToken().getToken();
        // The expiry is sent in whole seconds, e.g. 90000 ms becomes "90"; integer division drops
        // any remainder.
        facebookExpiry = String.valueOf(loginResult.getAccessToken().getExpires().getTime() / 1000);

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

        HttpURLConnection urlConnection = null;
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

            final URL url = new URL(serverUrl(urlString));
            urlConnection = (HttpURLConnection) url.openConnection();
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

            HttpURLConnection urlConnection = null;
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

                final URL url = new URL(serverUrl(urlString));
                urlConnection = (HttpURLConnection) url.openConnection();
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
            return MarketplaceItemParser.Parser.parse(marketplaceObject);
        } catch (final JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (final MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }



    public Team updateTeamInstagram(long teamId, SocialLinkingActivity.InstagramAccount instagramAccount,
                                    boolean enable) throws MySeatApiException {
        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        s.append("teams/");
        s.append(teamId);
        try {
            // In "nobody" mode the app authenticates with its client id and secret. Otherwise it
            // sends the user's oauth token. Both forms carry the device id.
            if (authMode.equals("nobody")) {
                s.append("?");
                s.append("client_id");
                s.append("=");
                s.append(URLEncoder.encode(clientId, "UTF-8"));
                s.append("&");
                s.append("client_secret");
                s.append("=");
                s.append(URLEncoder.encode(clientSecret, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                s.append("?");
                s.append("oauth_token");
                s.append("=");
                s.append(URLEncoder.encode(oauthToken, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        // Disabling sends every Instagram field as an empty string so the server clears the link,
        // rather than leaving the fields out.
        List<Pair<String, String>> params = new ArrayList<>();
        if (enable) {
            params.add(new Pair<>("instagram_business_account_id", instagramAccount.getId()));
            params.add(new Pair<>("instagram_username", instagramAccount.getUsername()));
            params.add(new Pair<>("instagram_profile_picture_url", instagramAccount.getProfilePictureUrl()));
            params.add(new Pair<>("instagram_facebook_access_token", instagramAccount.getToken().getToken()));
            // The expiry is sent as milliseconds since the epoch.
            String expiry = Long.toString(instagramAccount.getToken().getExpires().getTime());
            params.add(new Pair<>("instagram_facebook_access_token_expiry", expiry));
            params.add(new Pair<>("instagram_facebook_id", instagramAccount.getToken().getUserId()));
        } else {
            params.add(new Pair<>("instagram_business_account_id", ""));
            params.add(new Pair<>("instagram_username", ""));
            params.add(new Pair<>("instagram_profile_picture_url", ""));
            params.add(new Pair<>("instagram_facebook_access_token", ""));
            params.add(new Pair<>("instagram_facebook_access_token_expiry", ""));
            params.add(new Pair<>("instagram_facebook_id", ""));
        }

        // A JSON parse failure is only logged, so callers can get null back rather than an
        // exception.
        Team result = null;
        try {
            JSONObject jsonResponse;
            String stringResponse = request(new URL(s.toString()), params, HttpURLConnection.HTTP_OK, "PUT");
            if (stringResponse != null) {
                jsonResponse = new JSONObject(stringResponse);
                result = TeamParser.parse(jsonResponse);
            } else {
                throw new MySeatApiException("Empty response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

        return result;
    }

    public String downloadFile(String urlFile) throws MySeatApiException {
        URL url;
        URLConnection ucon;
        String fileName;
        String fileLocation = null;
        try {
            urlFile = serverUrl(urlFile);
            url = new URL(urlFile);
            fileName = urlFile.substring(urlFile.lastIndexOf("/") + 1);
            ucon = url.openConnection();
            // HttpsURLConnection extends HttpURLConnection, so the scheme decides which cast is
            // used. Any other scheme skips setting the method, and the connection's default is
            // used.
            if (urlFile.startsWith("https://"))
                ((HttpsURLConnection) ucon).setRequestMethod("GET");
            else if (urlFile.startsWith("http://"))
                ((HttpURLConnection) ucon).setRequestMethod("GET");
            if (ucon != null) {
                ucon.connect();
                // Files are saved to the shared public Downloads directory, not to app-private
                // storage.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                String fileNameToSearch = fileName.substring(0, fileName.lastIndexOf('.'));
                String fileNameExtension = fileName.substring(fileName.lastIndexOf('.') + 1);
                int i = 1;
                boolean fileCreated = false;
                // This tries the plain name first, then "name(1).ext" up to "name(19).ext", which
                // is 20 attempts in all. The "(20)" name is built on the last pass but never
                // tried. createNewFile returns false when the file already exists, so existing
                // downloads are never overwritten.
                while(i < 21 && !fileCreated){
                    if(file.createNewFile()){
                        fileCreated = true;
                    } else {
                        String newFileName = fileNameToSearch + "(" + i + ")." + fileNameExtension;
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newFileName);
                    }
                    i ++;
                }
                // If all 20 names are taken, nothing is downloaded and the method returns null.
                if(fileCreated) {
                    // Readable by everyone (ownerOnly false) so other apps can open the file from
                    // the public Downloads folder.
                    file.setReadable(true, false);
                    file.setWritable(true);
                    FileOutputStream fos = new FileOutputStream(file);
                    InputStream is = ucon.getInputStream();
                    // getContentLength returns -1 when the server sends no length. In that case
                    // the size check below never matches, and the path is not returned.
                    int totalSize = ucon.getContentLength();
                    int downloadedSize = 0;
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while ((bufferLength = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                    }
                    is.close();
                    fos.close();
                    if (urlFile.startsWith("https://"))
                        ((HttpsURLConnection) ucon).disconnect();
                    else if (urlFile.startsWith("http://"))
                        ((HttpURLConnection) ucon).disconnect();
                    // The path is returned only when the bytes written equal the reported length.
                    // Otherwise the partial file stays on disk and the caller gets null.
                    if (downloadedSize == totalSize)
                        fileLocation = file.getPath();
                } else {
                    Log.e("Create file", "FAILED");
                }
            }
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Invalid URL", mue);
        } catch (IOException ioe) {
            // The message shown to the user comes from string resources, so this path needs a live
            // context. Malformed URLs are reported separately, before this.
            throw new MySeatApiException(context.getResources().getString(R.string.ioexception_message), ioe);
        }
        return fileLocation;
    }


    public Map<String, Pair<Integer, Integer>> getStadiumSeating(Game game) throws MySeatApiException {
        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        s.append("games/");
        s.append(game.getId());
        s.append("/");
        s.append("stadiumseating");
        s.append("/?");
        try {
            if (authMode.equals("nobody")) {
                s.append("client_id");
                s.append("=");
                s.append(URLEncoder.encode(clientId, "UTF-8"));
                s.append("&");
                s.append("client_secret");
                s.append("=");
                s.append(URLEncoder.encode(clientSecret, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                s.append("oauth_token");
                s.append("=");
                s.append(URLEncoder.encode(oauthToken, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            String response = request(new URL(s.toString()), null, HttpURLConnection.HTTP_OK, "GET");
            // A null or non-JSON response ends up as Bad JSON here, because there is no separate
            // empty-response check.
            JSONArray stadiumSeatingInfo = new JSONObject(response).getJSONArray("stadiumseating");
            //Parse section list into map
            Map<String, Pair<Integer, Integer>> sectionInfo = new HashMap<>();
            for (int i = 0; i < stadiumSeatingInfo.length(); i++) {
                JSONObject alt = stadiumSeatingInfo.getJSONObject(i);
                // Section names are lower-cased with a fixed locale so that lookups do not depend
                // on the device language. A caller must lower-case its key the same way. Two
                // entries that differ only in case collapse to one, and the later one wins.
                String section = alt.getString("section").toLowerCase(Locale.CANADA);
                JSONArray position = alt.getJSONArray("position");
                // Only the first two numbers of "position" are read, as x and y. Any extra values
                // are ignored. Fewer than two throws JSONException, which is reported as Bad JSON.
                int x = position.getInt(0);
                int y = position.getInt(1);
                sectionInfo.put(section, new Pair<>(x, y));
            }
            return sectionInfo;
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    public Comment addGalleryComment(GalleryMedia gallery, Comment comment) throws MySeatApiException {
        // Logged-in calls build the query with the oauth token only, and never with the client
        // credentials.
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("gallery/").append(gallery.getId()).append("/").append("comments").append("/?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("message", comment.getMessage()));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));
        // "1" asks the server to return just the new comment, which CommentParser then reads as
        // the whole response.
        params.add(new Pair<>("only_return_comment", "1"));
        try {
            // Creating a comment expects 201 Created rather than 200.
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_CREATED, "POST");
            // A null response is treated as the gallery item not existing.
            if (response != null) {
                JSONObject jsonResponse = new JSONObject(response);
                return CommentParser.parse(jsonResponse);
            } else {
                throw new MySeatApiException("Gallery Media does not exist!");
            }
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    public Memory updateMemory(Memory memory, String message, com.veltavo.android.model.Status status) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("memories/");
            s.append(memory.getId());
            s.append("?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        // The "visibility" field carries the message argument. The status argument is not sent.
        params.add(new Pair<>("visibility", message));
        // Booleans are sent to the server as "1" or "0".
        params.add(new Pair<>("is_members_only", memory.isMembersOnly() ? "1" : "0"));
        String memoryMessage = memory.getMessage();
        // A missing memory message is sent as an empty string, never as a null value.
        if (memoryMessage != null) {
            params.add(new Pair<>("message", memoryMessage));
        } else {
            params.add(new Pair<>("message", ""));
        }
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));
        try {
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_OK, "PUT");
            JSONObject jsonResponse = new JSONObject(response);
            return MemoryParser.parse(jsonResponse);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    /**
     * The caller supplies the full body. Only the auth token and the device id are added to the
     * query string.
     */
    public Exhibitor updateExhibitor(Exhibitor exhibitor, List<Pair<String, String>> params) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("exhibitors/");
            s.append(exhibitor.getId());
            s.append("?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
            s.append("&");
            s.append("device_id");
            s.append("=");
            s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_OK, "PUT");
            JSONObject jsonResponse = new JSONObject(response);
            return ExhibitorParser.Parser.parse(jsonResponse);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        }
    }

    /**
     * Preloads swear words associated with this team
     */
    public void preloadTeam(long teamId) {
        SwearWordsTask task = new SwearWordsTask(teamId);
        try {
            task.execute();
            // This blocks the calling thread for up to 10 seconds while the task runs.
            task.get(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            // Just deal with the fact that we will not have a bad word filter
            e.printStackTrace();
            // On timeout or failure the filter is reset to an empty list, so comments pass
            // unfiltered instead of keeping an older team's words.
            ProfanityFilter.getInstance().setBlockedWords(new String[0]);
        }
    }

    public Comment addMemoryComment(Memory memory, Comment comment) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("memories/");
            s.append(memory.getId());
            s.append("/").append("comments").append("/?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("message", comment.getMessage()));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));
        params.add(new Pair<>("only_return_comment", "1"));
        try {
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_CREATED, "POST");
            JSONObject jsonResponse = new JSONObject(response);
            return CommentParser.parse(jsonResponse);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    public PushNotification updatePushNotification(PushNotification notification, String title, String message,
                                                   boolean isMembersOnly) throws MySeatApiException {
        // A null id is passed through to savePushNotification; only the fields given here are
        // changed.
        Long id = null;
        return savePushNotification(notification, id, title, message, isMembersOnly);
    }

    public void updateFulfillmentInstructions(long fulfillmentId, long promotionId, String instructions) throws MySeatApiException {
        // Both ids go into the path, as promotions/{promotionId}/fulfillments/{fulfillmentId}. The
        // response body is discarded.
        StringBuilder s = new StringBuilder()
                .append("https://api.fanzone.example/api/v1/")
                .append("promotions/").append(promotionId)
                .append("/").append("fulfillments/").append(fulfillmentId);
        try {
            s.append("?")
                    .append("oauth_token").append("=")
                    .append(URLEncoder.encode(oauthToken, "UTF-8"))
                    .append("&")
                    .append("device_id").append("=")
                    .append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException("Unsupported encoding", e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("instructions", instructions));
        try {
            // Only the status check inside request can fail this call. Nothing is parsed.
            request(new URL(s.toString()), params, HttpURLConnection.HTTP_OK, "PUT");
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }

    public Pair<Boolean, String> getMembershipStatus() {
        // Proactively check if the membership status is stale
        if (PrefsStore.isMembershipStale(context)) {
            refreshMembershipStatus();
        }
        // If the values were never stored, the defaults are "not a member" and a null product id.
        return new Pair<>(PrefsStore.getBoolean(context, "is_member", false),
                PrefsStore.getString(context, "member_product_id", null));
    }

    public Team getTeam(long teamId) throws MySeatApiException {
        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        s.append("teams/");
        s.append(teamId);
        try {
            if (authMode.equals("nobody")) {
                s.append("?");
                s.append("client_id");
                s.append("=");
                s.append(URLEncoder.encode(clientId, "UTF-8"));
                s.append("&");
                s.append("client_secret");
                s.append("=");
                s.append(URLEncoder.encode(clientSecret, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                s.append("?");
                s.append("oauth_token");
                s.append("=");
                s.append(URLEncoder.encode(oauthToken, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        Team result = null;
        try {
            // Same rules as updateTeamInstagram. The "Empty response" exception is raised only for
            // a null response, and bad JSON yields null.
            String stringResponse = request(new URL(s.toString()), null, HttpURLConnection.HTTP_OK, "GET");
            if (stringResponse != null) {
                JSONObject jsonResponse = new JSONObject(stringResponse);
                result = TeamParser.parse(jsonResponse);
            } else {
                throw new MySeatApiException("Empty response");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
        return result;
    }

    public Comment addSponsoredPostComment(SponsoredPost sponsoredPost, Comment comment) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("sponsoredposts/").append(sponsoredPost.getId()).append("/").append("comments").append("/?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("message", comment.getMessage()));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));
        params.add(new Pair<>("only_return_comment", "1"));
        try {
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_CREATED, "POST");
            JSONObject jsonResponse = new JSONObject(response);
            return CommentParser.parse(jsonResponse);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    public com.veltavo.android.model.Status updateUserGameStatus(com.veltavo.android.model.Status userGameStatus) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("usergamestatuses/");
            s.append(userGameStatus.getId());
            s.append("?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        // Section, row and seat are sent as given. The device id is added to the body rather than
        // to the query.
        params.add(new Pair<>("section", userGameStatus.getSection()));
        params.add(new Pair<>("row", userGameStatus.getRow()));
        params.add(new Pair<>("seat", userGameStatus.getSeat()));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));
        try {
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_OK, "PUT");
            JSONObject jsonResponse = new JSONObject(response);
            return StatusParser.parse(jsonResponse);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    public void addFriend(User friend) throws MySeatApiException {
        ensureLoggedIn();

        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            // The friend link is created under the current user's id, so userId must already be
            // set by login.
            s.append("users/").append(userId).append("/").append("friends").append("/?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        List<Pair<String, String>> params = new ArrayList<>();
        // Only the friend's id is sent. A 201 Created is expected.
        params.add(new Pair<>("user_id", String.valueOf(friend.getId())));
        params.add(new Pair<>("device_id", PrefsStore.getDeviceId(context).toString()));
        try {
            request(new URL(s.toString()), params, HttpURLConnection.HTTP_CREATED, "POST");
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    /**
     * Unlike the other update calls, this one does not call ensureLoggedIn first. It uses whatever
     * oauth token is currently held.
     */
    public Promotion updatePromotion(List<Pair<String, String>> params, long promoId) throws MySeatApiException {
        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        try {
            s.append("promotions/").append(promoId);
            s.append("?");
            s.append("oauth_token");
            s.append("=");
            s.append(URLEncoder.encode(oauthToken, "UTF-8"));
            s.append("&");
            s.append("device_id");
            s.append("=");
            s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            String response = request(new URL(s.toString()), params, HttpURLConnection.HTTP_OK, "PUT");
            JSONObject jsonResponse = new JSONObject(response);
            return PromotionDecoder.decode(jsonResponse);
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

    public void fetchJson(String finalUrl, JsonResponseListener listener) {
        new JsonCallbackTask(finalUrl, listener).execute();
    }

    /**
     * This runs the request off the main thread and then delivers exactly one callback on the main
     * thread, unless it is cancelled.
     */
    private class JsonCallbackTask extends AsyncTask<Void, Void, JSONObject> {
        private String url;
        private JsonResponseListener callback;
        private MySeatApiException error;

        public JsonCallbackTask(String url, JsonResponseListener callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            // The error is cleared at the start of every run, so onPostExecute reports only the
            // failure from this run.
            error = null;
            try {
                // This calls sendHttpRequest directly rather than request. The result is null
                // whenever an error is recorded.
                return new JSONObject(sendHttpRequest(new URL(url), null, HttpURLConnection.HTTP_OK, "GET"));
            } catch (MySeatApiException mea) {
                error = mea;
            } catch (MalformedURLException e) {
                error = new MySeatApiException(e);
            } catch (JSONException e) {
                error = new MySeatApiException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            // A cancelled task never calls back, so the listener may get neither onSuccess nor
            // onError.
            if (!isCancelled()) {
                if (error == null) {
                    // onSuccess receives a non-null object here, because every path that returns
                    // null also sets the error.
                    callback.onSuccess(result);
                } else {
                    callback.onError(error);
                }
            }
        }
    }

    /**
     * The path uses "team/" and not "teams/". The list keeps the server's order.
     */
    public List<Auction> getTeamAuctions(long teamId) throws MySeatApiException {
        StringBuilder s = new StringBuilder();
        s.append("https://api.fanzone.example/api/v1/");
        s.append("team/");
        s.append(teamId);
        s.append("/");
        s.append("auctions");
        s.append("/?");
        try {
            if (authMode.equals("nobody")) {
                s.append("client_id");
                s.append("=");
                s.append(URLEncoder.encode(clientId, "UTF-8"));
                s.append("&");
                s.append("client_secret");
                s.append("=");
                s.append(URLEncoder.encode(clientSecret, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            } else {
                s.append("oauth_token");
                s.append("=");
                s.append(URLEncoder.encode(oauthToken, "UTF-8"));
                s.append("&");
                s.append("device_id");
                s.append("=");
                s.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MySeatApiException(e);
        }

        try {
            String response = request(new URL(s.toString()), null, HttpURLConnection.HTTP_OK, "GET");
            // The array must sit under "team_auctions". If it is missing, the call fails with Bad
            // JSON.
            JSONArray auctionsInfo = new JSONObject(response).getJSONArray("team_auctions");
            List<Auction> auctionItems = new ArrayList<>();
            for (int i = 0; i < auctionsInfo.length(); i++) {
                JSONObject alt = auctionsInfo.getJSONObject(i);
                auctionItems.add(AuctionParser.parse(alt));
            }
            return auctionItems;
        } catch (JSONException je) {
            throw new MySeatApiException("Bad JSON", je);
        } catch (MalformedURLException mue) {
            throw new MySeatApiException("Bad URL", mue);
        }
    }

	
	/**
	 * Needs a logged-in session, which ensureLoggedIn enforces before anything is built. device_id
	 * travels in the POST body, not in the URL, and success means status 201.
	 */
	public Comment addTrackComment(Track track, Comment comment) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";

		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("tracks/")
			.append(track.getId())
			.append("/comments/?oauth_token=")
			.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		// This flag asks the server to return only the new comment. That is why the body is parsed
		// as a Comment, unlike the other add*Comment methods, which parse the parent object.
		params.add(new Pair<String, String>("only_return_comment", "1"));
		String body;
		try {			
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return CommentParser.parse(root);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	
	/**
	 * Calls saveSponsoredPost with a null Long argument.
	 */
	public JSONObject fetchSponsoredPost(SponsoredPost post, String fieldName, String fieldValue) throws MySeatApiException {	    
	    // A null second argument selects fetch behaviour instead of save.
	    return saveSponsoredPost(post, null, fieldName, fieldValue);
	  }
	  
	  /**
	   * device_id goes in the query string here, and addresses are sent as the instructions field.
	   * Success here means status 200, not 201.
	   */
	  public void fulfillPromotion(long beFullfillmentId, long promotionId, String addresses)
	      throws MySeatApiException
	  {
	    StringBuilder url = new StringBuilder("https://api.veltavo.com/api/v1/").append("promotions/").append(promotionId).append("/fulfillments/");
	    try
	    {
	      url.append("?oauth_token=")
	        .append(URLEncoder.encode(this.oauthToken, "UTF-8"))
	        .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
	    }
	    catch (UnsupportedEncodingException e)
	    {
	      throw new MySeatApiException("Unsupported encoding", e);
	    }
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	    params.add(new Pair<String, String>("fulfillment_id", String.valueOf(beFullfillmentId)));
	    params.add(new Pair<String, String>("instructions", addresses));
	    try
	    {
	      String urlString = url.toString();
	      request(new URL(urlString), params, 200, "POST");
	    }
	    catch (MalformedURLException e) {
	      throw new MySeatApiException("Bad URL", e);
	    }
	  }
	  
	  /**
	   * Uses PUT to set the quantity to an absolute value. It does not add to the current
	   * quantity.
	   */
	  public void setPromotionAddonQuantity(long promotionId, long addonId, int quantity)
	      throws MySeatApiException
	  {
	    StringBuilder url = new StringBuilder("https://api.veltavo.com/api/v1/").append("promotions/").append(promotionId).append("/addons/").append(addonId);
	    try
	    {  url.append("?oauth_token=")
	        .append(URLEncoder.encode(this.oauthToken, "UTF-8"))
	        .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
	    }
	    catch (UnsupportedEncodingException e)
	    {
	      throw new MySeatApiException("Unsupported encoding", e);
	    }
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	    params.add(new Pair<String, String>("quantity", String.valueOf(quantity)));
	    try
	    {
	      String urlString = url.toString();
	      request(new URL(urlString), params, 200, "PUT");
	    }
	    catch (MalformedURLException e) {
	      throw new MySeatApiException("Bad URL", e);
	    }
	  } 
  
  /**
   * Returns the available seasons first and the standings second. Anonymous sessions authenticate
   * with the client id and secret, while logged-in sessions use the OAuth token. The season is
   * URL-encoded, so it must not be null.
   */
  public Pair<List<String>, List<Standing>> getLeagueStandings(long leagueId, String season)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try
    {
      apiCall.append("leagues/").append(leagueId).append("/standings/");
      apiCall.append("?season=");
      apiCall.append(URLEncoder.encode(season, "UTF-8"));
      if (this.authMode.equals("nobody"))
      {
        apiCall.append("&client_id=");
        apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
        apiCall.append("&client_secret=");
        apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
      else
      {
        apiCall.append("&oauth_token=");
        apiCall.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException("Unsupported encoding", e1);
    }
    final String url = apiCall.toString();
    // Raw lists are filled and returned unchecked inside the Pair, relying on the parsers
    // producing the declared element types.
    List standings = new ArrayList();
    List availableSeasons = new ArrayList();
    try
    {
      String body = request(new URL(url), null, 200, "GET");
      try {
        // Seasons are parsed from the body in their own try block, so a missing or bad "seasons"
        // array only logs a trace and leaves the seasons list empty while standings still load.
        JSONArray seasons = new JSONObject(body).getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++)
          availableSeasons.add(seasons.getString(i));
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
      // A JSON error here is only logged. The method then returns whatever standings were added
      // before the error, possibly none, and does not throw.
      JSONObject root = new JSONObject(body);
      JSONArray liveStreamsJSON = root.getJSONArray("standings");
      for (int i = 0; i < liveStreamsJSON.length(); i++) {
        JSONObject standingJson = liveStreamsJSON.getJSONObject(i);
        Standing standing = StandingParser.parse(standingJson);
        standings.add(standing);
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
    return new Pair(availableSeasons, standings);
  }
  
  public List<Promotion> getTeamPromotions(long teamId)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    // The "?" is appended up front, so each auth branch below starts its first parameter without a
    // separator.
    apiCall.append("team/").append(teamId).append("/promotions/?");
    try
    {
      // authMode is "nobody" until a login changes it. In that state the client credentials are
      // sent instead of a token.
      if (this.authMode.equals("nobody"))
      {
        apiCall.append("client_id=");
        apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
        apiCall.append("&client_secret=");
        apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
      else
      {
        apiCall.append("oauth_token=");
        apiCall.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException e) {
      throw new MySeatApiException(e);
    }
    try {
      String urlString = apiCall.toString();
      String body = request(new URL(urlString), null, 200, "GET");
      JSONObject root = new JSONObject(body);
      JSONArray promos = root.getJSONArray("event_promotions");
      List ret = new ArrayList();
      for (int i = 0; i < promos.length(); i++)
        ret.add(PromotionDecoder.decode(promos.getJSONObject(i)));
      return ret;
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  /**
   * The reply is the whole updated live stream, not just the comment.
   */
  public LiveStream addLiveStreamComment(LiveStream liveStream, Comment comment)
      throws MySeatApiException
  {
    ensureLoggedIn();
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try {
      apiCall.append("livestreams/").append(liveStream.getId()).append("/comments/?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException(e1);
    }
    String urlString = apiCall.toString();
    List params = new ArrayList();
    params.add(new Pair("message", comment.getMessage()));
    params.add(new Pair("device_id", PrefsStore.getDeviceId(this.context).toString()));
    try
    {
      String body = request(new URL(urlString), params, 201, "POST");
      JSONObject root = new JSONObject(body);
      return LiveStreamParser.Parser.parse(root);
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  public User updateUser(User user, List<Pair<String, String>> params)
      throws MySeatApiException
  {
    ensureLoggedIn();
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try {
      apiCall.append("users/").append(user.getId()).append("?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException(e1);
    }
    String urlString = apiCall.toString();
    // This adds device_id to the caller's list, so the list must be mutable, and a reused list
    // will carry a duplicate device_id on the next call.
    params.add(new Pair("device_id", PrefsStore.getDeviceId(this.context).toString()));
    try {
      String body = request(new URL(urlString), params, 200, "PUT");
      JSONObject root = new JSONObject(body);
      // The parsed reply replaces the cached current user, so later calls see the server's version
      // of the user.
      this.currentUser = UserParser.parse(root);
      return this.currentUser;
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  /**
   * Success means status 201. No ensureLoggedIn check is made, so an empty token is sent as-is.
   */
  public void addPromotionPicture(long promotionId, long pictureId)
      throws MySeatApiException
  {
    StringBuilder url = new StringBuilder("https://api.veltavo.com/api/v1/").append("promotions/").append(promotionId).append("/pictures/");
    try
    {
      url.append("?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"))
        .append("&device_id=").append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new MySeatApiException("Unsupported encoding", e);
    }
    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
    params.add(new Pair<String, String>("picture_id", String.valueOf(pictureId)));
    try
    {
      String urlString = url.toString();
      request(new URL(urlString), params, 201, "POST");
    }
    catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
  }
  
  /**
   * Only the OAuth token is sent, with no device_id. Each entry is also tagged with liveStreamId.
   */
  public List<UserEntry> getLiveRequests(long liveStreamId)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    try {
      apiCall.append("livestreams/").append(liveStreamId).append("/liverequests/")
        .append("?oauth_token=")
        .append(URLEncoder.encode(this.oauthToken, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      throw new MySeatApiException(e1);
    }
    final String url = apiCall.toString();
    try {
      String body = request(new URL(url), null, 200, "GET");
      JSONObject root = new JSONObject(body);
      JSONArray itemsJSON = root.getJSONArray("live_requests");
      List userEntries = new ArrayList();
      for (int i = 0; i < itemsJSON.length(); i++) {
        JSONObject userEntryJSON = itemsJSON.getJSONObject(i);
        UserEntry userEntry = UserEntryFactory.Companion.create(userEntryJSON, liveStreamId);
        userEntries.add(userEntry);
      }
      return userEntries;
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    } catch (JSONException e) {
      throw new MySeatApiException("Bad JSON", e);
    }
  }
  
  /**
   * Team ids go under "teams/" here but under "team/" in getTeamPromotions; the paths differ and
   * must not be unified blindly.
   */
  public List<RosterPlayer> getTeamRoster(long teamId)
      throws MySeatApiException
  {
    StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
    apiCall.append("teams/").append(teamId).append("/roster/");
    try
    {
      if (this.authMode.equals("nobody")) {
        apiCall.append("?client_id=");
        apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
        apiCall.append("&client_secret=");
        apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
      else {
        apiCall.append("?oauth_token=");
        apiCall.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
        apiCall.append("&device_id=");
        apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(this.context).toString(), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException e) {
      throw new MySeatApiException("Unsupported encoding", e);
    }
    // A JSON error below only logs a trace, so the caller gets a partial or empty roster instead
    // of an exception.
    List players = new ArrayList();
    try {
      String urlString = apiCall.toString();
      String body = request(new URL(urlString), null, 200, "GET");
      JSONObject root = new JSONObject(body);
      JSONArray rosterArray = root.getJSONArray("roster");
      for (int i = 0; i < rosterArray.length(); i++) {
        JSONObject roster = rosterArray.getJSONObject(i);
        RosterPlayer rosterPlayer = RosterPlayerParser.parse(roster);
        players.add(rosterPlayer);
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      throw new MySeatApiException("Bad URL", e);
    }
    return players;
  }
  

	/**
	 * The reply is parsed as the updated news item.
	 */
	public News addNewsComment(News news, Comment comment) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";
		
		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("news/")
			.append(news.getId())
			.append("/comments/?oauth_token=")
			.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		String body;
		try {			
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return NewsParser.parse(root);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
	public void deleteCreditCard(CreditCard card) throws MySeatApiException {	
		// The user is not null-checked here, so calling this without a current user throws
		// NullPointerException before any request is made.
		User user = getUserOrNull();
		try {	
			// The card path is scoped under the current user's id, not the card owner's, so only
			// the current user's own cards can be addressed.
			final String url = "https://api.veltavo.com/api/v1/users/"+user.getId()+"/creditcards/"+card.getId()+"?oauth_token="+URLEncoder.encode(this.oauthToken, "UTF-8")+"&device_id=" + URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8");			
			request(new URL(url), null, 200, "DELETE");		    
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (UnsupportedEncodingException e1) {
			throw new MySeatApiException("Unsupported encoding", e1);
		}
	}

	/**
	 * Creates an appearance for the logged-in user. Only the token goes in the query string and
	 * device_id is not sent at all.
	 */
	public JSONObject createAppearance(Appearance appearance, Long teamId) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";
		
		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("appearances/?oauth_token=")				
				.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		
		params.add(new Pair<String, String>("title", appearance.getTitle()));
		
		// Dates are sent as "yyyy-MM-dd HH:mm:ss" in GMT, whatever the device's time zone. For
		// example, 14:30 in UTC+2 is sent as 12:30.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			    Locale.CANADA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String startDate = sdf.format(appearance.getStartDate());
		params.add(new Pair<String, String>("start_date", startDate));
		
		String endDate = sdf.format(appearance.getEndDate());
		params.add(new Pair<String, String>("end_date", endDate));
		// A null teamId is sent as the string "null", because String.valueOf on a null Long
		// returns "null".
		params.add(new Pair<String, String>("team_id", String.valueOf(teamId)));
		
		String venueId = appearance.getVenueId();
		params.add(new Pair<String, String>("venue_id", venueId));
		
		String venueName = appearance.getVenueName();
		params.add(new Pair<String, String>("venue_name", venueName));

		String venueAddress = appearance.getVenueAddress();
		params.add(new Pair<String, String>("venue_address", venueAddress));
		
		String venueCity = appearance.getVenueCity();
		params.add(new Pair<String, String>("venue_city", venueCity));
		
		String note = appearance.getNote();
		params.add(new Pair<String, String>("note", note));
		
		String ticketsURL = appearance.getTicketsURL();
		params.add(new Pair<String, String>("tickets_url", ticketsURL));
		
		String allDay = appearance.isAllDay() ? "1" : "0";
		params.add(new Pair<String, String>("all_day", allDay));
				
		// picture_id is only added when a picture exists; the other fields are always added, even
		// when their values are null.
		if (appearance.getPicture() != null){
			String pictureIdString = String.valueOf(appearance.getPicture().getId());
			params.add(new Pair<String, String>("picture_id", pictureIdString));
		}
		
		String body;
		try {			
			// The raw JSON reply is returned unparsed. A 201 status is the only accepted success
			// code.
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return root;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		}
	}


	/**
	 * This returns the auth mode, such as "nobody", not a session token.
	 */
	public String getSession() {
		return this.authMode;
	}

	
	/**
	 * Builds a GET query for timeline items and returns the kept items paired with the server's
	 * total_items. Null Long and String filters and false flags leave their query parameters out
	 * entirely. The filter strings are appended without URL encoding, so callers must pass values
	 * that are already safe in a query string.
	 */
	public Pair<List<TimelineItem>, Integer> getTimelineItems(Event forEvent, Long beforeItem, Long sinceItem, String filterOutItemTypes, String filterInItemTypes, String filterInItems, Integer limit, double lat, double lng, boolean skipGame, boolean skipEvent, Long includeItemsForUser, Long excludeAuthor, boolean membersOnly, boolean includeComments) throws MySeatApiException {
		
		// The null check happens before the URL is built, so forEvent can be dereferenced below
		// without further checks.
		if(forEvent == null){
			throw new MySeatApiException("At least one of user or game filters need to be specified when requesting memories.");
		}
		
		StringBuilder apiCall = new StringBuilder("https://api.veltavo.com/api/v1/");
		apiCall.append("timelineitems/?");
		try {			
			if (authMode.equals("nobody")) {
				apiCall.append("client_id=");
				apiCall.append(URLEncoder.encode(clientId, "UTF-8"));
				apiCall.append("&client_secret=");
				apiCall.append(URLEncoder.encode(clientSecret, "UTF-8"));
				apiCall.append("&device_id=");
				apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				apiCall.append("oauth_token=");
				apiCall.append(URLEncoder.encode(oauthToken, "UTF-8"));
				apiCall.append("&device_id=");
				apiCall.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}			
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		
		// An event id above zero takes priority over the game id. The game id is used only when
		// the event id is zero or negative, and a request with neither is rejected before any
		// network call.
		if(forEvent.getId() > 0){
			apiCall.append("&event_id=").append(forEvent.getId());			
		}
		else if(forEvent.getGame() != null && forEvent.getGame().getId() > 0){
			apiCall.append("&game_id=").append(forEvent.getGame().getId());
		}
		else{
			throw new MySeatApiException("Must supply and event or a game");
		}
		
		
		if(beforeItem != null){
			apiCall.append("&max_id=").append(beforeItem.toString());
		}
		
		if(sinceItem != null){
			apiCall.append("&since_id=").append(sinceItem.toString());
		}

		if(filterOutItemTypes != null){
			apiCall.append("&exclude_type=").append(filterOutItemTypes);
		}
		
		if(filterInItemTypes != null){
			apiCall.append("&include_type=").append(filterInItemTypes);
		}
		
		if(filterInItems != null){
			apiCall.append("&filter=").append(filterInItems);
		}
		
		// If no limit is given, the request asks for 20 items.
		if(limit != null){
			apiCall.append("&limit=").append(limit);
		}
		else{
			apiCall.append("&limit="+20);
		}		
		
		if(skipGame == true){
			apiCall.append("&trim_game="+1);
		}

		if(skipEvent == true){
			apiCall.append("&trim_event="+1);
		}
		
		if(includeItemsForUser != null){
			apiCall.append("&include_posts_by_users=").append(includeItemsForUser.toString());
		}
		
		if(excludeAuthor != null){
			apiCall.append("&exclude_posts_by_users=").append(excludeAuthor.toString());
		}
		
		if(membersOnly ==true){
			apiCall.append("&members_only="+1);
		}
		
		// Location is sent only when both coordinates are nonzero. A point on the equator or the
		// prime meridian is therefore never sent.
		if(lat!=0 && lng!=0){
			String lat_string = String.valueOf(lat);
			String lng_string = String.valueOf(lng);
			apiCall.append("&lat=").append(lat_string).append("&lng=").append(lng_string);
		}
		
		if(includeComments == true){
			// Comments are only requested when includeComments is true; the count is then 25 per
			// item.
			apiCall.append("&num_comments="+25);
		}
		
		final String url = apiCall.toString();
		
		String body; 
		try {			
			body = request(new URL(url), null, 200, "GET");					
			JSONObject root = new JSONObject(body);	
		    JSONArray itemsJSON = root.getJSONArray("timelineitems");		    
		    // items with an unpublished video are skipped
		    List<TimelineItem> items = new ArrayList<TimelineItem>();
		    for(int i=0; i<itemsJSON.length(); i++){
		    	JSONObject s = itemsJSON.getJSONObject(i);
		    	TimelineItem item = TimelineItemDecoder.decode(s, forEvent);
		    	// Decoding runs twice per item; the second decode is the one kept. An item is kept
		    	// when it has no video or its video is published, so unpublished videos never
		    	// appear in the result.
		    	if(item.getVideo() == null || (item.getVideo() != null && item.getVideo().isPublished())) {
		    		items.add(TimelineItemDecoder.decode(s, forEvent));
		    	}
		    }


		    // total_items comes from the server and can be larger than the list returned, since
		    // the list holds at most one page and unpublished videos are dropped from it.
		    return new Pair<List<TimelineItem>, Integer>(items, root.getInt("total_items"));			
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * The reply is parsed as the updated prediction.
	 */
	public Prediction addPredictionComment(Prediction prediction,
			Comment comment) throws MySeatApiException {
		this.ensureLoggedIn();
		String urlString = "https://api.veltavo.com/api/v1/";
		
		StringBuilder apiCall = new StringBuilder(urlString);			
		try {
			apiCall.append("predictions/")
			.append(prediction.getId())
			.append("/comments/?oauth_token=")
			.append(URLEncoder.encode(this.oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {			
			throw new MySeatApiException(e1);
		}
		final String url = apiCall.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		String body;
		try {			
			body = request(new URL(url), params, 201, "POST");
			JSONObject root = new JSONObject(body);		    
		    return PredictionParser.parse(root);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	

	
	// get credit cards 
	public ArrayList<CreditCard> getCreditCards(User user) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		
		builder.append("users/");
		builder.append(user.getId());
		builder.append("/creditcards/");
		
		try {
			// authMode "nobody" means no user session: the request is authenticated with the app's
			// client id and secret. Any other mode sends the user's oauth token instead. Both
			// branches add device_id.
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		
		
		ArrayList<CreditCard> creditCards = new ArrayList<CreditCard>();
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jresponse = new JSONObject(response);			
			JSONArray jCreditCards = jresponse.getJSONArray("credit_cards");
			for (int i = 0; i < jCreditCards.length(); i++) {
				JSONObject jCreditCard = jCreditCards.getJSONObject(i);
				CreditCard creditCard = CreditCardDecoder.decode(jCreditCard);				
				creditCards.add(creditCard);
			}			
		} catch (JSONException e) {			
			e.printStackTrace();
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
		
		return creditCards;
	}
	
	
	// deletes appearance at id given by Long appearanceId 
	public void deleteAppearance(Long appearanceId) throws MySeatApiException {
		// Deleting needs a user session because only the oauth token is put in the URL, with no
		// client credentials.
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("appearances/"+appearanceId+"?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		try {
			URL url = new URL(builder.toString());
			// Only 204 is passed as the accepted status, since a successful delete returns no
			// body; nothing is parsed.
			request(url, null, 204, "DELETE");
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}

	}
	
	public List<Lyrics> getLyrics(String type, String album_id) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("music/lyrics/");
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		// These values are appended without URL encoding, so a type or album id containing '&',
		// '=' or spaces changes the query string. Both always follow a query already opened with
		// '?', so '&' is correct here.
		builder.append("&type=").append(type)
		.append("&album_id=").append(album_id);
		
		List<Lyrics> lyrics;
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jresponse = new JSONObject(response);
			
			JSONArray jlyrics = jresponse.getJSONArray("lyrics");
			Lyrics lyric = null;
			lyrics = new ArrayList<Lyrics>();
			for (int i = 0; i < jlyrics.length(); i++) {
				JSONObject jLyric = jlyrics.getJSONObject(i);
				lyric = LyricsDecoder.decode(jLyric);
				lyrics.add(lyric);
			}
			
			return lyrics;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
		
		
	}

	
	public Pair<List<TimelineItem>, Integer> getTimelineItems(Event event, Long type_id, Long id,
			String type, String location_name, String extra, Integer radius, double lat, double lng, boolean
			cron, boolean down, final Long team_id, final boolean download_all, final boolean just_download) throws MySeatApiException {
		
		// same request without a max id
		return getTimelineItems(event,type_id,id,type,location_name,extra,radius,lat,lng,cron,down,team_id,null,download_all,just_download);
		
	}



	public ScoringPlay postScoringComment(ScoringPlay scoringPlay, Comment comment) throws MySeatApiException {
		// Posting needs a user session because only oauthToken is sent; the device id goes in the
		// form body and not in the URL.
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("scoring/").append(scoringPlay.getId()).append("/comments/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		
		try {
			URL url = new URL (builder.toString());
			// 201 is the status passed as success for a create; the response is parsed as the
			// updated scoring play, not the new comment.
			String response = request(url, params, 201, "POST");
			return ScoringPlayParser.parseScoringPlay(new JSONObject(response));
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public List<Purchase> getPurchases(User user) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		// No auth mode check and no ensureLoggedIn here: the oauth token is always sent, even
		// while authMode is "nobody" and the token is still its initial empty value.
		try {			
			String endpointURL = builder.append("users/").append(user.getId()).append("/purchases/")
					.append("?oauth_token=") 
					.append(URLEncoder.encode(oauthToken, "UTF-8"))
					.append("&device_id=")
					.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),
							"UTF-8")).toString();
			
			URL url = new URL(endpointURL);
			String response = request(url, null, 200, "GET");
			JSONObject json = new JSONObject(response);
			List<Purchase> purchases = new ArrayList<Purchase>();
			JSONArray jPurchases = json.getJSONArray("purchases");			
			for (int i = 0; i < jPurchases.length(); i++) {
				JSONObject jPurchase = jPurchases.getJSONObject(i);
				Purchase purchase = PurchaseDecoder.decode(jPurchase);
				purchases.add(purchase);
			}
			return purchases;

		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
	}
	
	public JSONObject updateAppearance(Appearance appearance, Long team_id, Long id) throws MySeatApiException {

		
		// The update needs a user session because only the oauth token authenticates it.
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		// The server takes all_day as 1 or 0, not as true or false.
		int all_day = (appearance.isAllDay())?1:0;
		try {
			builder.append("appearances/"+id+"?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("title", appearance.getTitle()));
		
		// Dates go out as "yyyy-MM-dd HH:mm:ss" in GMT. For example, 14:30 in UTC-5 is sent as
		// "... 19:30:00". The fixed locale keeps the digits and separators the same whatever the
		// device locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		
		// The id is sent both in the path and as a form field.
		params.add(new Pair<String, String>("id", String.valueOf(id)));
		
		params.add(new Pair<String, String>("start_date", dateFormat.format(appearance.getStartDate())));
		params.add(new Pair<String, String>("end_date", dateFormat.format(appearance.getEndDate())));
		// String.valueOf on a null Long gives the text "null", so a missing team_id is sent as
		// that word.
		params.add(new Pair<String, String>("team_id", String.valueOf(team_id)));
		params.add(new Pair<String, String>("all_day", String.valueOf(all_day)));
		params.add(new Pair<String, String>("venue_id", appearance.getVenueId()));
		params.add(new Pair<String, String>("venue_name", appearance.getVenueName()));
		params.add(new Pair<String, String>("venue_address", appearance.getVenueAddress()));
		params.add(new Pair<String, String>("venue_city", appearance.getVenueCity()));
		params.add(new Pair<String, String>("note", appearance.getNote()));
		params.add(new Pair<String, String>("tickets_url", appearance.getTicketsURL()));
		// picture_id is sent only when a picture is set; without one the field is left out
		// entirely, not sent empty.
		if (appearance.getPicture() != null) {

			String pictureId = String.valueOf(appearance.getPicture()	.getId());
		params.add(new Pair<String, String>("picture_id", pictureId));
		}
		
		try {
			URL url = new URL (builder.toString());
			// Success for PUT is 200, and the raw JSON body is returned to the caller unparsed.
			String response = request(url, params, 200, "PUT");
			
			return new JSONObject(response);
		
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);

		} catch (JSONException e) {	
			throw new MySeatApiException("Bad JSON", e);
		}
	}


	
	
	public MarketplaceItem getMarketplaceItem(long marketplaceItemId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("marketplaceitems/");
		builder.append(marketplaceItemId);
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jmarketplace = new JSONObject(response);
			
			
			return MarketplaceItemParser.Parser.parse(jmarketplace);
			
			
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		}
		
		
	}
	
	
	public Track getTrack(long trackId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("tracks/");
		builder.append(trackId);
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		// Asks the server to embed up to 25 comments in the track.
		builder.append("&num_comments=25");
		
		Track track = null;
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jTrack = new JSONObject(response);			
			track = TrackDecoder.decode(jTrack);
		
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
		return track;
	}
	
	
	public Video postVideoComment(Video video, Comment comment) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("videos/").append(video.getId()).append("/comments/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		
		try {
			URL url = new URL (builder.toString());
			String response = request(url, params, 201, "POST");
			return VideoParser.parseVideo(new JSONObject(response));
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}	
	
	
	/**
	 * Unlike the other user calls, this one takes the id from the client's own userId field, not
	 * from a User argument, and it always uses the oauth token with no ensureLoggedIn check.
	 */
	public User updateUserExtras(Map<String, String> paramMap) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("users/").append(userId)
			.append("/extras/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"))
			.append("&device_id=")
			.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));

			URL url = new URL(builder.toString());
			
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			
			// Each map entry becomes one form field; the map's iteration order sets the field
			// order.
			for (String key : paramMap.keySet()) {
				params.add(new Pair<String, String>(key, paramMap.get(key)));
			}
			
			// request() is given the URL and the form pairs separately, so the pairs travel as the
			// body of the PUT, not in the query.
			String response = request(url, params, 200, "PUT");
			JSONObject responseObject = new JSONObject(response);
			
			// The parsed user replaces the cached currentUser, so later reads see the fields the
			// server returned and not the ones sent.
			currentUser = UserParser.parse(responseObject);
			return currentUser;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		} catch (JSONException e) {
			e.printStackTrace();
			
			return null;
		}
	}

	public List<Comment> getComments(String type, long id, long startId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		// The type is joined directly to the id, so it must carry its own trailing slash; for
		// example "videos/" and 12 give "videos/12/comments/".
		builder.append(type);
		builder.append(id);
		// The '?' is written here, which is why the auth branches below start without one and the
		// later parameters start with '&'.
		builder.append("/comments/?");

		try {
			// Unlike the other read calls, this query never adds device_id in either mode.
			if (authMode.equals("nobody")) {
				builder.append("client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
			} else {
				builder.append("oauth_token=");
				builder.append(URLEncoder.encode(oauthToken, "UTF-8"));	
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		// A page is at most 25 comments, starting from max_id; to read older pages, pass the id to
		// continue from as startId.
		builder.append("&limit=25");
		// startId is a primitive long, so a max_id is always sent; there is no way to ask for the
		// newest page without one.
		builder.append("&max_id=").append(startId);
		
		try {
			URL url = new URL (builder.toString());
			String response = request(url, null, 200, "GET");
			JSONObject jresponse = new JSONObject(response);
			JSONArray jComments = jresponse.getJSONArray("comments");
			List<Comment> comments = new ArrayList<Comment>();
			for (int i = 0; i < jComments.length(); i++) {
				Comment comment = CommentParser.parse(jComments.getJSONObject(i));
				comments.add(comment);
			}
			return comments;
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
	public GameEvent getGameEvent(long gameEventId) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("gameevents/");
		builder.append(gameEventId);
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			// A null response returns null instead of parsing, so callers of this method get null
			// when request() gives back no body, rather than a JSON error.
			if (response == null) {
				return null;
			}
			return GameEventParser.parseGameEvent(new JSONObject(response));
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	 	
	}
	
	
	public List<MarketplaceItem> getMarketplaceItems(List<Pair<String, String>> paramList) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");

		builder.append("marketplaceitems/");
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		// Names and values are appended raw, without URLEncoder, so callers must pass query-safe
		// strings. Each pair goes after the auth parameters, which always open the query with '?',
		// so every pair starts with '&'.
		for (Pair<String, String> param : paramList) {
			builder.append("&");
			builder.append(param.first);
			builder.append("=");
			builder.append(param.second);
		}
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			// This endpoint answers with a bare JSON array, not an object wrapping a named array
			// as the other list calls expect.
			JSONArray jmarketplaceitems = new JSONArray(response);
			
			List<MarketplaceItem> marketplaceitems = new ArrayList<MarketplaceItem>();
			for (int i = 0; i < jmarketplaceitems.length(); i++) {
				JSONObject jItem = jmarketplaceitems.getJSONObject(i);
				MarketplaceItem item = MarketplaceItemParser.Parser.parse(jItem);
				marketplaceitems.add(item);
			}
			
			return marketplaceitems;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		}
	}
	
		
	public List<Track> getTracks(long id) throws MySeatApiException {
		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		builder.append("tracks/");
		
		try {
			if (authMode.equals("nobody")) {
				builder.append("?client_id=");
				builder.append(URLEncoder.encode(clientId, "UTF-8"));
				builder.append("&client_secret=");
				builder.append(URLEncoder.encode(clientSecret, "UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
				
			} else {
				builder.append("?oauth_token=");				
				builder.append(URLEncoder.encode(oauthToken,"UTF-8"));
				builder.append("&device_id=");
				builder.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(),"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException("Unsupported encoding", e);
		}
		
		// The id is the team filter, appended after the auth parameters; without it the track list
		// is not narrowed to one team.
		builder.append("&team_id=");
		builder.append(id);
		
		try {
			URL url = new URL(builder.toString());
			String response = request(url, null, 200, "GET");
			
			JSONObject jresponse = new JSONObject(response);			
			JSONArray jTracks = jresponse.getJSONArray("tracks");
			List<Track> tracks = new ArrayList<Track>();
			for (int i = 0; i < jTracks.length(); i++) {
				JSONObject jTrack = jTracks.getJSONObject(i);
				Track track = TrackDecoder.decode(jTrack);				
				tracks.add(track);
			}
			
			return tracks;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	   
	/**
	 * The response is the comment list of the appearance, not just the new comment, so callers can
	 * redraw the whole thread from it.
	 */
	public List<Comment> postAppearanceComment(Appearance appearance, Comment comment) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder builder = new StringBuilder("https://api.veltavo.com/api/v1/");
		try {
			builder.append("appearances/").append(appearance.getId()).append("/comments/")
			.append("?oauth_token=")
			.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("message", comment.getMessage()));
		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

		try {
			URL url = new URL (builder.toString());
			String response = request(url, params, 201, "POST");
			
			// Here a null response is treated as the appearance not existing and raised as an
			// exception, unlike getGameEvent, which returns null in the same case.
			if (response == null) {
				throw new MySeatApiException("Appearance does not exist!");
			}
			
			JSONObject jresponse = new JSONObject(response);
			JSONArray jComments = jresponse.getJSONArray("comments");
			List<Comment> comments = new ArrayList<Comment>();
			
			for (int i = 0; i < jComments.length(); i++) {
				Comment newComment = CommentParser.parse(jComments.getJSONObject(i));
				comments.add(newComment);
			}
			return comments;
			
		} catch (JSONException e) {
			throw new MySeatApiException("Bad JSON", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	


    private static final String PROTOCOL = "https";
    private static final String HOST = "api.arena.example";
    private static final String BASE_PATH = "/api/v1/";

    public static final String NOBODY_MODE = "nobody";

    public static final String DEFAULT_CHARSET = "UTF-8";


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

        return placeBid(httpRequestUrl, bidAmount);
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
            Exhibitor exhibitor2 = ExhibitorParser.Parser.parse(responceObject);
            return exhibitor2;

        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }

    }



	public Memory getMemory(long memoryId, boolean getComments) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("memories/");
		url.append(memoryId);
		url.append("?");
		try {
			// Every read method repeats this branch. Both branches add device_id, so the server
			// can tie anonymous and logged-in calls to the same device.
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		// This is only appended after the auth parameters, so the query string already has its
		// first parameter and "&" is correct here.
		if (getComments) {
			url.append("&num_comments=25");
		}
		// A NullPointerException anywhere in parsing, for example from a missing nested field
		// inside MemoryParser, is reported as "Empty memory" instead of crashing the caller.
		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject json;
			Memory memory;
			try {
				json = new JSONObject(rawData);
				memory = MemoryParser.parse(json);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}
			return memory;
		} catch (NullPointerException e) {
			throw new MySeatApiException("Empty memory", e);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * Get the status of this user for the given game. Returns null when the server
	 * answers 404 or the response can't be parsed.
	 */
	public com.veltavo.android.model.Status getUserGameStatus(long userId, Game g) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("users/");
		url.append(userId);
		url.append("/games/");
		url.append(g.getId());
		url.append("/usergamestatus/");

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("?client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("?oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());
			String rawData;
			try {
				rawData = this.request(u, null, 200, "GET");
			} catch (MySeatApiException e) {
				// A 404 here means the user has no status for this game, so it is returned as null
				// rather than raised. Any other status from request() still reaches the caller as
				// an exception.
				if (e.getStatusCode() == 404) {
					// no status for this user and game
					return null;
				} else {
					throw e;
				}
			}

			// Unparseable JSON is printed and turned into null instead of an exception, so callers
			// get null for both "no status" and "bad body".
			if (rawData != null) {
				JSONObject json;
				try {
					json = new JSONObject(rawData);
					return StatusParser.parse(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}

	}

	public GalleryMedia uploadGalleryMedia(GalleryMedia media) throws MySeatApiException {
		// api-core v1/teams/:version_code/gallery/?

		ensureLoggedIn();

		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append("teams/");
			// The version code is appended as it is, without encoding.
			url.append(GameConfig.getVersionCode(this.context));
			url.append("/gallery/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		Picture picture = media.getPicture();
		// Optional fields are only added when set, so the server never sees empty values for them.
		// device_id is always sent.
		if (picture != null) {
			String pictureIdString = String.valueOf(picture.getId());
			params.add(new Pair<String, String>("picture_id", pictureIdString)); 
		}

		Date date = media.getDatetime();
		if (date != null) {
			// Unlike createConcert, this sends Date.toString(), which is in the device's default
			// zone and English day and month names, not the "yyyy-MM-dd HH:mm:ss" form.
			String dateString = date.toString();
			params.add(new Pair<String, String>("datetime", dateString));
		}
		
		String type = media.getType();
		if(type != null) {
			params.add(new Pair<String, String>("type", type));
		}
		
		String caption = media.getCaption();
		if(caption != null) {
			params.add(new Pair<String, String>("caption", caption));
		}

		// -1 marks media that is not tied to an event, and then event_id is left out of the form.
		long eventId = media.getEventId();
		if (eventId != -1) {
			params.add(new Pair<String, String>("event_id", String.valueOf(eventId)));
		}

		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));

		try {
			URL urlObject = new URL(uploadUrl);
			String rawData = this.request(urlObject, params, 201, "POST");

			JSONObject jsonRoot;
			GalleryMedia newGalleryMedia;
			try {
				jsonRoot = new JSONObject(rawData);
				newGalleryMedia = GalleryMediaParser.parseGalleryMedia(jsonRoot);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return newGalleryMedia;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * This returns the raw created object, not a parsed Video, so callers read fields from the
	 * JSON themselves.
	 */
	public JSONObject saveVideo(Video video, UserVideo userVideo, Long eventId) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append("videos/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		if (userVideo != null) {
			params.add(new Pair<String, String>("user_video_id", String.valueOf(userVideo.getId())));
		}
		params.add(new Pair<String, String>("title", video.getTitle()));
		// eventId is sent as the team_id field. A null Long becomes the text "null".
		params.add(new Pair<String, String>("team_id", String.valueOf(eventId)));
		params.add(new Pair<String, String>("guid", video.getGuid()));
		// title, guid and categories are added even when null. Only description and YouTube id are
		// optional.
		params.add(new Pair<String, String>("categories", video.getCategories()));

		// The flag is always sent, as "1" or "0", so the server never has to assume a default.
		if(video.isMembersOnly()) {
			params.add(new Pair<String, String>("is_members_only", "1"));
		}
		else {
			params.add(new Pair<String, String>("is_members_only", "0"));

		}

		if (video.getDescription() != null) {
			params.add(new Pair<String, String>("description", video.getDescription()));
		}
		if (video.getYouTubeId() != null) {
			params.add(new Pair<String, String>("youtube_video_id", video.getYouTubeId()));
		}

		try {
			URL urlObject = new URL(uploadUrl);
			String rawData = this.request(urlObject, params, 201, "POST");

			JSONObject jsonRoot;
			try {
				jsonRoot = new JSONObject(rawData);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return jsonRoot;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}


	}
	
	/**
	 * This is fire-and-forget. Failures, including a non-201 status or a bad URL in the request,
	 * are only printed. The caller cannot tell whether the post succeeded.
	 */
	public void submitRequest(ApiRequest apiRequest, Map<String, String> params) { 
		List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
		// A null value in the map is passed through into the pair unchanged.
		for(String key : params.keySet()) {
			requestParams.add(new Pair<String, String>(key, params.get(key)));
		}

		try {
			URL urlObject = new URL(apiRequest.getUrl());
			this.sendRequest(urlObject, requestParams, 201, "POST", false);
		} catch (MySeatApiException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}

	public List<GalleryMedia> getAppearancePictures(Appearance appearance) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("appearances/");
		url.append(appearance.getId());
		url.append("/pictures/?" );

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("&client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("&oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject jsonRoot;
			List<GalleryMedia> medias = new ArrayList<GalleryMedia>();
			try {
				jsonRoot = new JSONObject(rawData);

				// A missing "pictures" key fails the whole call. An empty array gives an empty
				// list.
				JSONArray pictures = jsonRoot.getJSONArray("pictures");
				int num = pictures.length();
				for (int i = 0; i < num; i++) {
					JSONObject picture = pictures.getJSONObject(i);
					GalleryMedia galleryMedia = GalleryMediaParser.parseGalleryMedia(picture);
					medias.add(galleryMedia);
				}

			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return medias;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public List<Merchant> getMerchants(Team team, String category) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");

		try {
			url.append("merchants/");
			url.append("?team_id=");
			url.append(team.getId());
			url.append("&category=");
			// category must not be null, because URLEncoder.encode rejects null.
			url.append(URLEncoder.encode(category, "UTF-8"));

			if(authMode.equals("nobody")) {
				// non-login user
				url.append("&client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("&oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL resultsUrl = new URL(url.toString());
			String rawData = this.request(resultsUrl, null, 200, "GET");

			JSONObject jsonRoot;
			List<Merchant> merchants = new ArrayList<Merchant>();
			try {
				jsonRoot = new JSONObject(rawData);

				JSONArray merchantArray = jsonRoot.getJSONArray("merchants");
				int num = merchantArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject merchantObject = merchantArray.getJSONObject(i);
					Merchant merchant;

					// One bad merchant entry does not fail the whole list. It is logged and
					// replaced by a default Merchant, so the list keeps the same length and order
					// as the JSON array. A missing "merchants" array still fails the whole call
					// below.
					try {
						merchant = MerchantParser.parseMerchant(merchantObject);
					} catch (JSONException e) {
						e.printStackTrace();
						// a merchant with bad JSON is replaced by an empty one
						merchant = new Merchant();
					}
					merchants.add(merchant);
				}

			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return merchants;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public long getUserId() {
		return userId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public ApiModel likeModel(ApiModel model) throws MySeatApiException {        
		return setLike(model, false);
	}

	public JSONObject sendPushCampaign(Long concertId, String message, String target, String users)
			throws MySeatApiException {
		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			// Push campaigns hang off the videos path, keyed by concertId.
			url.append("videos/");
			url.append(concertId);
			url.append("/pushcampaigns/");
			url.append("?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// impossibru
			throw new MySeatApiException(e);
		}
		String stringURL = url.toString();
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("target", target));
		params.add(new Pair<String, String>("message", message));

		// The "users" list is only sent for targeted pushes. When target is "all" the users
		// argument is ignored, and it may be null. target itself must not be null.
		if (target.equals("all") == false)
			params.add(new Pair<String, String>("users", users));

		try {
			URL postURL = new URL(stringURL);
			String rawData = this.request(postURL, params, 201, "POST");

			JSONObject jsonRoot;
			try {
				jsonRoot = new JSONObject(rawData);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}
			return jsonRoot;

		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public JSONObject createConcert(Concert concert, Long teamId) throws MySeatApiException {
		ensureLoggedIn();

		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append("concerts/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("title", concert.getTitle()));
		
		// The server gets UTC wall-clock time with no zone suffix. For example, 2014-05-01 20:00
		// in UTC-4 is sent as "2014-05-02 00:00:00". Locale.CANADA keeps the digits and separators
		// fixed whatever the device locale is.
		SimpleDateFormat dateStringFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		dateStringFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// concert.getDatetime() must not be null, because format() cannot take a null date.
		String dateString = dateStringFormatter.format(concert.getDatetime());
		params.add(new Pair<String, String>("datetime", dateString));
		
		params.add(new Pair<String, String>("team_id", String.valueOf(teamId)));
		params.add(new Pair<String, String>("venue_name", concert.getVenueName()));
		params.add(new Pair<String, String>("venue_address", concert.getVenueAddress()));
		params.add(new Pair<String, String>("venue_city", concert.getVenueCity()));
		params.add(new Pair<String, String>("venue_state", concert.getVenueCity()));
		params.add(new Pair<String, String>("note", concert.getNote()));
		params.add(new Pair<String, String>("tickets_url", concert.getTicketsUrl()));
		if (concert.getPicture() != null) {
			Picture picture = concert.getPicture();
			String pictureIdString = String.valueOf(picture.getId());
			params.add(new Pair<String, String>("picture_id", pictureIdString)); 
		}
		
		
		try {
			URL urlObject = new URL(uploadUrl);
			String rawData = this.request(urlObject, params, 201, "POST");

			JSONObject jsonRoot;
			try {
				jsonRoot = new JSONObject(rawData);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return jsonRoot;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}
	
	public List<Appearance> getAppearances(long teamId) throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("appearances/?team_id=");
		url.append(teamId);

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("&client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("&oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject jsonRoot;
			List<Appearance> appearances = new ArrayList<Appearance>();
			try {
				jsonRoot = new JSONObject(rawData);

				// Entries are parsed in server order, and one bad entry fails the whole list,
				// unlike getMerchants.
				JSONArray appearancesJSONArray = jsonRoot.getJSONArray("appearances");
				int num = appearancesJSONArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject appearanceJSON = appearancesJSONArray.getJSONObject(i);
					Appearance appearance = AppearanceParser.parse(appearanceJSON);
					appearances.add(appearance);
				}
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return appearances;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	/**
	 * Get the current roster.
	 * @param teamId
	 * @return	A pair where the first value is the current roster's list of ACTeamMembers, and the 
	 * 			second value is a list of all available rosters.
	 * @throws MySeatApiException
	 */
	public Pair<List<ACTeamMember>, List<ACTeam>> getRoster(long teamId) throws MySeatApiException {
		// "current" is sent as roster_id, asking for the roster now in use. The response also
		// lists every roster the team has.
		return getRosterPair(teamId, "current");
	}

	public User getUser(long userId) throws MySeatApiException {
		// -1 means "the current user". Without a login, userId stays 0, and then null is returned
		// without any request being made.
		if (userId == -1) {
			if(this.getUserId() == 0) {
				return null;
			}

			userId = this.getUserId();
		}
		
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("users/");
		url.append(userId);
		url.append("?");

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		try {
			URL u = new URL(url.toString());
			String rawData = this.request(u, null, 200, "GET");

			JSONObject json;
			User user;
			try {
				json = new JSONObject(rawData);
				user = UserParser.parse(json);
			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}
			return user;
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public ApiModel setLike(ApiModel likedModel, boolean deleteLike) throws MySeatApiException {
		// params: device_id, empty_response (optional)
		// if empty_response is 1 then this function returns null and doesn't do anything with jsonRoot

		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			url.append(likedModel.getApiEndpoint());
			url.append(likedModel.getId());
			url.append("/likes/?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String uploadUrl = url.toString();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(context).toString()));
		if(deleteLike) {
			params.add(new Pair<String, String>("empty_response", "1"));
		}

		try {
			URL urlObject = new URL(uploadUrl);

			String rawData;
			int expectedStatusCode;
			expectedStatusCode = 201;
			rawData = this.request(urlObject, params, expectedStatusCode, "POST");

			JSONObject jsonRoot;
			// With empty_response=1 the server is asked for no body, so rawData is not parsed at
			// all. Callers of setLike(model, true) must expect null. The request still goes out as
			// a POST expecting 201.
			if(deleteLike) {
				// an empty response was asked for, so there is nothing to decode
				return null;
			}
			else {
				try {
					jsonRoot = new JSONObject(rawData);
					// The liked model decodes the server's answer itself, so the concrete ApiModel
					// subclass decides what is returned.
					return likedModel.decodeJSON(jsonRoot);
				} catch (JSONException e) {
					throw new MySeatApiException("Bad JSON", e);
				}
			}
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}

	}

	public void deleteVideo(Video video) throws MySeatApiException {
		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			// DELETE succeeds only on 204. Any other status surfaces from request() as an
			// exception, and no body is read.
			url.append("videos/" + video.getId() + "?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String deleteUrl = url.toString();

		try {
			URL urlObject = new URL(deleteUrl);
			this.request(urlObject, null, 204, "DELETE");
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public void deleteConcert(Long concertId) throws MySeatApiException {
		ensureLoggedIn();
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		try {
			// A null concertId gives the path "concerts/null".
			url.append("concerts/" + concertId + "?oauth_token=");
			url.append(URLEncoder.encode(oauthToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		String deleteUrl = url.toString();

		try {
			URL urlObject = new URL(deleteUrl);
			this.request(urlObject, null, 204, "DELETE");
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}

	public ListBundle fetchResults(long eventId, long lastUpdateTime) 
			throws MySeatApiException {
		// -1 selects the overload's default for its third argument.
		return fetchResults(eventId, lastUpdateTime, -1);
	}

	public Pair<List<ACTeamMember>, List<ACTeam>> getRosterPair(long teamId, String rosterName) 
			throws MySeatApiException {
		StringBuilder url = new StringBuilder("https://api.venueapp.example/api/v1/");
		url.append("teams/");
		url.append(teamId);
		url.append("/roster/?");

		try {
			if(authMode.equals("nobody")) {
				// non-login user
				url.append("client_id=");
				url.append(URLEncoder.encode(clientId, "UTF-8"));
				url.append("&client_secret=");
				url.append(URLEncoder.encode(clientSecret, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			} else {
				// logged in user
				url.append("oauth_token=");
				url.append(URLEncoder.encode(oauthToken, "UTF-8"));
				url.append("&device_id=");
				url.append(URLEncoder.encode(PrefsStore.getDeviceId(context).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new MySeatApiException(e);
		}

		// The roster name goes in after the auth parameters without URL encoding, so it must
		// already be safe to use in a query string.
		url.append("&roster_id=");
		url.append(rosterName);

		try {
			URL u = new URL(url.toString());

			String rawData = this.request(u, null, 200, "GET");

			JSONObject jsonRoot;
			List<ACTeamMember> currentRoster = new ArrayList<ACTeamMember>();
			List<ACTeam> availableRosters = new ArrayList<ACTeam>();
			try {
				jsonRoot = new JSONObject(rawData);

				// Both "roster" and "available_rosters" must be present. If either is missing, the
				// whole call fails as "Bad JSON" instead of returning a partial pair.
				JSONArray currentRosterJSONArray = jsonRoot.getJSONArray("roster");
				int num = currentRosterJSONArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject player = currentRosterJSONArray.getJSONObject(i);
					ACTeamMember member = ACTeamMemberParser.parseACTeamMember(player);
					currentRoster.add(member);
				}

				JSONArray availableRostersJSONArray = jsonRoot.getJSONArray("available_rosters");
				num = availableRostersJSONArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject rosterJSON = availableRostersJSONArray.getJSONObject(i);
					ACTeam team = ACTeamParser.parseACTeam(rosterJSON);
					availableRosters.add(team);
				}

			} catch (JSONException e) {
				throw new MySeatApiException("Bad JSON", e);
			}

			return new Pair<List<ACTeamMember>, List<ACTeam>>(currentRoster, availableRosters);
		} catch (MalformedURLException e) {
			throw new MySeatApiException("Bad URL", e);
		}
	}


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
                newsList.add(NewsParser.parse(jsonArray.getJSONObject(i)));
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
                locations.add(MemoryParser.parse(jsonLocation.getJSONObject(i)));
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


    /**
     * Restores the login mode, user id, token and favorites from preferences, so a new instance
     * starts in the state left by the last session. It defaults to "nobody", id 0 and an empty
     * token.
     */
    private MySeatApiClient(Context context) {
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

            c = (HttpURLConnection) new URL(serverUrl(url.toString())).openConnection();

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
                    c.setDoOutput(true);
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

    /**
     * With the system property "veltavo.server" set (e.g. http://127.0.0.1:8080), a request to an
     * outside host goes to that server as <server>/<host>/<path>; unset, URLs stay as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("veltavo.server");
        return server == null || url.startsWith(server) ? url : url.replaceFirst("^https?://", server + "/");
    }

    final String request(URL url, List<Pair<String, String>> params, int expectedCode, String action)
            throws MySeatApiException {
        return this.sendRequest(url, params, expectedCode, action, true);
    }

    private String sendRequest(URL url, List<Pair<String, String>> params, int expectedCode, String action, boolean chunkedStreaming)
            throws MySeatApiException {
        // Plain http URLs go through the HttpURLConnection path, which never sets a streaming
        // mode, so the chunkedStreaming flag has no effect for them.
        if (serverUrl(url.toString()).startsWith("http://")) {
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
                    c.setDoOutput(true);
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
            url = new URL(serverUrl(url.toString()));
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

    public static MySeatApiClient getInstance(Context context) {
        // Client id and secret are read only when the singleton is first created. Every later call
        // replaces the stored context with the latest one, so the instance keeps whichever context
        // was passed most recently.
        if (instance == null) {
            clientId = GameConfig.getSeatName(context);
            clientSecret = GameConfig.getSeatLabel(context);

            instance = new MySeatApiClient(context);
        }
        instance.context = context;
        return instance;
    }

    public static MySeatApiClient getInstanceWithTask(Context context, AsyncTask task) {
        MySeatApiClient client = MySeatApiClient.getInstance(context);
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


    private static final String API_BASE_URL = "https://api.seatapp.example/api/v1/";
    private static final String NOTIFICATIONS = "pushnotifications/";
    private static final String PREDICTIONS = "predictions/";
    private static final String USERS = "users/";
    private static final String VIDEOS = "videos/";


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
        HttpURLConnection urlConnection = null;

        try {
            URL urlObj = new URL(serverUrl(builder.toString()));
            urlConnection = (HttpURLConnection) urlObj.openConnection();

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
            return PushNotificationParser.Parser.parse(json);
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
                    MySeatApiClient.this.request(url_object, params, HttpURLConnection.HTTP_CREATED, "POST");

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
     * Deletes the signed-in user's account, then logs out. A failure is only logged, because the
     * caller runs it in the background and always reports completion.
     */
    public void deactivateAccount() {
        try {
            User user = new User();
            user.setId(userId);
            deleteUser(user);
            logout();
        } catch (MySeatApiException e) {
            Log.e(TAG, "Unable to deactivate account: " + e.getMessage());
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
                currentUser = getUser(userId);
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
            return PrizeParser.Companion.parse(root);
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
            return MarketplaceItemParser.Parser.parse(root);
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
            JSONObject targetingEntry = (JSONObject) root.getJSONArray("targeting").get(0);
            Event event = EventDecoder.decode(targetingEntry.getJSONObject("event"));
            // is_live must be present in the entry. If it is missing, the call fails as "Bad JSON"
            // instead of defaulting to false.
            boolean is_live = targetingEntry.getBoolean("is_live");
            return new Pair<>(event, is_live);
        } catch (JSONException e) {
            throw new MySeatApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        }
    }
}
