/*
 * Shows one message in an AlertDialog whose only button is OK, with an empty click listener beyond
 * the dialog's own dismissal. The message comes from the constructor and is read when the dialog
 * is built.
 */
package com.veltavo.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment
{
    private String message;

    @SuppressLint("ValidFragment")
    public MessageDialogFragment(String message)
    {
        this.message = message;
    }

    @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, (dialog, id) -> {

        });
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
