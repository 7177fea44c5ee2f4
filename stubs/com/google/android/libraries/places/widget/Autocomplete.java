// Stand-in for the Places SDK: the place picker's intent and its result. No picker runs here; a
// result intent carries the place as the extras "place_address" and "place_lat_lng".
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class Autocomplete {
    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra("place_address"), (LatLng) intent.getParcelableExtra("place_lat_lng"));
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        /**
         * The SDK's intent opens its place picker; this one sets only an action, with mode and
         * fields as text extras.
         */
        public Intent build(Context context) {
            return new Intent("com.google.android.libraries.places.AUTOCOMPLETE")
                    .putExtra("mode", mode.name())
                    .putExtra("fields", fields.toString());
        }
    }
}
