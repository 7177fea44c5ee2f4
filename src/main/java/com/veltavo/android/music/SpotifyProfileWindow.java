/*
 * Shows the Spotify login state in a window half the screen wide, never narrower than 230dp or
 * wider than the screen. For a logged-in user it shows the user's name and a logout button. Logout
 * clears the saved credentials and returns RESULT_OK with "logged_in" set to false. Otherwise its
 * button starts the Spotify SDK authorization-code login under request code 1339. When a code
 * comes back, the SDK's result intent goes to the caller with "logged_in" set to true. After the
 * first layout, the window height shrinks to fit its content.
 */
package com.veltavo.android.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.model.music.SpotifyUser;
import com.veltavo.gherbo.R;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

public class SpotifyProfileWindow extends Activity {
    /**
     * Computed in onCreate and reused by the layout listener when it resizes the window.
     */
    private int windowWidth;

    private void onLogoutClicked(View button) {
        logoutAndFinish();
    }

    private void onLoginClicked(View button) {
        startSpotifyLogin();
    }

    private void startSpotifyLogin() {
        // Asks for an authorization code rather than a token. The first builder argument comes
        // from GameConfig.getServerPath, and the redirect URI is the deep_link_domain string
        // followed by "://spotify-callback".
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(GameConfig.getServerPath(getApplicationContext()), AuthenticationResponse.Type.CODE, getResources().getString(R.string.deep_link_domain) + "://spotify-callback");
        builder.setScopes(new String[]{"user-read-private", "streaming"});
        // Asks the SDK to show its login dialog, not skip it.
        builder.setShowDialog(true);
        startActivityForResult(AuthenticationClient.createLoginActivityIntent(this, builder.build()), 1339);
    }

    private void logoutAndFinish() {
        // Passing null clears the stored credentials. The launching intent is reused as the result
        // data.
        PrefsStore.saveSpotifyCredentials(null, this);
        getIntent().putExtra("logged_in", false);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {
        // With no result data, the window closes without setting a result, so the caller sees
        // Android's default RESULT_CANCELED.
        if (intent == null) {
            finish();
        } else if (requestCode == 1339) {
            // The flag is added before the response type is known, but the intent reaches the
            // caller only when a code came back.
            intent.putExtra("logged_in", true);
            AuthenticationResponse response = AuthenticationClient.getResponse(result, intent);
            if (response.getType() == AuthenticationResponse.Type.CODE) {
                // Forwards the SDK's own result code and intent, so the caller reads the
                // authorization code from them.
                setResult(result, intent);
            } else if (response.getError() != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(response.getError()).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alertBuilder.create().show();
            }
            // Any 1339 response closes the window. Other request codes with data leave it open.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotify_profile_window);
        // The input flag is "is_logged_in", while results carry "logged_in".
        boolean loggedIn = getIntent().getBooleanExtra("is_logged_in", false);
        Button button = (Button) findViewById(R.id.button);
        TextView windowTitle = (TextView) findViewById(R.id.title);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        // A 1080 px wide screen gives 540. If 230dp is wider than that in pixels, the minimum
        // wins, and the result never exceeds the screen width.
        this.windowWidth = deviceWidth / 2;
        int minWidth = (int) ScreenMetrics.dipToPixels(this, 230.0f);
        if (this.windowWidth < minWidth) {
            this.windowWidth = minWidth;
        }
        if (this.windowWidth > deviceWidth) {
            this.windowWidth = deviceWidth;
        }
        // Starts at full height; the global-layout listener below sets the real height.
        getWindow().setLayout(this.windowWidth, deviceHeight);
        if (loggedIn) {
            button.setText(getResources().getString(R.string.spotify_logout));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SpotifyProfileWindow.this.onLogoutClicked(v);
                }
            });
            SpotifyUser user = (SpotifyUser) getIntent().getParcelableExtra("user");
            if (user != null) {
                String displayName = null;
                // Prefers the display name and falls back to the user id. If both are empty, the
                // title keeps its layout text.
                if (!user.getDisplayName().equals("")) {
                    displayName = user.getDisplayName();
                } else if (!user.getUserId().equals("")) {
                    displayName = user.getUserId();
                }
                if (displayName != null) {
                    // The name is HTML-escaped before it goes inside the strong tag, so markup
                    // characters in it show as text.
                    windowTitle.setText(Html.fromHtml(getString(R.string.spotify_logged_in_as) + " <strong>" + TextUtils.htmlEncode(displayName) + "</strong>"));
                }
            }
        } else {
            windowTitle.setText(getResources().getString(R.string.spotify_not_logged_in));
            button.setText(getResources().getString(R.string.spotify_login));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SpotifyProfileWindow.this.onLoginClicked(v);
                }
            });
        }
        // Shrink the window to the content height once it has been laid out
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses root_view's measured height. Removing the listener afterward makes the
                // resize happen only once.
                SpotifyProfileWindow.this.getWindow().setLayout(SpotifyProfileWindow.this.windowWidth, SpotifyProfileWindow.this.findViewById(R.id.root_view).getHeight());
                SpotifyProfileWindow.this.findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
