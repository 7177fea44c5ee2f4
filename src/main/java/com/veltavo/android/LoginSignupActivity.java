/*
 * Entry screen offering Facebook and Twitter sign-in plus buttons to the email login and signup
 * screens. Each social path wraps a MySeatApiClient call in an AsyncTask stored in loginTask, with
 * a cancelable progress dialog. Facebook success opens the main screen from onPostExecute, while
 * the Twitter calls hand this activity over as TwitterCallbacks, whose onTokenReceived asks for an
 * email and whose onUserLoaded opens the main screen. returnResult, read from requestCode 1, makes
 * the screen finish instead of launching home and is passed on to child screens. onActivityResult
 * routes results to the Facebook callback manager and the Twitter button.
 */
package com.veltavo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.User;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.FacebookShareHelper;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class LoginSignupActivity extends AppCompatActivity implements
		TwitterCallbacks {
	public static final String LOG_TAG = LoginSignupActivity.class.getSimpleName();

	/**
	 * Holds the running social-login task; each task's doInBackground clears it, so once the
	 * background step starts only the task's own cancel(true) in cancelLogin reaches it.
	 */
	private AsyncTask<Void, Void, MySeatApiException> loginTask;
	private TwitterLoginButton twitterButton;
	private CallbackManager callbackManager;

	private ProgressDialog progressDialog;
	private Game game;
	/**
	 * True when started with requestCode 1; openMainScreen then only finishes, and login and
	 * signup pass the same code to the next screen.
	 */
	private boolean returnResult;

	/**
	 * Returns an intent for the class loaded by name when the version code is 597 and that class
	 * exists, null when it is missing (error logged), and a MainActivity intent otherwise.
	 */
	private Intent createMainIntent() {
		Intent intent = null;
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
		return intent;
	}

	/**
	 * Static so it works with any TwitterCallbacks and Context: shows a title-less dialog asking
	 * for an email and, on confirm, completes Twitter signup with that address.
	 */
	public static void showEmailRequestDialog(final TwitterCallbacks cb,
	                                          final TwitterSession session, final String message,
	                                          final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_request_email);

		View confirm = dialog.findViewById(R.id.confirm);
		final EditText emailEditText = (EditText) dialog.findViewById(R.id.email);

		confirm.setOnClickListener((v) -> {
			// Input must be non-empty and match Patterns.EMAIL_ADDRESS; text without an at sign,
			// for example, only shows a toast and leaves the dialog open for another try.
			if (!emailEditText.getText().toString().equals("") && Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
				dialog.dismiss();

				// The dialog is dismissed before the signup call, and the callbacks object is
				// handed to signUpWithTwitter along with the message and address.
				MySeatApiClient.getInstance(context)
						.signUpWithTwitter(session, cb, message, emailEditText.getText().toString());
			} else {
				Toast.makeText(context, "Email address must be valid", Toast.LENGTH_SHORT).show();
			}
		});

		dialog.findViewById(R.id.cancel).setOnClickListener((v) -> dialog.cancel());

		dialog.show();
	}

	@Override
	public void onError(String message) {
		Log.e(LOG_TAG, message);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

		// Showing through runOnUiThread lets this callback be invoked from a worker thread, such
		// as during a background login.
		runOnUiThread(() -> alertBuilder.create().show());
	}

	@Override
	public void onTokenReceived(final TwitterSession session, String message) {
		// The user is asked for an email here, and signup continues from the dialog's confirm
		// button.
		showEmailRequestDialog(this, session, message, this);
	}

	@Override
	public void onUserLoaded(User user) {
		// Final step for the Twitter paths, whose own onPostExecute never opens the main screen.
		openMainScreen();
	}

	public void facebookLogin(View v) {
		// The result comes back through onActivityResult to callbackManager, and reaches a
		// FacebookCallback only when live mode registered one in onCreate.
		LoginManager.getInstance().logInWithReadPermissions(this, FacebookShareHelper.READ_PERMISSIONS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (getIntent().getIntExtra("requestCode", -1) == 1) {
			returnResult = true;
		}

		// Optional; forwarded to the login and signup screens only when present.
		game = getIntent().getParcelableExtra("game");

		if (GameConfig.getPlatform(this).equals("dark")) {
			setContentView(R.layout.activity_login_signup_dark);
		} else {
			setContentView(R.layout.activity_login_signup);
		}

		ActionBarStyler.styleTitle(this);

		SpotifyPlayerFragment.createWithActivity(this);

		Analytics.tracker.logEvent("Login or signup");

		twitterButton = (TwitterLoginButton) findViewById(R.id.login_button);
		if (twitterButton != null) {
			// The Twitter button gets a callback only when analytics is enabled; otherwise it is
			// hidden, which also keeps onActivityResult from forwarding results to it.
			if (GameConfig.isAnalyticsEnabled(LoginSignupActivity.this)) {
				twitterButton.setCallback(new Callback<TwitterSession>() {
					@Override
					public void success(Result<TwitterSession> result) {
						loginTask = new AsyncTask<Void, Void, MySeatApiException>() {
							@Override
							protected void onPreExecute() {
								progressDialog = ProgressDialog.show(LoginSignupActivity.this, "", "Signing up...");
								progressDialog.setOnCancelListener((DialogInterface dialog) -> cancelLogin(dialog));
								progressDialog.setCancelable(true);

								super.onPreExecute();
							}

							@Override
							protected MySeatApiException doInBackground(Void... params) {
								loginTask = null;

								try {
									// The activity is passed as the TwitterCallbacks target;
									// onPostExecute below only shows a thrown error and opens
									// nothing.
									MySeatApiClient.getInstanceWithTask(LoginSignupActivity.this, this).loginWithTwitter2(result.data, LoginSignupActivity.this);
								} catch (MySeatApiException e) {
									return e;
								} finally {
									progressDialog.dismiss();
								}

								return null;
							}

							@Override
							protected void onPostExecute(MySeatApiException error) {
								if (error != null) {
									AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginSignupActivity.this);
									alertBuilder.setTitle(error.getTitle()).setMessage(error.getMessage())
											.setPositiveButton("OK", (dialog, which) -> {
												}).show();
								}
							}

							private void cancelLogin(DialogInterface dialog) {
								// Cancelling this task directly covers the case where loginTask
								// was already cleared by doInBackground.
								cancel(true);
								if (loginTask != null) {
									loginTask.cancel(true);
								}
							}
						}.execute((Void) null);
					}

					@Override
					public void failure(TwitterException exception) {

					}

				});
			} else {
				twitterButton.setVisibility(View.GONE);
			}
		}

		callbackManager = CallbackManager.Factory.create();

		if (GameConfig.isLiveEnabled(this)) {
			// Logging out of the Facebook SDK first discards any earlier Facebook login, so the
			// next facebookLogin starts a fresh one.
			LoginManager.getInstance().logOut();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(final LoginResult loginResult) {
					loginTask = new AsyncTask<Void, Void, MySeatApiException>() {
						@Override
						protected void onPreExecute() {
							progressDialog = ProgressDialog.show(LoginSignupActivity.this, "", "Signing up...");
							progressDialog.setOnCancelListener((DialogInterface dialog) -> cancelLogin(dialog));
							progressDialog.setCancelable(true);

							super.onPreExecute();
						}

						@Override
						protected MySeatApiException doInBackground(Void... params) {
							loginTask = null;

							try {
								MySeatApiClient.getInstanceWithTask(LoginSignupActivity.this, this).loginWithFacebook(loginResult, false);
							} catch (MySeatApiException e) {
								return e;
							} finally {
								progressDialog.dismiss();
							}

							return null;
						}

						@Override
						protected void onPostExecute(MySeatApiException error) {
							if (error != null) {
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginSignupActivity.this);
								alertBuilder.setTitle(error.getTitle()).setMessage(error.getMessage())
										.setPositiveButton("OK", (dialog, which) -> {
											}).show();
							} else {
								// Unlike the Twitter paths, a successful Facebook login opens the
								// main screen right here.
								openMainScreen();
							}
						}

						private void cancelLogin(DialogInterface dialog) {
							cancel(true);
							if (loginTask != null) {
								loginTask.cancel(true);
							}
						}
					}.execute((Void) null);
				}

				@Override
				public void onError(FacebookException exception) {
					// Facebook SDK errors show the exception message; a user cancel in onCancel
					// shows nothing.
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginSignupActivity.this);
					alertBuilder.setTitle("Error").setMessage(exception.getMessage()).setPositiveButton("OK", (dialog, which) -> {
					}).show();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up navigation behaves like the back button here, whereas LoginActivity finishes
			// directly.
			onBackPressed();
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
	 * Finishes in both branches, so this screen closes even when createMainIntent returns null.
	 */
	private void openMainScreen() {
		NotificationHelper.syncNotificationSettings(this);

		if (returnResult) {
			finish();
		} else {
			Intent intent = createMainIntent();
			if (intent != null) {
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public void onSessionLoaded(final TwitterSession session) {
		// Same flow as the Twitter button callback, but driven by a session delivered through
		// TwitterCallbacks; onPostExecute only reports a thrown error.
		loginTask = new AsyncTask<Void, Void, MySeatApiException>() {
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(LoginSignupActivity.this, "", "Signing up...");
				progressDialog.setOnCancelListener((DialogInterface dialog) -> cancelLogin(dialog));
				progressDialog.setCancelable(true);

				super.onPreExecute();
			}

			@Override
			protected MySeatApiException doInBackground(Void... params) {
				loginTask = null;

				try {
					MySeatApiClient.getInstanceWithTask(LoginSignupActivity.this, this).loginWithTwitter2(session, LoginSignupActivity.this);
				} catch (MySeatApiException e) {
					return e;
				} finally {
					progressDialog.dismiss();
				}

				return null;
			}

			@Override
			protected void onPostExecute(MySeatApiException error) {
				if (error != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginSignupActivity.this);
					alertBuilder.setTitle(error.getTitle()).setMessage(error.getMessage())
							.setPositiveButton("OK", (dialog, which) -> {
							}).show();
				}
			}

			private void cancelLogin(DialogInterface dialog) {
				cancel(true);
				if (loginTask != null) {
					loginTask.cancel(true);
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Opens LoginActivity; with returnResult set it passes requestCode 1, which LoginActivity
	 * reads as finishAfterLogin, and starts it for result so onActivityResult can close this
	 * screen too.
	 */
	public void login(View view) {
		Intent intent = new Intent(this, LoginActivity.class);

		if (game != null) {
			intent.putExtra("game", (Parcelable) game);
		}

		if (returnResult) {
			intent.putExtra("requestCode", 1);
			startActivityForResult(intent, 1);
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Same pattern as login, for SignupActivity, which sets its own returnResult from the same
	 * extra.
	 */
	public void signup(View view) {
		Intent intent = new Intent(this, SignupActivity.class);

		if (game != null) {
			intent.putExtra("game", (Parcelable) game);
		}

		if (returnResult) {
			intent.putExtra("requestCode", 1);
			startActivityForResult(intent, 1);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first so Facebook login results reach the registered callback whatever the
		// request code.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one login and signup use; if the user is now logged in this screen
		// finishes too, so the chain of screens unwinds back to the screen that asked for a
		// result.
		if (requestCode == 1 && MySeatApiClient.getInstance(this).isLoggedIn()) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// Only a visible button had its callback set in onCreate.
		if (twitterButton != null && twitterButton.getVisibility() == View.VISIBLE) {
			twitterButton.onActivityResult(requestCode, resultCode, data);
		}
	}

}
