/*
 * Tests who may edit a dealer's profile on the exhibitor details screen. The exhibitor is fetched
 * through the client and handed to the screen as a Parcelable extra. For its owner, the edit menu
 * item opens EditDealerActivity, and saving there changes the record the server returns. For
 * another signed-in user, the edit item is hidden. Each test signs in before open(), so the screen
 * starts with that user current.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorDetailsActivityTest {
    /**
     * Application-scoped client shared with the screens under test. Tests use it both to sign in
     * and to read server state back.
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

    /**
     * Fetches exhibitor 201 from the server on each call, so it must run after serve() has started
     * serving.
     */
    private ExhibitorDetailsActivity open() throws Exception {
        // As a dealer row in the show's list starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExhibitorDetailsActivity.class);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("exhibitor", (Parcelable) client.getExhibitor(201));
        return AppRun.start(intent);
    }

    @Test
    public void theDealerEditsOwnProfile() throws Exception {
        client.login("riley@veltavo.example", "riley123");
        ExhibitorDetailsActivity details = open();
        assertTrue(AppRun.texts(details).contains("Trading cards since 1999"));
        assertTrue(shadowOf(details).clickMenuItem(R.id.edit));
        EditDealerActivity edit = AppRun.next(details);
        // The edit form fills its fields only after it has loaded, so the test waits for the old
        // headline before typing. Text set earlier could be replaced by the loaded value.
        AppRun.until(() -> "Trading cards since 1999".contentEquals(((EditText) edit.findViewById(R.id.editHeadline)).getText()));
        ((EditText) edit.findViewById(R.id.editHeadline)).setText("Cards and more");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
        // Waiting until the edit screen is finishing orders the read-back below after the save.
        AppRun.until(edit::isFinishing);
        assertEquals("Cards and more", client.getExhibitor(201).getHeadline());
    }

    @Test
    public void anotherUserCannotEditTheDealer() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        ExhibitorDetailsActivity details = open();
        // The host keeps no options menu of an app-compat action bar; the menu is built as the bar builds it.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        // The menu is prepared after it is created, in the order the framework uses, so whichever
        // callback sets the visibility of the edit item has run before it is read.
        details.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.edit).isVisible());
    }
}
