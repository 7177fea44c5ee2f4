/*
 * Opens the connect page through the wrapper with a fan signed in. Checks that the web view was
 * asked for the connect URL ending in the client's own user id. The server runs for each test so
 * that the login can succeed.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web tab. Its "url" argument is set only for the groups a hex-keyed setting names, which this
 * build leaves out; the Connect page (gherbo://esksconnect in the tab wrapper) is the same fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class GreyCupWebViewFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theConnectPageLoadsForTheSignedInFan() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        // As MainActivity starts it for the esksconnect link with the tab wrapper.
        FragmentWrapperActivity a = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("fragment_type", "esks_connect"));
        WebView web = a.findViewById(R.id.webview);
        // The expected id is built from getUserId, so the check follows whatever id the login
        // returned. The rest of the URL must still match exactly.
        assertEquals("https://live.example/connect/index.html?user_id=" + client.getUserId(), shadowOf(web).getLastLoadedUrl());
    }
}
