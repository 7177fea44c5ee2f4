package com.veltavo.android.proxy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import com.veltavo.android.admin.SocialLinkingActivity;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Exhibitor;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PushNotification;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.User;
import com.veltavo.android.model.StatusParser;
import com.veltavo.android.model.AuctionParser;
import com.veltavo.android.model.TeamParser;
import com.veltavo.android.model.CommentParser;
import com.veltavo.android.model.JsonResponseListener;
import com.veltavo.android.model.PromotionDecoder;
import com.veltavo.android.model.ExhibitorParser;
import com.veltavo.android.model.MemoryParser;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ProfanityFilter;
import com.veltavo.gherbo.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeatApiClient {
    Context context;

    /**
     * This value switches every dual-mode request between client-credential auth and oauth-token
     * auth.
     */
    private String authMode = "nobody";

    // Unique user id
    private long userId = 0L;

    // The oauth token
    private String oauthToken = "";

    /**
     * These are shared by all instances and must be set before any "nobody"-mode request runs,
     * because they are URL-encoded directly.
     */
    static String clientId;
    static String clientSecret;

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
            params.add(new Pair<>("instagram_facebook_access_token", instagramAccount.getToken().t()));
            // The expiry is sent as milliseconds since the epoch.
            String expiry = Long.toString(instagramAccount.getToken().l().getTime());
            params.add(new Pair<>("instagram_facebook_access_token_expiry", expiry));
            params.add(new Pair<>("instagram_facebook_id", instagramAccount.getToken().u()));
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
            return ExhibitorParser.parser.parse(jsonResponse);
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
            logout();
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
}
