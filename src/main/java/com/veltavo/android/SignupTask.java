/*
 * Runs sign-up for a SignupActivity. startSignup copies the form values into fields and starts an
 * AsyncTask that reads them back. On the calling thread, onPreExecute checks the fields in a fixed
 * order, stops at the first failure and shows its dialog. In the background, doInBackground
 * creates the user and then logs in, and any MySeatApiException is passed back as its result.
 * onPostExecute either shows that error or finishes the activity, forwarding to the launch intent
 * unless the activity asked to return a result. The signupTask and progressDialog fields are
 * shared between these steps and the cancel listener.
 */
package com.veltavo.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Patterns;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.prefs.GameConfig;

public class SignupTask {
    /**
     * Owning activity, used for dialogs, the API client and finishing; launchIntent is started
     * after a successful sign-up unless activity.returnResult is set.
     */
    private SignupActivity activity;
    private Intent launchIntent;

    private String name;
    private String email;
    private String postalCode;
    private String password;
    private String confirmPassword;
    private String country;
    private double latitude;
    private double longitude;
    /**
     * Created in onPreExecute only after every check passes, and dismissed in doInBackground's
     * finally block, so it closes on both success and failure.
     */
    private ProgressDialog progressDialog;

    /**
     * Non-null from startSignup until onPostExecute clears it; cancelSignup reads it to abort the
     * running request.
     */
    private AsyncTask<Void, Void, MySeatApiException> signupTask;

    /**
     * Read during onPreExecute, so it must be set before startSignup is called; when false,
     * postalCode is neither checked nor needs to be non-null.
     */
    public boolean postalCodeRequired = true;

    public SignupTask(SignupActivity signupActivity, Intent launchIntent) {
        this.activity = signupActivity;
        this.launchIntent = launchIntent;
    }

    /**
     * name, email and password must be non-null because they are compared with equals(""); a null
     * confirmPassword fails the match check instead of throwing.
     */
    public void startSignup(String name, String email, String postalCode,
                            String password, String confirmPassword,
                            String country, double lat, double lon) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.postalCode = postalCode;
        this.country = country;
        this.latitude = lat;
        this.longitude = lon;

        signupTask =
                new AsyncTask<Void, Void, MySeatApiException>() {

                    // Called from the progress dialog's cancel listener; the null check covers a
                    // cancel that arrives after onPostExecute has cleared the field.
                    private void cancelSignup(
                            DialogInterface dialog) {
                        if (signupTask != null) {
                            signupTask.cancel(true);
                        }
                    }

                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient client=
                                    MySeatApiClient.getInstanceWithTask(activity, this);
                            client.createUser(
                                    SignupTask.this.name, SignupTask.this.email, SignupTask.this.postalCode,
                                    SignupTask.this.password, SignupTask.this.country, SignupTask.this.latitude, SignupTask.this.longitude);
                            client.login(SignupTask.this.email, SignupTask.this.password);

                        }
                        catch (MySeatApiException e) {
                            return e;
                        }
                        finally {
                            progressDialog.dismiss();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException e) {
                        signupTask = null;
                        if (e != null) {
                            // The error dialog is skipped when the activity is going away, because
                            // showing a dialog on a finished window fails.
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            new AlertDialog.Builder(activity)
                                    .setTitle(e.getTitle()).setMessage(e.getMessage())
                                    .setPositiveButton("OK", null).show();

                        } else {
                            Analytics.AnalyticsTracker2 tracker =
                                    Analytics.tracker;
                            tracker.identifyUser();
                            tracker.trackScreen("Signup");

                            // When returnResult is true the activity just finishes and goes back
                            // to its caller. Otherwise launchIntent is started first, so finishing
                            // leaves the user on the new screen and not on sign-up.
                            if (activity.returnResult) {
                                activity.finish();
                            } else {
                                activity.startActivity(launchIntent);
                                activity.finish();
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        if (SignupTask.this.name.equals("")) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Name").
                                    setMessage("Please enter your name")
                                    .setPositiveButton("OK", null).show();
                            cancel(true);
                            return;
                        }
                        if (SignupTask.this.email.equals("")) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Email")
                                    .setMessage("Please enter your email")
                                    .setPositiveButton("OK", null).show();
                            cancel(true);
                            return;
                        }
                        // A non-empty email must still fully match the platform's email address
                        // pattern.
                        if (!Patterns.EMAIL_ADDRESS.matcher(SignupTask.this.email).matches()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Email")
                                    .setMessage("Email address must be valid")
                                    .setPositiveButton("OK", null).show();
                            cancel(true);
                            return;
                        }
                        // The two branches differ only in wording: the dialog says "Zip Code" when
                        // GameConfig.getFeedbackUrl returns "zip_code", and "Postal Code"
                        // otherwise.
                        if (SignupTask.this.postalCodeRequired) {
                            if (SignupTask.this.postalCode.equals("")) {
                                if (GameConfig.getFeedbackUrl(activity).equals(
                                        "zip_code")) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Zip Code")
                                            .setMessage(
                                                    "Please enter your zip code")
                                            .setPositiveButton("OK", null)
                                            .show();
                                    cancel(true);
                                }
                                else {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Postal Code")
                                            .setMessage(
                                                    "Please enter your postal code")
                                            .setPositiveButton("OK", null)
                                            .show();
                                    cancel(true);
                                }
                                return;
                            }
                            else if (SignupTask.this.postalCode.length() > 10 || SignupTask.this.postalCode.length() < 1) {
                                if (GameConfig.getFeedbackUrl(activity).equals(
                                        "zip_code")) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Zip Code")
                                            .setMessage(
                                                    "Zip code must be between 1 and 10 characters long")
                                            .setPositiveButton("OK", null)
                                            .show();
                                    cancel(true);
                                }
                                else {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Postal Code")
                                            .setMessage(
                                                    "Postal code must be between 1 and 10 characters long")
                                            .setPositiveButton("OK", null)
                                            .show();
                                    cancel(true);
                                }
                                return;
                            }
                        }
                        if (SignupTask.this.password.equals("")) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Password")
                                    .setMessage("Please enter your password")
                                    .setPositiveButton("OK", null).show();
                            cancel(true);
                            return;
                        }
                        // The match check comes before the length check, so "abcd" against "abce"
                        // reports a mismatch, while "abc" against "abc" reports that it is too
                        // short.
                        if (!SignupTask.this.password.equals(SignupTask.this.confirmPassword)) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Password")
                                    .setMessage("Passwords do not match")
                                    .setPositiveButton("OK", null).show();
                            cancel(true);
                            return;
                        }
                        if (SignupTask.this.password.length() < 4) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Password")
                                    .setMessage(
                                            "Password is too short (minimum 4 characters)")
                                    .setPositiveButton("OK", null).show();
                            cancel(true);
                            return;
                        }

                        // The progress dialog is cancellable, so pressing back while the request
                        // runs calls cancelSignup and cancels the task with interruption.
                        progressDialog = ProgressDialog.show(activity, "", "Signing up...");

                        progressDialog.setOnCancelListener(
                                di -> cancelSignup(di)
                        );
                        progressDialog.setCancelable(true);
                        super.onPreExecute();
                    }
                };
        // The explicit Void[] cast passes a null varargs array; doInBackground ignores its params.
        signupTask.execute((Void[]) null);
    }

}
