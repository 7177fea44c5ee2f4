/*
 * Builds a News item from JSON. Comments are parsed one by one through CommentParser, the datetime
 * falls back to the epoch when unparsable, and thumbnail_url is the only optional field. Every
 * other key, including team_id and has_liked, is required and throws JSONException when absent.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsParser {
    private static final String TAG = "NewsParser";

    public static News parse(JSONObject object) throws JSONException {
        Long id = object.getLong("id");
        int num_comments = object.getInt("num_comments");

        JSONArray comments = object.getJSONArray("comments");
        List<Comment> cs = new ArrayList<Comment>();
        // One malformed comment aborts the whole parse. num_comments is read separately and is not
        // checked against the size of this list.
        for (int i = 0; i < comments.length(); ++i) {
            cs.add(CommentParser.parse(comments.getJSONObject(i)));
        }

        String category = object.getString("category");

        Date datetime = null;
        try {
            datetime = DateUtils.parseUtcDateTime(object.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("datetime"));
            // OK, just make date as early as possible
            datetime = new Date(0);
        }

        String description = object.getString("description");
        Long team_id = object.getLong("team_id");
        String guid = object.getString("guid");
        String link = object.getString("link");
        // Unlike most optional strings in these parsers, a missing or null thumbnail gives null
        // rather than "", so callers must null-check it.
        String thumbnail_url = (object.isNull(("thumbnail_url")) ? null :
                object.getString("thumbnail_url"));
        String title = object.getString("title");
        int num_likes = object.getInt("num_likes");
        boolean has_liked = object.getBoolean("has_liked");

        return new News(id, num_comments, cs, category, datetime,
                description, team_id, guid, link, thumbnail_url, title,
                num_likes, has_liked);
    }
}
