/*
 * Covers the network tab's pages, each shown through host() in a bare themed activity, and the
 * sent-requests screen started on its own. Tests sign in as different accounts against the running
 * server, act on list rows found by the names they show, and wait for the screen to change. They
 * then ask the server through isConnected whether a friendship still exists. The signed-out case
 * logs no one in.
 */
package com.veltavo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** The network tab: connections, prizes and sent requests. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Application-scoped client. The pages under test get the same instance, so signing in here
     * signs them in.
     */
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // The host runs no ContentProvider of the manifest; Picasso takes its context from its own.
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** Shows a tab page in an activity, as the network tab's pager does. */
    private static AppCompatActivity host(Fragment page) {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        c.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = c.setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        AppRun.settle();
        return host;
    }

    /**
     * Searches only the rows currently laid out as children of the list and matches the R.id.name
     * label exactly. A row scrolled out of view is not found, which is why one test makes the
     * screen taller. A missing name fails the test with an AssertionError carrying that name.
     */
    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.name);
            if (label != null && name.contentEquals(label.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Asks the server for the signed-in user's friends and compares ids, so it reads server state
     * rather than the screen. The "friends" and true arguments are passed as they stand.
     */
    private boolean isConnected(long other) throws Exception {
        for (User u : client.getUsers(client.getUserId(), "friends", true)) {
            if (u.getId() == other) return true;
        }
        return false;
    }

    @Test
    @Config(qualifiers = "h1000dp") // the friends' rows below the pending one in view
    public void connectionsListFriendsAndDenyingARequestDropsIt() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        AppCompatActivity a = host(new ConnectionsFragment());
        AppRun.until(() -> AppRun.texts(a).contains("Riley Booth"));
        RecyclerView list = a.findViewById(R.id.recycler);
        // The returned row is unused. The call only asserts that this name is listed, since it
        // throws otherwise.
        rowOf(list, "Jo Park");
        rowOf(list, "Riley Booth").findViewById(R.id.btnDeny).performClick();
        AppRun.until(() -> !AppRun.texts(a).contains("Riley Booth"));
        // After the deny, user 4 must be gone from the friend list and user 3 must remain.
        assertFalse(isConnected(4));
        assertTrue(isConnected(3));
    }

    @Test
    public void connectionsAskASignedOutUserToLogIn() {
        AppCompatActivity a = host(new ConnectionsFragment());
        // Without a login, the signed-out layout is checked directly, with no wait.
        assertTrue(a.findViewById(R.id.layoutLoggedOut).isShown());
    }

    @Test
    public void connectionsTellAUserWithNoneSoWithoutRetry() throws Exception {
        client.login("admin@veltavo.example", "admin123");
        AppCompatActivity a = host(new ConnectionsFragment());
        AppRun.until(() -> a.findViewById(R.id.layoutNoConnections).isShown());
        // An account with no connections gets the empty layout, and the retry button must stay
        // hidden in it.
        assertFalse(a.findViewById(R.id.btnRetry).isShown());
    }

    @Test
    public void prizesShowTheCurrentPrize() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        AppCompatActivity a = host(new PrizesFragment());
        AppRun.until(() -> AppRun.texts(a).contains("Season ticket draw"));
        // The collected texts serve as the failure message.
        assertTrue(AppRun.texts(a).toString(), AppRun.texts(a).contains("Season ticket draw"));
    }

    @Test
    public void cancellingASentRequestWithdrawsIt() throws Exception {
        client.login("riley@veltavo.example", "riley123");
        // As the network tab's "sent requests" button starts it.
        SentRequestsActivity a = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SentRequestsActivity.class));
        AppRun.until(() -> AppRun.texts(a).contains("Sam Rivers"));
        RecyclerView list = a.findViewById(R.id.recycler);
        // Cancel is pressed on the row of the user the request was sent to.
        rowOf(list, "Sam Rivers").findViewById(R.id.btnCancel).performClick();
        AppRun.until(() -> !AppRun.texts(a).contains("Sam Rivers"));
        assertFalse(AppRun.texts(a).contains("Sam Rivers"));
        // User 2 must not have become a connection after the request was withdrawn.
        assertFalse(isConnected(2));
    }
}
