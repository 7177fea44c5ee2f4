/*
 * Tests the signed-in fan's own profile screen, using the client field from FanSession. Editing
 * the headline must show on screen and be saved on the server. Deactivating the account must close
 * the screen, sign the fan out through the result it returns, and leave the account unable to log
 * in again. The second test hands the profile's result to a host activity by hand, because the
 * profile was started without an opener.
 */
package com.veltavo.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest extends FanSession {
    /** The intent the More menu's "profile" item builds. */
    private UserProfileActivity openOwnProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        // The current user from the client is passed as the profile's user, which makes this the
        // fan's own profile.
        intent.putExtra("user", (Parcelable) client.getCurrentUser());
        return AppRun.start(intent);
    }

    @Test
    public void editingOwnProfileSavesItOnTheServer() throws Exception {
        UserProfileActivity profile = openOwnProfile();
        assertTrue(AppRun.texts(profile).contains("Season ticket holder"));

        // The edit button is tapped twice: once to enter edit mode and once, after the new
        // headline is typed, to save.
        profile.findViewById(R.id.btn_edit).performClick();
        ((EditText) profile.findViewById(R.id.edit_headline)).setText("Row 12 regular");
        profile.findViewById(R.id.btn_edit).performClick();
        AppRun.settle();

        assertTrue(AppRun.texts(profile).contains("Row 12 regular"));
        // Reads the user back from the server by id, so the check shows the save reached the
        // server and not only the screen.
        assertEquals("Row 12 regular", client.getUser(2).getHeadline());
    }

    @Test
    public void deactivatingOwnAccountRemovesItAndSignsOut() {
        UserProfileActivity profile = openOwnProfile();
        profile.findViewById(R.id.btn_deactivate).performClick();
        // Confirms the deactivation dialog with its positive button; settle lets the request and
        // the finish that follows it complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(profile.isFinishing());

        // The profile's result goes back to the screen that opened it for result 42.
        Activity host = Robolectric.buildActivity(UserBaseActivity.class).setup().get();
        Intent opened = new Intent(host, UserProfileActivity.class);
        host.startActivityForResult(opened, 42);
        // Delivers the profile's result code and data to the host as if returned for request 42.
        // The host's result handling is what signs the fan out.
        shadowOf(host).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        AppRun.settle();

        assertFalse(client.isLoggedIn());
        // A fresh login throwing MySeatApiException shows the account is gone on the server, not
        // only that the local session ended.
        assertThrows(MySeatApiException.class, () -> client.login("sam@veltavo.example", "sam12345"));
    }
}
