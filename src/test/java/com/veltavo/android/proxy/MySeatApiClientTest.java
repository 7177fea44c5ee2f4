/*
 * Checks how the API client turns server errors into MySeatApiException and how it ends a session.
 * Each test runs against a stub server started by AppRun.serve. One test replaces that server with
 * a fresh one on a new port, so the old token is unknown there. serveOn points the client at the
 * new port through a system property.
 */
package com.veltavo.android.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veltavo.android.AppRun;
import com.veltavo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySeatApiClientTest {
    private MySeatApiClient client;

    @Before
    public void startServer() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        AppRun.stopServing();
    }

    private static void serveOn(int port) {
        // Later client calls in this test go to the server on this port on the local host.
        System.setProperty("veltavo.server", "http://127.0.0.1:" + port);
    }

    @Test
    public void aWrongPasswordGivesTheServersMessage() {
        MySeatApiException e = assertThrows(MySeatApiException.class,
                () -> client.login("sam@veltavo.example", "wrong"));
        // A rejected login surfaces both the status code and the server's message text, and leaves
        // the client signed out.
        assertEquals(400, e.getStatusCode());
        assertEquals("Invalid credentials given.", e.getMessage());
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsEndsTheSession() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        assertTrue(client.isLoggedIn());
        StubServer.stop();
        // serveOn receives the port that start returns, so the client follows the new server.
        serveOn(StubServer.start(0)); // a fresh server has handed out no tokens

        // The request fails because the fresh server does not know the token, and the client also
        // drops its login.
        assertThrows(MySeatApiException.class, () -> client.getNotifications(client.getUserId(), 20));
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void aMissingItemEndsInMySeatApiException() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        // An id the server has no record of gives an exception carrying 404, not an empty result.
        MySeatApiException e = assertThrows(MySeatApiException.class, () -> client.getVideo(999999));
        assertEquals(404, e.getStatusCode());
    }
}
