// Stand-in for Urban Airship: the static UAirship accessors under the minified name v
// (k: application context, E: has taken off, H: the shared instance).
package com.urbanairship;

import android.content.Context;

public class v {
    public static Context k() {
        return UAirship.shared() == null ? null : UAirship.shared().context;
    }

    public static boolean E() {
        return UAirship.isFlying();
    }

    public static UAirship H() {
        return UAirship.shared();
    }
}
