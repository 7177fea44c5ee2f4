/*
 * Base for tests that run as a signed-in fan. Before each test it starts serving, takes the
 * application's client and logs in; after each test it stops serving. Subclasses use the client
 * field and may override email() and password() to sign in as another account.
 */
package com.veltavo.android;

import com.veltavo.android.proxy.MySeatApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A signed-in fan's session against the stand-in server, which a test starts from. */
public abstract class FanSession {
    protected MySeatApiClient client;

    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login(email(), password());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    protected String email() {
        return "sam@veltavo.example";
    }

    protected String password() {
        return "sam12345";
    }
}
