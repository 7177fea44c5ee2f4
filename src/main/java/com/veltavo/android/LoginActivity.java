/*
 * Email-and-password sign-in screen. onCreate picks a layout and notes whether it was opened with
 * requestCode 1. login() reads both fields and runs an AsyncTask that checks them on the UI
 * thread, calls MySeatApiClient.login in the background, and then opens the main screen or shows
 * the thrown error. The task is kept in loginTask so the progress dialog's cancel and onDestroy
 * can stop it.
 */
package com.veltavo.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.gherbo.R;

public class LoginActivity extends AppCompatActivity {
	private static final String LOG_TAG = LoginActivity.class.getSimpleName();

	/**
	 * Set when login() starts a task and cleared in onPostExecute; onDestroy and the progress
	 * dialog's cancel listener cancel whatever it still holds.
	 */
	private AsyncTask<Void, Void, MySeatApiException> loginTask;

	private EditText emailField;
	private EditText passwordField;

	private ProgressDialog progressDialog;
	/**
	 * True when the starter passed requestCode 1, as LoginSignupActivity does when it wants a
	 * result; openMainScreen then just finishes back to the caller instead of launching the main
	 * screen.
	 */
	private boolean finishAfterLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait; tablets keep free rotation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (GameConfig.getPlatform(this).equals("dark")) {
			setContentView(R.layout.activity_login_dark);
		} else {
			setContentView(R.layout.activity_login);
		}

		Analytics.tracker.logEvent("Login");

		SpotifyPlayerFragment.createWithActivity(this);

		// The -1 default means a missing extra leaves finishAfterLogin false.
		if (getIntent().getIntExtra("requestCode", -1) == 1) {
			finishAfterLogin = true;
		}

		ActionBarStyler.styleTitle(this);

		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
	}

	@Override
	public void onDestroy() {
		// Cancelling with interruption stops a login that is still running when the screen goes
		// away.
		if (loginTask != null) {
			loginTask.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurrySession.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurrySession.endSession(this);
	}

	/**
	 * Runs from doInBackground after a successful login: syncs notification settings, logs the
	 * event, then either finishes back to the caller or replaces this screen with the home
	 * activity.
	 */
	private void openMainScreen() {
		NotificationHelper.syncNotificationSettings(LoginActivity.this);

		Analytics.tracker.logEvent("Did Login");

		if (finishAfterLogin) {
			finish();
		} else {
			Intent intent = null;

			// Only when the version code is 597 is the home activity loaded by name through
			// reflection; if that class is absent the error is logged, intent stays null and the
			// login screen stays open.
			if (GameConfig.getVersionCode(this) == 597) {
				try {
					Class<?> c = Class.forName("com.veltavo.android.MainMeredithActivity");
					intent = new Intent(this, c);
				} catch (ClassNotFoundException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
			} else {
				intent = new Intent(this, MainActivity.class);
			}

			if (intent != null) {
				startActivity(intent);
				finish();
			}
		}
	}

	public void forgotPassword(View v) {
		startActivity(new Intent(this, ForgotPasswordActivity.class));
	}

	public void login(View v) {
		final String email = emailField.getText().toString();
		final String password = passwordField.getText().toString();

		loginTask = new AsyncTask<Void, Void, MySeatApiException>() {
			@Override
			protected void onPreExecute() {
				// Checks run before the background step; cancelling here means doInBackground is
				// never invoked, so no request is sent and onCancelled follows instead of
				// onPostExecute.
				if (email.equals("")) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginActivity.this);
					alertBuilder.setTitle("Email").setMessage("Please enter your email").setPositiveButton("OK", null).show();

					cancel(true);
				} else if (password.equals("")) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginActivity.this);
					alertBuilder.setTitle("Password").setMessage("Please enter your password").setPositiveButton("OK", null).show();

					cancel(true);
				} else {
					// The dialog is cancelable; backing out of it triggers cancelLogin, which
					// cancels the task through loginTask.
					progressDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.logging_in));
					progressDialog.setOnCancelListener((DialogInterface dialog) -> cancelLogin(dialog));
					progressDialog.setCancelable(true);

					super.onPreExecute();
				}
			}

			@Override
			protected MySeatApiException doInBackground(Void... params) {
				try {
					// A MySeatApiException is returned rather than thrown so onPostExecute can
					// show its title and message on the UI thread; other exception types are not
					// caught here.
					MySeatApiClient.getInstanceWithTask(LoginActivity.this, this).login(email, password);

					openMainScreen();
				} catch (MySeatApiException e) {
					return e;
				} finally {
					// The finally block dismisses the dialog on both the success and the error
					// path.
					progressDialog.dismiss();
				}

				return null;
			}

			@Override
			protected void onPostExecute(MySeatApiException error) {
				// Clearing the field first means onDestroy will not try to cancel a finished task.
				loginTask = null;

				if (error != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginActivity.this);
					alertBuilder.setTitle(error.getTitle()).setMessage(error.getMessage()).setPositiveButton("OK", null).show();
				}
			}

			private void cancelLogin(DialogInterface dialog) {
				if (loginTask != null) {
					loginTask.cancel(true);
				}
			}
		}.execute((Void) null);
	}
}
