/*
 * Opened by a VIEW intent, this screen sends the user to a Play store music search, then asks
 * whether they pre-ordered. A "yes" records a local flag. Once the user is logged in, a background
 * task sets the user extra "artist-pre-ordered" to "1" through MySeatApiClient. A progress dialog
 * shows while it runs, and a result dialog follows. Request code 16212 marks the return from the
 * store and 16213 the return from login/signup, and onActivityResult routes on them. The
 * preOrderTask field is shared by the task, the progress dialog's cancel listener and onDestroy,
 * so a running update can be cancelled from either place.
 */
package com.veltavo.android.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.Map;

public class MusicStoreActivity extends AppCompatActivity {
    /**
     * Holds the running pre-order task, or null when none is running.
     */
    private AsyncTask<Void, Void, MySeatApiException> preOrderTask;
    private ProgressDialog progressDialog;

    /**
     * Handler for the "yes" answer to the did-you-pre-order question.
     */
    private void onPreOrderConfirmed(DialogInterface dialog, int which) {
        startPreOrder();
    }

    private void acknowledgeAndExit(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Uses request code 16213, so whatever the login screen returns, onActivityResult calls
     * submitPreOrder, which checks the login again.
     */
    private void launchLoginForPreOrder(DialogInterface dialog, int which) {
        Intent launcher = new Intent(this, LoginSignupActivity.class);
        launcher.putExtra("requestCode", 1);
        startActivityForResult(launcher, 16213);
    }

    private void cancelPreOrder(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Handler for the "no" answer; its only button closes the screen, so no pre-order is sent.
     */
    private void showPreOrderNeededDialog(DialogInterface dialog, int which) {
        new AlertDialog.Builder(this).setTitle(R.string.pre_order).setMessage(R.string.pre_order_needed_for_prize).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int which2) {
                MusicStoreActivity.this.acknowledgeAndExit(dialog2, which2);
            }
        }).show();
    }

    private void launchLoginForPreOrderRetry(DialogInterface dialog, int which) {
        Intent launcher = new Intent(this, LoginSignupActivity.class);
        launcher.putExtra("requestCode", 1);
        startActivityForResult(launcher, 16213);
    }

    /**
     * Requires a logged-in user. Without one, it shows a reminder offering login or cancel and
     * returns without starting the task.
     */
    private void submitPreOrder() {
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            new AlertDialog.Builder(this).setTitle(R.string.pre_order).setMessage(R.string.pre_order_now_login_reminder).setCancelable(false).setPositiveButton(R.string.sidemenu_login_signup, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MusicStoreActivity.this.launchLoginForPreOrder(dialog, which);
                }
            }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MusicStoreActivity.this.cancelPreOrder(dialog, which);
                }
            }).show();
            return;
        }
        // The task returns the API exception instead of throwing it. onPostExecute, which runs on
        // the UI thread, can then show the message, and null means success.
        this.preOrderTask = new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(Void... unused) {
                try {
                    Map<String, String> userExtras = new HashMap<>();
                    userExtras.put("artist-pre-ordered", "1");
                    MySeatApiClient.getInstanceWithTask(MusicStoreActivity.this, this).updateUserExtras(userExtras);
                    return null;
                } catch (MySeatApiException e) {
                    return e;
                } finally {
                    // Runs whether the update succeeds or throws, so the dialog from onPreExecute
                    // is closed in both cases.
                    MusicStoreActivity.this.progressDialog.dismiss();
                }
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so progressDialog is
                // set before the finally block reads it.
                MusicStoreActivity.this.progressDialog = ProgressDialog.show(MusicStoreActivity.this, "", MusicStoreActivity.this.getString(R.string.confirming));
                // Backing out of the progress dialog interrupts the task and closes the screen.
                // After onPostExecute the field is null, so a late cancel does nothing.
                MusicStoreActivity.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (MusicStoreActivity.this.preOrderTask != null) {
                            MusicStoreActivity.this.preOrderTask.cancel(true);
                            MusicStoreActivity.this.finish();
                        }
                    }
                });
                MusicStoreActivity.this.progressDialog.setCancelable(true);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(MySeatApiException e) {
                // Cleared once the work is done, so a cancel or onDestroy until then stops the task.
                MusicStoreActivity.this.preOrderTask = null;
                // Failure shows the exception message, and the OK button closes the screen.
                if (e != null) {
                    new AlertDialog.Builder(MusicStoreActivity.this).setTitle(R.string.error_title).setMessage(e.getMessage()).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishOnErrorOk(dialog, which);
                        }
                    }).show();
                    return;
                }
                // Success and failure both end in a non-cancelable dialog whose OK button finishes
                // the activity.
                new AlertDialog.Builder(MusicStoreActivity.this).setTitle(R.string.pre_order).setMessage(R.string.pre_order_you_are_entered).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishOnSuccessOk(dialog, which);
                    }
                }).show();
            }

            private void finishOnErrorOk(DialogInterface dialog, int which) {
                MusicStoreActivity.this.finish();
            }

            private void finishOnSuccessOk(DialogInterface dialog, int which) {
                MusicStoreActivity.this.finish();
            }
        };
        this.preOrderTask.execute(new Void[0]);
    }

    /**
     * Saves the did-preorder flag before the login check, so it is stored even if the user never
     * finishes logging in.
     */
    private void startPreOrder() {
        PrefsStore.setDidPreorder(this, true);
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            // The only button leads to login, and the return through request code 16213 calls
            // submitPreOrder.
            new AlertDialog.Builder(this).setTitle(R.string.pre_order).setMessage(R.string.pre_order_now_login).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MusicStoreActivity.this.launchLoginForPreOrderRetry(dialog, which);
                }
            }).show();
        } else {
            submitPreOrder();
        }
    }

    // 16213: back from login/signup, 16212: back from the store search
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // The result code and data are not checked. Any return from login calls submitPreOrder
        // again, which repeats the login check.
        if (requestCode == 16213) {
            submitPreOrder();
        } else if (requestCode == 16212) {
            // The dialog is not cancelable, so the user has to answer yes or no before anything
            // else happens.
            new AlertDialog.Builder(this).setTitle(R.string.pre_order).setMessage(R.string.did_preorder).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MusicStoreActivity.this.onPreOrderConfirmed(dialog, which);
                }
            }).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MusicStoreActivity.this.showPreOrderNeededDialog(dialog, which);
                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // No layout is set. Without a VIEW action and a data URI, the activity shows nothing and
        // starts no store search.
        String action = getIntent().getAction();
        String uri = getIntent().getDataString();
        if ("android.intent.action.VIEW".equals(action) && uri != null) {
            String id = (String) StringUtils.parseQueryParams(uri).get("android");
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("market://search?q=" + id + "&c=music"));
            startActivityForResult(intent, 16212);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts an update that is still running when the screen is destroyed, and clears the
        // field so the cancel listener won't act on it.
        if (this.preOrderTask != null) {
            this.preOrderTask.cancel(true);
            this.preOrderTask = null;
        }
    }
}
