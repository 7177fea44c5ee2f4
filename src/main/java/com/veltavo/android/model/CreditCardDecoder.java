/*
 * Builds a CreditCard from six required JSON fields, throwing JSONException to the caller if any
 * is missing.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardDecoder {
    public static CreditCard decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String ccBrand = json.getString("cc_brand");
        String ccExpiry = json.getString("cc_expiry");
        String lastDigits = json.getString("cc_last_digits");
        String paymentToken = json.getString("payment_token");
        String profileId = json.getString("profile_id");
        // The final constructor argument is fixed to true for every card decoded here.
        return new CreditCard(id, ccBrand, ccExpiry, lastDigits, paymentToken, profileId, true);
    }
}
