package com.veltavo.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment
{
    private String message;

    public MessageDialogFragment()
    {
    }

    @SuppressLint("ValidFragment")
    public MessageDialogFragment(String message)
    {
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A fragment rebuilt after rotation or a restore gets its message back from the saved state.
    if (savedInstanceState != null) {
      message = savedInstanceState.getString("message");
    }
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, (dialog, id) -> {

        });
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
