/*
 * Static helpers call the Spotify Web API with a bearer token. They fetch an artist's albums page
 * by page, the tracks of several albums in one batch request, and the current user's profile. Each
 * helper builds a URL and passes it to requestJson, which sends a GET, reads the whole body and
 * parses it as a JSON object. requestJson turns rate limits, non-200 statuses, bad URLs and
 * connection failures into SpotifyApiException. Callers then pass the JSON to the model parsers
 * and wrap any JSONException in a SpotifyApiException with a message naming what failed to load.
 */
package com.veltavo.android.music;

import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.veltavo.android.MySeatApplication;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.music.SpotifyAlbum;
import com.veltavo.android.model.music.SpotifyAlbumParser;
import com.veltavo.android.model.music.SpotifyTrack;
import com.veltavo.android.model.music.SpotifyTrackParser;
import com.veltavo.android.model.music.SpotifyUser;
import com.veltavo.android.model.music.SpotifyUserParser;
import com.veltavo.android.proxy.MySeatApiClient;
import com.urbanairship.v;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SpotifyApiClient {
    /**
     * Makes one request for all albums, with the ids joined by commas (ids a and b give
     * ".../albums/?ids=a,b"). It returns each album's tracks in response order.
     */
    static Map<String, List<SpotifyTrack>> loadAlbumTracks(String apiToken, List<SpotifyAlbum> albums) throws SpotifyApiException {
        List<String> albumIds = new ArrayList<>();
        for (SpotifyAlbum album : albums) {
            albumIds.add(album.getAlbumId());
        }
        String url = "https://api.spotify.com/v1/albums/?ids=" + TextUtils.join(",", albumIds);
        try {
            JSONArray resultAlbums = requestJson(apiToken, url).getJSONArray("albums");
            Map<String, List<SpotifyTrack>> tracksPerAlbum = new HashMap<>();
            for (int i = 0; i < resultAlbums.length(); i++) {
                SpotifyAlbum albumTracksAlbum = SpotifyAlbumParser.parseAlbum(resultAlbums.getJSONObject(i));
                // Tracks come from the "tracks.items" array embedded in each album object, so no
                // extra request is made per album.
                JSONArray tracks = resultAlbums.getJSONObject(i).getJSONObject("tracks").getJSONArray("items");
                List<SpotifyTrack> spotifyTracks = new ArrayList<>();
                for (int j = 0; j < tracks.length(); j++) {
                    spotifyTracks.add(SpotifyTrackParser.parseTrack((JSONObject) tracks.get(j)));
                }
                // The map key is the id parsed from the response, not the requested id; a repeated
                // id keeps only its last list.
                tracksPerAlbum.put(albumTracksAlbum.getAlbumId(), spotifyTracks);
            }
            return tracksPerAlbum;
        } catch (JSONException e) {
            throw new SpotifyApiException("Unable to load album tracks (Bad JSON)", e);
        }
    }

    /**
     * Pages through the artist's singles and albums 50 at a time. It drops any album whose id is
     * on GameConfig.getHotSeatList and stops at the first page that is not full.
     */
    static List<SpotifyAlbum> loadAlbums(String apiToken) throws SpotifyApiException {
        try {
            List<SpotifyAlbum> allAlbums = new ArrayList<>();
            int offset = 0;
            while (true) {
                // The artist path segment comes from GameConfig.getServerHost.
                String url = "https://api.spotify.com/v1/artists/" + GameConfig.getServerHost(v.k()) + "/albums?offset=" + offset + "&limit=50&album_type=single,album";
                LocaleListCompat locales = ConfigurationCompat.getLocales(MySeatApplication.getAppContext().getResources().getConfiguration());
                // Restricts results to the country of the first device locale; with no locale, the
                // market parameter is left out.
                if (!locales.isEmpty()) {
                    url = url + "&market=" + locales.get(0).getCountry();
                }
                JSONArray albums = requestJson(apiToken, url).getJSONArray("items");
                List<String> exclusiveIds = GameConfig.getHotSeatList(MySeatApplication.getAppContext());
                for (int i = 0; i < albums.length(); i++) {
                    SpotifyAlbum album = SpotifyAlbumParser.parseAlbum(albums.getJSONObject(i));
                    if (!exclusiveIds.contains(album.getAlbumId())) {
                        allAlbums.add(album);
                    }
                }
                // The offset grows by the raw page size, not by albums kept, so excluded albums
                // don't shift paging. For example, pages of 50, 50 and 12 use offsets 0, 50 and
                // 100, and the loop stops after the third request.
                offset += albums.length();
                // A full page means there may be more
                if (albums.length() != 50) {
                    return allAlbums;
                }
            }
        } catch (JSONException e) {
            throw new SpotifyApiException("Unable to load albums (Bad JSON)", e);
        }
    }

    /**
     * Request failures pass through from requestJson unchanged; only parse errors are wrapped
     * here.
     */
    static SpotifyUser getCurrentUser(String apiToken) throws SpotifyApiException {
        JSONObject result = requestJson(apiToken, "https://api.spotify.com/v1/me");
        try {
            return SpotifyUserParser.parseUser(result);
        } catch (JSONException e) {
            throw new SpotifyApiException("Unable to load user (Bad JSON)", e);
        }
    }

    private static JSONObject requestJson(String apiToken, String apiCallUrl) throws SpotifyApiException {
        HttpURLConnection connection = null;
        try {
            // The Spotify URL goes through MySeatApiClient.serverUrl before the connection opens.
            connection = (HttpURLConnection) new URL(MySeatApiClient.serverUrl(apiCallUrl)).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + apiToken);
            // getResponseCode sends the request, so the status is known before the body is read.
            int responseCode = connection.getResponseCode();
            InputStream responseStream;
            try {
                responseStream = new BufferedInputStream(connection.getInputStream());
            } catch (IOException e) {
                // Error responses carry their body in the error stream
                responseStream = new BufferedInputStream(connection.getErrorStream());
            }
            // A 429 gets a fixed message and is thrown before the body is read.
            if (responseCode == 429) {
                throw new SpotifyApiException(responseCode, "Spotify Error: Too many requests, please try again later.");
            }
            InputStreamReader streamReader = new InputStreamReader(responseStream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with no separator.
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            responseStream.close();
            String strMessage = sb.toString();
            // Any status other than 200 becomes an exception carrying the status and the raw body.
            if (responseCode != 200) {
                throw new SpotifyApiException(responseCode, "Spotify Error: " + strMessage);
            }
            return new JSONObject(strMessage);
        } catch (JSONException e) {
            throw new SpotifyApiException("Bad JSON", e);
        } catch (MalformedURLException e) {
            throw new SpotifyApiException("Bad URL", e);
        } catch (IOException e) {
            throw new SpotifyApiException("Unable to connect, please try again.", e);
        } finally {
            // Runs on every path, so the connection is closed after success and after each kind of
            // failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
