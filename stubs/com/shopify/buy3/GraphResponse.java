// Stand-in for Shopify buy3: a Storefront answer's data.
package com.shopify.buy3;

public class GraphResponse<T> {
    /**
     * Only data is kept; the library's response also carries the answer's errors.
     */
    private final T data;

    GraphResponse(T data) {
        this.data = data;
    }

    public T data() {
        return data;
    }
}
