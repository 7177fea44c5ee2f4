/*
 * Checks that the esks_connect fragment, hosted in FragmentWrapperActivity, loads the connect page
 * with the signed-in user's id in its query. Before each test the app's server is started and a
 * fan signs in; serving stops after it.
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

@RunWith(RobolectricTestRunner.class)
public class EsksConnectFragmentTest {
    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        // Signing in on the application-scoped client gives the activity started in the test a
        // current user, although the activity is given no credentials of its own.
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** The esksconnect link opened over other screens shows the page on its own, as MainActivity starts it. */
    @Test
    public void theConnectPageOpensForTheSignedInUser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
        // The "fragment_type" extra picks which fragment the wrapper shows.
        intent.putExtra("fragment_type", "esks_connect");
        FragmentWrapperActivity screen = AppRun.start(intent);

        WebView page = screen.findViewById(R.id.webview);
        // The shadow records the last URL passed to the web view, so this checks what was
        // requested without loading any page. The id 2 matches the id the other connect test
        // builds from client.getUserId() for the same account.
        assertEquals("https://live.example/connect/index.html?user_id=2", shadowOf(page).getLastLoadedUrl());
    }
}
