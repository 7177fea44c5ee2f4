// Stand-in for Shopify buy3: one Storefront request; enqueue runs it on the app's background pool
// (AsyncTask's) and answers the callback there.
package com.shopify.buy3;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.shopify.graphql.support.TopLevelResponse;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class GraphCall<T> {
    public interface Callback<T> {
        void onResponse(GraphResponse<T> response);

        void onFailure(GraphError error);
    }

    private final String url;
    private final String accessToken;
    private final String query;
    private final Function<JsonObject, T> read;

    GraphCall(String url, String accessToken, String query, Function<JsonObject, T> read) {
        this.url = url;
        this.accessToken = accessToken;
        this.query = query;
        this.read = read;
    }

    public GraphCall<T> enqueue(Callback<T> callback) {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            GraphResponse<T> response;
            try {
                response = execute();
            } catch (Exception e) {
                callback.onFailure(new GraphError(e.getMessage(), e));
                return;
            }
            callback.onResponse(response);
        });
        return this;
    }

    private GraphResponse<T> execute() throws Exception {
        // With "veltavo.server" set, the shop is asked at that server, as the app's client does.
        String server = System.getProperty("veltavo.server");
        String target = server == null ? url : url.replaceFirst("^https?://", server + "/");
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/graphql");
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("X-Shopify-Storefront-Access-Token", accessToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A status outside 2xx fails as a plain GraphError whose message is "HTTP", the status
            // and the URL; the library reports it as a GraphHttpError.
            if (status / 100 != 2) {
                throw new GraphError("HTTP " + status + " from " + url, null);
            }
            try (InputStream in = connection.getInputStream()) {
                TopLevelResponse top = new TopLevelResponse(
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                // Only the answer's data is read and its GraphQL errors are dropped, whereas the
                // library hands those errors back on the response.
                T data = top.getData() == null ? null : read.apply(top.getData());
                return new GraphResponse<>(data);
            }
        } finally {
            connection.disconnect();
        }
    }
}
