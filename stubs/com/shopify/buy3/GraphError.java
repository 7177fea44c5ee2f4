// Stand-in for Shopify buy3: a Storefront request that failed.
package com.shopify.buy3;

/**
 * Every failure arrives as this one type here; the library has subclasses for HTTP, network and
 * parse failures.
 */
public class GraphError extends Exception {
    public GraphError(String message, Throwable cause) {
        super(message, cause);
    }
}
