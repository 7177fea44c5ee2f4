package com.veltavo.android.proxy;

import android.content.Context;
import android.util.Log;

import com.veltavo.android.model.UploadToken;
import com.veltavo.android.util.RandomStrings;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches {@link com.veltavo.android.model.UploadToken} so that you don't need
 * to keep hitting the server to create Amazon photo uploads. Just call {@link #getUploadToken(String)}.
 * It will give cached tokens or automatically cache what it downloads to speed up future requests.
 *
 */
public class UploadTokenCache {

    private static final String TAG = "UploadTokenCache";

    private static UploadTokenCache instance;

    private MySeatApiClient api;

    private Map<String, UploadToken> tokens = new HashMap<String, UploadToken>();

    private UploadTokenCache(Context context) {
        api = MySeatApiClient.getInstance(context);
    }

    /**
     * Retrieve your single instance via this method. Don't create multiple instances.
     * @param context the context
     * @return your instance
     */
    public static UploadTokenCache getInstance(Context context) {
        // Not synchronized, so two threads calling this at once could each build an instance; call
        // it from one thread.
        if (instance == null) {
            instance = new UploadTokenCache(context);
        }
        return instance;
    }

    /**
     * Returns the cached token for this type, fetching and caching a new one when none exists or
     * the cached one is expiring soon.
     */
    public UploadToken getUploadToken(String type) throws MySeatApiException {
        final UploadToken token = tokens.get(type);
        if (token == null || token.isExpiringSoon()) {
            // A fresh 16-character random nonce is sent with every fetch.
            String nonce = RandomStrings.randomAlphanumeric(16);
            try {
                UploadToken newToken = api.getUploadToken(nonce, type);
                tokens.put(type, newToken);
                return newToken;
            } catch (MySeatApiException e) {
                Log.e(TAG, "An error occurred while retrieving Amazon Tokens", e);
                throw e;
            }
        }
        return token;
    }
}
