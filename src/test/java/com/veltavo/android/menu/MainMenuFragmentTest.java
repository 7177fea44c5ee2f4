/*
 * Robolectric tests of the main menu fragment against the local server that AppRun serves. Each
 * test starts that server before it runs and stops it after. A test opens the fragment in a host
 * activity, finds menu rows by their visible title and clicks them. It then checks the sign-in
 * state or the activity that the click started.
 */
package com.veltavo.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.GenericWebviewActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "More" tab's menu, hosted on its own. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {
    /**
     * This is the application-wide client. The logout test expects a login made here to show up in
     * the fragment, and a logout in the fragment to show up here.
     */
    private MySeatApiClient client;
    private FragmentActivity host;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    private void openMenu() {
        // item() reads host, so openMenu must run before any row lookup.
        host = AppRun.show(new MainMenuFragment());
    }

    /** The menu row whose title is the given string. */
    private View item(int title) {
        View found = find(host.getWindow().getDecorView(), host.getString(title));
        while (found != null && !found.hasOnClickListeners()) found = (View) found.getParent();
        return found;
    }

    private static View find(View view, String text) {
        // The isShown check makes a row that is still in the tree but hidden count as absent. The
        // logout test relies on this when it expects the logout row to be gone.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order and returns the first shown match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void loggingOutSignsOutAndTheMenuOffersSignInAgain() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        openMenu();
        item(R.string.main_menu_logout).performClick();
        // Lets the logout work finish before the client state and the menu rows are checked.
        AppRun.settle();

        assertFalse(client.isLoggedIn());
        assertTrue(item(R.string.main_menu_login_signup) != null);
        assertEquals(null, item(R.string.main_menu_logout));
    }

    @Test
    public void thePrivacyItemOpensThePrivacyPage() {
        openMenu();
        item(R.string.main_menu_privacy_policy).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(GenericWebviewActivity.class.getName(), opened.getComponent().getClassName());

        // The captured intent has to be started by hand so that the web view actually loads
        // something. The loaded URL must then equal the intent's "URL" extra.
        GenericWebviewActivity page = AppRun.start(opened);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http"));
        assertEquals(opened.getStringExtra("URL"), url);
    }
}
