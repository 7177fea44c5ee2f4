/*
 * Fetches a venue search over HTTP GET and turns it into a list of FoursquareVenue. searchVenues
 * hands the URL to fetchJson. fetchJson resolves it through MySeatApiClient.serverUrl, reads the
 * whole body into one JSONObject, including an error body, and disconnects in finally.
 * searchVenues then checks meta.code, walks the items of the first group and parses each item's
 * venue with VenueParser. Failures leave both methods as MySeatApiException, so callers catch a
 * single type.
 */
package com.veltavo.android.events;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueSearchClient {

    public static ArrayList<FoursquareVenue> searchVenues(String url) throws MySeatApiException {
        ArrayList<FoursquareVenue> results = new ArrayList<FoursquareVenue>();

        try {
            JSONObject json = fetchJson(url);
            JSONObject meta = json.getJSONObject("meta");
            // Only code 200 counts as success. Any other code throws with the server's errorDetail
            // text, and a missing errorDetail ends in the JSONException branch as "Bad JSON".
            if (meta.getInt("code") == 200) {
                // Only groups[0] is read, along the path response.groups[0].items[i].venue. An
                // empty groups array throws JSONException and becomes "Bad JSON".
                JSONArray venues = json.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");
                for (int i = 0; i < venues.length(); i++) {
                    JSONObject venue = venues.getJSONObject(i).getJSONObject("venue");
                    results.add(VenueParser.parse(venue));
                }
            } else {
                throw new MySeatApiException(meta.getString("errorDetail"));
            }
        }
        catch (MySeatApiException ex) {
            // Rethrows a new exception that carries only the message. This covers both the
            // errorDetail throw above and any exception raised by VenueParser.
            throw new MySeatApiException(ex.getMessage());
        }
        catch (JSONException ex) {
            throw new MySeatApiException("Bad JSON", ex);
        }


        return results;
    }


    /**
     * The request string is first passed through MySeatApiClient.serverUrl, whose result must form
     * a valid URL; otherwise "Bad URL" is thrown.
     */
    private static JSONObject fetchJson(String requestUrl) throws MySeatApiException {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(MySeatApiClient.serverUrl(requestUrl));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            InputStream in;
            // getInputStream throws IOException for HTTP error statuses, so the error stream is
            // read instead. This lets an error body that carries a meta block reach the code check
            // in searchVenues.
            try {
                in = new BufferedInputStream(conn.getInputStream());
            } catch (IOException e) {
                in = new BufferedInputStream(conn.getErrorStream());
            }

        /* Got a response */
            try {
                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops line breaks. JSON does not need them, so the joined text still
                // parses.
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();
                String response = buffer.toString();
                return new JSONObject(response);
            } catch (JSONException e) {
                throw new MySeatApiException("Bad JSON", e);
            } catch (IOException e) {
                throw new MySeatApiException("Unable to connect, please try again.", e);
            }
        }
        catch (MalformedURLException e) {
            throw new MySeatApiException("Bad URL", e);
        } catch (IOException e) {
            throw new MySeatApiException("Unable to connect, please try again.", e);
        } finally {
            // This runs on success and on every failure path once openConnection has returned.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
