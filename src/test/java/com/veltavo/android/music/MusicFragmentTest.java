/*
 * Tests the music tab, hosted in FragmentWrapperActivity, while signed in. Connecting Spotify runs
 * two nested result flows: the tab starts a window for a result, and that window's button starts
 * the Spotify login for a result. The test stubs the login response, delivers both results by
 * hand, innermost first, and then expects stored Spotify credentials.
 */
package com.veltavo.android.music;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {
    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stopServer() {
        AppRun.stopServing();
        // The stubbed response is set through a static call, so it is cleared to keep it from
        // carrying into other tests.
        AuthenticationClient.setResponse(null);
    }

    /** The music tab in its own window, as MainActivity opens it for a music or albums link. */
    private static Activity music(Long albumId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
        // Without an album id the intent has no item_id extra, so the tab opens with no album.
        if (albumId != null) intent.putExtra("item_id", albumId);
        intent.putExtra("fragment_type", "music");
        return AppRun.start(intent);
    }

    @Test
    public void connectingSpotifyStoresTheAccount() throws Exception {
        Activity music = music(null);
        music.findViewById(R.id.btn_spotify_profile).performClick();
        ShadowActivity.IntentForResult toWindow = shadowOf(music).getNextStartedActivityForResult();
        Activity window = AppRun.start(toWindow.intent);
        window.findViewById(R.id.button).performClick();
        Intent login = shadowOf(window).getNextStartedActivityForResult().intent;

        // The stub must be in place before the login result is delivered, so that the window sees
        // a CODE response.
        AuthenticationClient.setResponse(new AuthenticationResponse(AuthenticationResponse.Type.CODE, "code-1", null));
        shadowOf(window).receiveResult(login, Activity.RESULT_OK, new Intent());
        // Results are not passed between activities automatically here. The window's own result
        // code and data are handed to the music tab by hand.
        shadowOf(music).receiveResult(toWindow.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        AppRun.settle();

        assertNotNull(PrefsStore.getSpotifyCredentials(music));
    }

}
