/*
 * Exercises the app end to end from its entry points: the launcher's home screen, a full sign-up
 * and sign-in through the real screens, and a videos link. Screens are driven by their visible
 * labels through click and find, and AppRun.next fetches each activity started by the one before
 * it. Each test serves the backend first and stops it afterwards.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltavo.android.media.VideoListActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app from its launcher and from a link, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theLauncherShowsTheHomeTimelineWithTheServersItemsAndTheShippedTabs() {
        // intentFor(null) gives the launcher start; the home screen must show an item from the
        // server and all four tab labels.
        Activity main = AppRun.start(AppRun.intentFor(null));

        assertTrue(main instanceof MainActivity);
        assertTrue(AppRun.texts(main).contains("Coach after the game"));
        assertTrue(AppRun.texts(main).containsAll(java.util.Arrays.asList("Home", "Schedule", "Shop", "More")));
    }

    @Test
    public void aNewFanSignsUpThenSignsInAndStaysSignedIn() {
        Activity main = AppRun.start(AppRun.intentFor(null));
        click(main, "Log in / Sign up");
        Activity choice = AppRun.next(main);
        click(choice, "Sign up");
        Activity signup = AppRun.next(choice);
        type(signup, R.id.name, "Ana Lima");
        type(signup, R.id.email, "ana@veltavo.example");
        type(signup, R.id.postal_code, "T5J 0N3");
        type(signup, R.id.password, "ana12345");
        type(signup, R.id.confirm_password, "ana12345");
        // This finds the form's own button labelled Sign up; click searches only the given
        // activity's window, so the choice screen's button with the same label is not matched.
        click(signup, "Sign up");
        AppRun.settle();
        MySeatApiClient client = MySeatApiClient.getInstance(signup);
        assertTrue(client.isLoggedIn());

        // Logging out before opening the login screen means the isLoggedIn check that follows
        // depends on the login alone.
        client.logout();
        Activity login = AppRun.start(new android.content.Intent(signup, LoginActivity.class));
        type(login, R.id.email, "ana@veltavo.example");
        type(login, R.id.password, "ana12345");
        click(login, "Log in");
        AppRun.settle();
        assertTrue(client.isLoggedIn());
        // The name comes back from the server after login, which proves the account was created
        // with the name typed at sign-up.
        assertEquals("Ana Lima", client.getCurrentUser().getName());

        // After newProcess, a fresh getInstance must still report the fan signed in, so the
        // sign-in has to outlive the restart.
        AppRun.newProcess();
        Activity again = AppRun.start(AppRun.intentFor(null));
        assertTrue("a new start keeps the fan signed in", MySeatApiClient.getInstance(again).isLoggedIn());
    }

    @Test
    public void theVideosLinkOpensTheVideoList() {
        Activity shown = AppRun.follow(AppRun.start(AppRun.intentFor("gherbo://videos")));

        assertEquals(VideoListActivity.class, shown.getClass());
        assertTrue(AppRun.texts(shown).toString(), AppRun.texts(shown).contains("Coach after the game"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view that shows the text, as a finger would: the tap reaches the nearest clickable parent. */
    private static void click(Activity activity, String text) {
        // The whole decor view is searched, so a label anywhere in the window can be matched.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("\"" + text + "\" is not on screen: " + AppRun.texts(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppRun.settle();
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose trimmed text
     * equals the target exactly. Trimming lets labels padded with spaces or newlines match. It
     * returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
