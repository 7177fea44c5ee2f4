/*
 * Base for the admin tests: it reuses FanSession but supplies the admin account's credentials. It
 * also adds a helper that opens an admin list and taps its first row.
 */
package com.veltavo.android.admin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.gherbo.R;

import org.robolectric.RuntimeEnvironment;

/** The admin's session against the stand-in server, which every admin test starts from. */
public abstract class AdminSession extends FanSession {
    @Override
    protected String email() {
        // Overrides FanSession's credentials so the session is the admin's; FriendsActivityTest
        // extends FanSession directly and keeps the fan's.
        return "admin@veltavo.example";
    }

    @Override
    protected String password() {
        return "admin123";
    }

    /** Opens the admin list of the given type and taps its first row, as the admin does to edit it. */
    protected static Activity editFirst(String type, int rowId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminContentListActivity.class);
        intent.putExtra("type", type);
        AdminContentListActivity list = AppRun.start(intent);
        ListView view = list.findViewById(R.id.events_list_view);
        View row = view.getAdapter().getView(0, null, view);
        (rowId == 0 ? row : row.findViewById(rowId)).performClick();
        return AppRun.next(list);
    }
}
