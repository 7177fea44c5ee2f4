// Stand-in for Urban Airship: an action's value (e: as a string).
package com.urbanairship.actions;

public class ActionValue {
    private final String value;

    public ActionValue(String value) {
        this.value = value;
    }

    public String e() {
        return value;
    }
}
