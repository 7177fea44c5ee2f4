package com.veltavo.android.proxy;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Exhibitor;
import com.veltavo.android.model.Filter;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.State;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.User;
import com.veltavo.android.model.FilterParser;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.model.StateParser;
import com.veltavo.android.model.PredictionParser;
import com.veltavo.android.model.BaseModel;
import com.veltavo.android.model.MarketplaceItemParser;
import com.veltavo.android.model.PromotionDecoder;
import com.veltavo.android.model.EventDecoder;
import com.veltavo.android.model.PurchaseDecoder;
import com.veltavo.android.model.CalendarResult;
import com.veltavo.android.model.Schedule;
import com.veltavo.android.model.ExhibitorParser;
import com.veltavo.android.model.FeatureFactory;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the MySeat REST API. Every call builds its URL by hand from a fixed base and picks
 * credentials from authMode: "nobody" sends client_id and client_secret, any other value sends
 * oauth_token. Both forms add device_id.
 */
public class MySeatApiClient {
    static final String TAG;
    static String clientId;
    static String clientSecret;
    Context context;
    /**
     * "nobody" is the starting state, so until another mode is set, requests carry only client
     * credentials and refreshFeatures clears categories.
     */
    private String authMode = "nobody";
    private long userId = 0L;
    private String oauthToken = "";
    /**
     * Null means no feature list is loaded. refreshFeatures sets it to null when there is no
     * signed-in user or when authMode is "nobody".
     */
    private List<String> categories;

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
            if (getCurrentUserId() == 0) {
                categories = null;
                return;
            } else {
                uid = getCurrentUserId();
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

    public void logout() {
        fetchMembershipStatus(false);
    }
    public BaseModel loadDetails(BaseModel item) throws MySeatApiException {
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
}
