/*
 * Extracts payment details from a payment JSON response into an ApiRequest: its id, merchant
 * reference, saved payment method id, and the checkout and self links.
 */
package com.veltavo.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentParser {

    public static ApiRequest parsePayment(JSONObject jo) throws JSONException {
        String id = jo.getString("id");
        String merchantRefNum = jo.getString("merchantRefNum");
        String paymentMethodId = "";
        try {
            // Without a "profile" object or its id, the payment method id stays an empty string.
            paymentMethodId = jo.getJSONObject("profile").getString("id");
        } catch (JSONException ignored) {
        }
        String checkoutUri = "";
        String methodUri = "";
        // Links are matched by their "rel" value, and any other rel is ignored. If a rel repeats,
        // the later uri wins. An exception partway through ends the scan but keeps the uris
        // already found, and without a "link" array both stay empty.
        try {
            JSONArray linksJa = jo.getJSONArray("link");
            for (int i = 0; i < linksJa.length(); i++) {
                JSONObject linkJo = linksJa.getJSONObject(i);
                if (linkJo.getString("rel").equals("hosted_payment"))
                    checkoutUri = linkJo.getString("uri");
                else if (linkJo.getString("rel").equals("self"))
                    methodUri = linkJo.getString("uri");
            }
        } catch (JSONException ignored) {
        }

        return new ApiRequest(id, merchantRefNum, paymentMethodId, checkoutUri, methodUri);
    }
}
