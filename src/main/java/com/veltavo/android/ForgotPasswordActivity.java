/*
 * Lets a user request a password reset by email. onCreate locks phones to portrait and picks the
 * layout for the platform. resetPassword reads the email and runs a one-off AsyncTask. Its
 * onPreExecute hides the keyboard, rejects an empty address and shows a cancellable progress
 * dialog. The background step calls the API and returns the exception or null, and onPostExecute
 * shows an error dialog or a success dialog whose OK closes the screen. resetTask is the shared
 * handle cancelled from onDestroy or when the progress dialog is cancelled.
 */
package com.veltavo.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class ForgotPasswordActivity extends AppCompatActivity {

	private EditText emailField;
	private ProgressDialog progressDialog;
	private AsyncTask<Void,Void,MySeatApiException> resetTask;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only devices whose isTablet resource is false are locked to portrait.
        if (!getResources().getBoolean(R.bool.isTablet)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The "dark" platform gets its own layout; both layouts must contain the email view looked
        // up below.
        if (GameConfig.getPlatform(this).equals("dark")) {
        	setContentView(R.layout.activity_forgot_password_dark);
        } else {
            setContentView(R.layout.activity_forgot_password);
        }

		Analytics.tracker.trackScreen("Forgot Password");

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if( actionBar != null ) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        emailField = (EditText)findViewById(R.id.email);
        ActionBarStyler.styleTitle(this);

    }
	
	@Override
	public void onDestroy() {
		// A cancelled task gets onCancelled instead of onPostExecute, so no dialog is built on a
		// destroyed activity.
		if( resetTask != null ) {
			resetTask.cancel(true);
		}
		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened in onStart and closed in onStop, so it covers only the
		// time the screen is visible.
		FlurrySession.startSession(this);
	}


	@Override
	protected void onStop() {
		super.onStop();
		FlurrySession.endSession(this);
	}


	public void resetPassword( View view ) {
		
		// Read once on the main thread and captured, so the background step never touches the
		// EditText.
		final String email = emailField.getText().toString();
		
		resetTask = new AsyncTask<Void,Void,MySeatApiException>() {

			@Override
			protected MySeatApiException doInBackground(Void... params) {
				
				// Do the long-running work
				try {
					MySeatApiClient client = MySeatApiClient.getInstanceWithTask(ForgotPasswordActivity.this, this);
					client.requestPasswordReset(email);
				} catch( MySeatApiException e ) {
					return e;
				} finally {
					// Runs after both success and failure, so the progress dialog is always
					// dismissed before onPostExecute.
					progressDialog.dismiss();
				}
				
				return null;				
			}

			@Override
			protected void onPostExecute(MySeatApiException exception) {
				// The handle is cleared first, so a later onDestroy does not cancel a task that
				// has already finished.
				resetTask = null;
				
				if( exception != null ) {
					new AlertDialog.Builder( ForgotPasswordActivity.this )
						.setTitle(exception.getTitle())
						.setMessage(exception.getMessage())
						.setPositiveButton("OK", null)
						.show();
				} else {
					new AlertDialog.Builder( ForgotPasswordActivity.this )
						.setTitle("Password Reset")
						.setMessage("Check your email for instructions to reset your password")
						.setPositiveButton("OK", (DialogInterface dialog, int which) -> closeOnOk(dialog, which))
						.show();					
				}
				
			}
			
			private void closeOnOk( DialogInterface dialog, int which ) {
				finish();
			}
			
			// Called when the progress dialog is cancelled, for example by the back key, since it
			// is made cancellable below.
			private void cancelTask( DialogInterface dialog ) {
				if( resetTask != null ) {
					resetTask.cancel(true);
				}
			}

			@Override
			protected void onPreExecute() {
		        // Disappear keyboard
		        InputMethodManager imm = (InputMethodManager)getSystemService(
		                Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		        
				// An empty address shows a prompt and cancels the task before the background step
				// runs, so no request is sent and onPostExecute is skipped.
				if( email.equals("") ) {
					new AlertDialog.Builder(ForgotPasswordActivity.this)
						.setTitle("Email")
						.setMessage("Please enter your email")
						.setPositiveButton("OK", null)
						.show();
					
					cancel(true);
					return;
				}
				

				// Created here on the main thread, before doInBackground starts, so the finally
				// block there has a dialog to dismiss.
				progressDialog = ProgressDialog.show( ForgotPasswordActivity.this, "", "Loading...");
	            progressDialog.setOnCancelListener((DialogInterface di) -> cancelTask(di));
	            progressDialog.setCancelable(true);
				super.onPreExecute();
			}
			
		}.execute((Void[]) null);
	}
}
