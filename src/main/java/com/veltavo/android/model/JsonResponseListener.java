package com.veltavo.android.model;

import com.veltavo.android.proxy.MySeatApiException;

import org.json.JSONObject;

/**
 * Handle JSON responses (or errors) from the MySeat API.
 */
public interface JsonResponseListener {

    /**
     * Handler for a successful response.
     * @param json Response from the API.
     */
    void onSuccess(JSONObject json);

    /**
     * Handler for an error in an attempted API request.
     * @param mse Object describing the error.
     */
    void onError(MySeatApiException mse);
}
