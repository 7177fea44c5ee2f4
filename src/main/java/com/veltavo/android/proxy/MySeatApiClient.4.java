package com.veltavo.android.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.MySeatApplication;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.DealerCategory;
import com.veltavo.android.model.DealerCategoryParser;
import com.veltavo.android.model.DealerTag;
import com.veltavo.android.model.DealerTagParser;
import com.veltavo.android.model.Exhibitor;
import com.veltavo.android.model.ExhibitorParser;
import com.veltavo.android.model.Filter;
import com.veltavo.android.model.FilterParser;
import com.veltavo.android.model.LiveStream;
import com.veltavo.android.model.LiveStreamParser;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.PurchaseDecoder;
import com.veltavo.android.model.PushNotification;
import com.veltavo.android.model.PushNotificationParser;
import com.veltavo.android.model.RankingTable;
import com.veltavo.android.util.PrefsStore;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MySeatApiClient is responsible for fetching data from the MySeat API.
 * Requests carry either the client credentials or the user's OAuth token.
 */
public class MySeatApiClient {

    Context context;
    /**
     * This starts anonymous. Every auth branch compares against the literal "nobody", so the
     * spelling must match exactly.
     */
    private String authMode = "nobody";
    private long userId = 0;
    /**
     * This is an empty string until a login sets it, and the logged-in branches encode it as-is.
     */
    private String oauthToken = "";
    static String clientId;
    static String clientSecret;
    public static String userAgent;
    final static String TAG;
    private static MySeatApiClient instance;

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
                pushNotification.add(PushNotificationParser.parser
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
            return ExhibitorParser.parser.parse(responseObj);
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
                DealerCategory category = DealerCategoryParser.parser.parse(responseArray.getJSONObject(i));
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
                DealerTag tag = DealerTagParser.parser.parse(responseArray.getJSONObject(i));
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
            LiveStream r = LiveStreamParser.parser.parse(responseObj.getJSONObject("livestream"));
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

}
