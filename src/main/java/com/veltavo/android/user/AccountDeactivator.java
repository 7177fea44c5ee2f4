/*
 * Deactivates the user's account once a result comes back to the activity, then confirms it.
 * onActivityResult ignores requestCode and resultCode and acts only when the returned intent
 * carries "requestCodeDeactivate" equal to 42. It then shows a progress dialog and calls
 * deactivateAccount on a background thread. Back on the main thread, it dismisses the dialog,
 * notifies the listener if one is set and shows a confirmation alert that cannot be cancelled.
 */
package com.veltavo.android.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

public class AccountDeactivator {

    private Activity activity;
    private DeactivateListener listener;
    private ProgressDialog progressDialog;

    public AccountDeactivator(Activity activity) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // A missing extra yields -1, so intents without it never trigger deactivation.
            int requestCodeValue = data.getIntExtra("requestCodeDeactivate", -1);
            if (requestCodeValue == 42) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        MySeatApiClient.getInstance(activity).deactivateAccount();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Set in onPreExecute, which AsyncTask runs before doInBackground, so it
                        // is already assigned here.
                        progressDialog.dismiss();
                        if (listener != null) {
                            listener.onDeactivated();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.deactivate_complete_title))
                                .setMessage(activity.getString(R.string.deactivate_complete_message))
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel());
                        AlertDialog alert = builder.create();
                        alert.show();

                    }

                    @Override
                    public void onPreExecute() {
                        // Show progress spinner
                        progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.logging_out));
                    }

                }.execute((Void[]) null);
            }
        }
    }

    /**
     * May stay null, in which case only the alert is shown; it must be set before the result
     * arrives to be notified.
     */
    public void setDeactivateListener(DeactivateListener listener) {
        this.listener = listener;
    }

    public interface DeactivateListener {
        void onDeactivated();
    }
}
