/*
 * Builds a MeetContact from seven required JSON fields, including its parent meet_id and an
 * integer sort_order; any missing or mistyped field throws JSONException to the caller.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetContactDecoder {
    public static MeetContact decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        long meetId = json.getLong("meet_id");
        String name = json.getString("name");
        String title = json.getString("title");
        String phone = json.getString("phone");
        String email = json.getString("email");
        int sortOrder = json.getInt("sort_order");
        return new MeetContact(id, meetId, name, title, phone, email, sortOrder);
    }
}
