// Stand-in for Urban Airship: take-off keeps the options and answers ready at once; no push service
// is reached. z() and u() are the minified names of the push manager and the named user.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;

    final Context context;
    final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship(Context context, AirshipConfigOptions options) {
        this.context = context;
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        shared = new UAirship(application.getApplicationContext(), options);
        if (callback != null) {
            callback.onAirshipReady(shared);
        }
    }

    /**
     * Gives null before takeOff, unlike Airship, which throws IllegalStateException when takeOff
     * has not been called.
     */
    public static UAirship shared() {
        return shared;
    }

    static boolean isFlying() {
        return shared != null;
    }

    public PushManager z() {
        return pushManager;
    }

    public NamedUser u() {
        return namedUser;
    }
}
