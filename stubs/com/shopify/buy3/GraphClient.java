// Stand-in for Shopify buy3: sends a Storefront query as a plain HTTP POST to the shop's
// /api/graphql (https://<shopDomain>, or the URL given as the domain) and reads the answer.
package com.shopify.buy3;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.function.Function;

public class GraphClient {
    final String shopDomain;
    final String accessToken;

    GraphClient(String shopDomain, String accessToken) {
        this.shopDomain = shopDomain;
        this.accessToken = accessToken;
    }

    /**
     * The context is ignored here.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public GraphCall<Storefront.QueryRoot> queryGraph(Storefront.QueryRootQuery query) {
        return call(query.toString(), Storefront.QueryRoot::new);
    }

    public GraphCall<Storefront.Mutation> mutateGraph(Storefront.MutationQuery query) {
        return call(query.toString(), Storefront.Mutation::new);
    }

    private <T> GraphCall<T> call(String query, Function<JsonObject, T> read) {
        String base = shopDomain.startsWith("http://") || shopDomain.startsWith("https://") ? shopDomain : "https://" + shopDomain;
        return new GraphCall<>(base.replaceAll("/+$", "") + "/api/graphql", accessToken, query, read);
    }

    public static class Builder {
        private String shopDomain;
        private String accessToken;

        public Builder shopDomain(String shopDomain) {
            this.shopDomain = shopDomain;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * Nothing checks for a missing domain or token here; the library's build rejects them.
         */
        public GraphClient build() {
            return new GraphClient(shopDomain, accessToken);
        }
    }
}
