/*
 * Checked exception with an optional message and cause; each constructor just forwards to the
 * matching Exception constructor and adds no state.
 */
package com.veltavo.android.proxy;

public class FacebookRegistrarException extends Exception {

    private static final long serialVersionUID = 6535251728207173502L;

    public FacebookRegistrarException() {

    }

    public FacebookRegistrarException(Exception e) {
        super(e);
    }

    public FacebookRegistrarException(String s) {
        super(s);
    }

    public FacebookRegistrarException(String s, Throwable t) {
        super(s, t);
    }
}
