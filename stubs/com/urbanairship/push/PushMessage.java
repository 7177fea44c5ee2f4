// Stand-in for Urban Airship: a push message read from its extras (g: alert, w: the extras,
// f: the actions by name).
package com.urbanairship.push;

import android.os.Bundle;

import com.urbanairship.actions.ActionValue;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {
    private final Bundle extras;

    public PushMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String g() {
        return extras.getString("alert");
    }

    public Bundle w() {
        return extras;
    }

    /**
     * Only this one action key is read, whereas the library parses every action the push carries.
     */
    public Map<String, ActionValue> f() {
        Map<String, ActionValue> actions = new HashMap<>();
        if (extras.getString("^d") != null) {
            actions.put("^d", new ActionValue(extras.getString("^d")));
        }
        return actions;
    }
}
