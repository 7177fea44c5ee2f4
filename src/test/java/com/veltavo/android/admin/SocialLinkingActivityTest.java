package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialLinkingActivityTest {
    private MySeatApiClient client;

    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("admin@veltavo.example", "admin123");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }


    @Test
    public void showsThatTheTeamHasNoInstagramLinked() {
        SocialLinkingActivity activity = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SocialLinkingActivity.class));
        assertTrue(AppRun.texts(activity).toString(),
                AppRun.texts(activity).contains(activity.getString(R.string.instagram_not_linked)));
    }
}
