/*
 * Forwards its own launching intent, with its data and extras, to the main screen and then
 * finishes. MainMeredithActivity is used when that class exists at runtime, otherwise
 * MainActivity. The activity count of the first app task sets the "use_tab_wrapper" extra and
 * decides whether a "home" link restarts the task.
 */
package com.veltavo.android;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.util.StringUtils;

import java.util.List;

public class IntentForwardingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> mainActivity;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // With no app task, no intent is forwarded and finish() is not called.
        if( am != null && am.getAppTasks().size() > 0) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            int numActivities = tasks.get(0).getTaskInfo().numActivities;

            Intent intent = getIntent();
            try {
                // Looked up by name, so the choice depends only on whether that class exists at
                // runtime.
                mainActivity = Class.forName("com.veltavo.android.MainMeredithActivity");
            } catch(ClassNotFoundException e) {
                mainActivity = MainActivity.class;
            }

            intent.setClass(this, mainActivity);
            // True when the first task holds more than two activities; for example 3 gives true
            // and 2 gives false.
            boolean stack = numActivities > 2;
            intent.putExtra("use_tab_wrapper", stack);

            String dataUrl = intent.getDataString();
            if (dataUrl != null) {
                String shortUrl = StringUtils.stripSchemeAndQuery(dataUrl);
                if (shortUrl.startsWith("home") && numActivities > 2) {
                    // Start the home screen in a fresh task without an animation
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // NEW_TASK together with CLEAR_TASK removes the activities already in the
                    // task, so the home screen becomes the task's only activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }

            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the superclass runs; a new intent arriving later is not forwarded.
        super.onNewIntent(intent);
    }
}
