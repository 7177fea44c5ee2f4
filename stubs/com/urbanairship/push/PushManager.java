// Stand-in for Urban Airship: the device's push settings and tags, kept in memory
// (V, b0, a0 are the minified setters the app calls).
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private boolean userNotificationsEnabled;
    private boolean pushEnabled;
    private final Set<String> tags = new HashSet<>();

    /**
     * These setters only store values; the library also updates the channel registration with
     * them.
     */
    public void V(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void b0(boolean enabled) {
        pushEnabled = enabled;
    }

    public void a0(Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
    }
}
