/*
 * Drives the purchases and payment-settings screens and reads server state back through the field
 * client, which this class gets from FanSession rather than declaring. Each test starts an
 * activity with AppRun.start and acts through real view clicks. It then either takes the next
 * started activity with AppRun.next or waits with AppRun.settle before asserting on the visible
 * texts or on what the server holds.
 */
package com.veltavo.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends FanSession {
    @Test
    public void aPurchaseOpensItsReceipt() {
        PurchasesActivity purchases = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PurchasesActivity.class));
        // The list row shows the item's name and its total. The same $1.26 reappears on the
        // receipt, split into parts.
        assertTrue(AppRun.texts(purchases).toString(), AppRun.texts(purchases).containsAll(java.util.Arrays.asList("Signed ball", "$1.26")));

        ((ViewGroup) purchases.findViewById(R.id.purchases_container)).getChildAt(0).performClick();
        // AppRun.next returns the activity that the row click started, so the click must come
        // before this call.
        ReceiptActivity receipt = AppRun.next(purchases);
        List<String> texts = AppRun.texts(receipt);
        // The receipt splits the total into two charges, 1.20 + 0.06 = 1.26. The order line is
        // matched through the formatted string resource, so the check does not depend on that
        // resource's wording.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Signed ball", "$1.20", "$0.06", "$1.26",
                receipt.getString(R.string.order_id, "ORD-292"))));
    }

    @Test
    public void deleteASavedCard() throws Exception {
        PaymentSettingsActivity settings = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PaymentSettingsActivity.class));
        assertTrue(AppRun.texts(settings).contains(settings.getString(R.string.card_last_digits, "4242")));

        settings.findViewById(R.id.btn_delete).performClick();
        // The delete button only opens a confirmation dialog. The card goes only after the
        // dialog's positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete request and the screen refresh finish before the server and the views
        // are checked.
        AppRun.settle();

        // Asks the server directly, so this proves the card is gone there, not only from the
        // screen.
        assertEquals(0, client.getCreditCards(client.loadCurrentUser(false)).size());
        assertTrue(settings.findViewById(R.id.no_results_view).isShown());
    }

    @Test
    public void signedOutThePurchasesAskForALogin() {
        // Logging out before the start means the screen finds no user when it is created.
        client.logout();
        PurchasesActivity purchases = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PurchasesActivity.class));
        // With no session the screen finishes at once and starts the login screen, which is
        // matched by its class name string.
        assertTrue(purchases.isFinishing());
        assertEquals("com.veltavo.android.LoginSignupActivity", shadowOf(purchases).getNextStartedActivity().getComponent().getClassName());
    }
}
