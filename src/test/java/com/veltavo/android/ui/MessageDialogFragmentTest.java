/*
 * A single Robolectric test that a MessageDialogFragment shown in a plain FragmentActivity shows
 * its message again after the activity is recreated, as happens on rotation.
 * executePendingTransactions makes the fragment show before recreate is called, and the latest
 * dialog checked afterwards is the one shown by the recreated activity.
 */
package com.veltavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogFragmentTest {
    @Test
    public void theMessageOutlivesARotation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new MessageDialogFragment("Saved").show(controller.get().getSupportFragmentManager(), "message");
        controller.get().getSupportFragmentManager().executePendingTransactions();

        controller.recreate();

        assertEquals("Saved", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
