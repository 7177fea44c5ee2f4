package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPredictionMapper {

    private static final String TAG = "UserPredictionMapper";

    public static UserPrediction map(JSONObject object) throws JSONException {
        long id = object.getLong("id");
        long prediction_id = object.getLong("prediction_id");
        long prediction_choice_id = object.getLong("prediction_choice_id");
        long user_id = object.getLong("user_id");

        Date datetime = null;
        try {
            datetime = DateUtils.parseUtcDateTime(object.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse datetime: " + object.getString("datetime"));
            // OK, just make date as early as possible
            datetime = new Date(0);
        }

        long points_received = 0;
        // isNull covers both a missing key and a JSON null, so a prediction without points gets 0.
        points_received = (object.isNull("points_received") ? 0 :
            object.getLong("points_received"));

        Date datetime_points_received = null;
        try {
            // Unlike datetime, a parse failure here is not logged. A missing or null value, like
            // an unparsable value, falls back to the epoch.
            datetime_points_received = object.isNull("datetime_points_received") ? new Date(0) :
                DateUtils.parseUtcDateTime(object.getString("datetime_points_received"));
        } catch (ParseException e) {
            // OK, just make date as early as possible
            datetime_points_received = new Date(0);
        }

        return new UserPrediction(id, prediction_id, prediction_choice_id, user_id,
                datetime, points_received, datetime_points_received);
    }


}
