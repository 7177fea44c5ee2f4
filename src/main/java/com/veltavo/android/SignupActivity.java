/*
 * Account creation form. onCreate chooses the layout, labels the postal code field as zip or
 * postal from GameConfig, builds a tappable terms link, and inflates one extra row per configured
 * field name, keeping a reference only for a headline row. signup() reads all fields, adds the
 * device location when LocationHelper has permission, builds the home intent, and hands everything
 * to a SignupTask, marking the postal code optional in some cases.
 */
package com.veltavo.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class SignupActivity extends AppCompatActivity {
	/**
	 * The latest SignupTask; replaced on every signup tap.
	 */
	private SignupTask signupRequest;

	/**
	 * True when started with requestCode 1, as LoginSignupActivity does when it wants this screen
	 * to return to it.
	 */
	public boolean returnResult;

	private EditText nameField;
	private EditText emailField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private EditText postalCodeField;

	private TextView postalCodeLabel;

	/**
	 * Null unless a headline row was inflated; signup then passes null for the headline.
	 */
	private EditText headlineField;
	private LinearLayout additionalFieldsContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (GameConfig.getPlatform(this).equals("dark")) {
			setContentView(R.layout.activity_signup_dark);
		} else {
			setContentView(R.layout.activity_signup);
		}

		Analytics.tracker.logEvent("Join");

		SpotifyPlayerFragment.createWithActivity(this);

		if (getIntent().getIntExtra("requestCode", -1) == 1) {
			returnResult = true;
		}

		ActionBarStyler.styleTitle(this);

		nameField = (EditText) findViewById(R.id.name);
		emailField = (EditText) findViewById(R.id.email);
		postalCodeField = (EditText) findViewById(R.id.postal_code);
		passwordField = (EditText) findViewById(R.id.password);
		confirmPasswordField = (EditText) findViewById(R.id.confirm_password);

		additionalFieldsContainer = (LinearLayout) findViewById(R.id.additional_fields);

		// The same GameConfig value decides both the hint and, when the layout has one, the
		// separate label.
		if (GameConfig.getFeedbackUrl(this).equals("zip_code")) {
			postalCodeField.setHint(R.string.zip_code);
		} else {
			postalCodeField.setHint(R.string.postal_code_hint);
		}

		postalCodeLabel = (TextView) findViewById(R.id.postal_code_label);
		if (postalCodeLabel != null) {
			if (GameConfig.getFeedbackUrl(this).equals("zip_code")) {
				postalCodeLabel.setText(R.string.zip_code);
			} else {
				postalCodeLabel.setText(R.string.postal_code);
			}
		}

		String channelId = GameConfig.getChannelId(getApplicationContext());
		// For a channel id X the link becomes the deep_link_domain value followed by
		// ://webview/?url=X.
		String webviewUrl = this.getResources().getString(R.string.deep_link_domain) + "://webview/?url=" +channelId;
		// signup_txt is a format string with a slot for this link; fromHtml turns the result into
		// spans and LinkMovementMethod makes the link tappable.
		String html = String.format(getString(R.string.signup_txt), webviewUrl);

		TextView termsText = (TextView) findViewById(R.id.signupTerms);
		termsText.setText(Html.fromHtml(html));
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		// Each name in this GameConfig array adds one inflated row; only the name headline gets a
		// title, a hint and a stored EditText, so other names add rows with no title set. With two
		// headline entries, headlineField ends up pointing at the last one.
		String[] fields = GameConfig.getBlockedIps(this);
		if (fields != null) {
			for (String field : fields) {
				ViewGroup fieldViewContainer = (ViewGroup)getLayoutInflater().inflate(R.layout.row_signup_field, null);

				if (field.equals("headline")) {
					TextView signupFieldTitle = (TextView) fieldViewContainer.findViewById(R.id.field_name);
					signupFieldTitle.setText(R.string.title_headline_field);

					headlineField = (EditText)fieldViewContainer.findViewById(R.id.field_value);
					headlineField.setHint(R.string.hint_headline);
				}

				additionalFieldsContainer.addView(fieldViewContainer);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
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
	 * Prefers the class loaded by name and falls back to MainActivity when it is absent, so unlike
	 * LoginSignupActivity it never returns null.
	 */
	private Intent createHomeIntent() {
		Intent intent;
		try {
			Class<?> c = Class.forName("com.veltavo.android.MainMeredithActivity");
			intent = new Intent(this, c);
		} catch (ClassNotFoundException e) {
			intent = new Intent(this, MainActivity.class);
		}
		return intent;
	}

	public void signup(View view) {
		String name = nameField.getText().toString();
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();
		String postalCode = postalCodeField.getText().toString();
		String headline = headlineField != null ? headlineField.getText().toString() : null;

		double latitude = 0.0;
		double longitude = 0.0;

		// Location stays at 0.0, 0.0 when there is no helper instance or no permission.
		LocationHelper instance = LocationHelper.getInstance(null);

		if (instance != null && instance.hasPermission()) {
			latitude = instance.getLatitude();
			longitude = instance.getLongitude();
		}

		Intent intent = createHomeIntent();
		signupRequest = new SignupTask(this, intent);

		// The postal code becomes optional when the field is missing or hidden, or when the
		// version code is 614 or 620.
		if (postalCodeField == null || postalCodeField.getVisibility() == View.GONE ||
				(GameConfig.getVersionCode(this) == 614) ||
				(GameConfig.getVersionCode(this) == 620)) {
			signupRequest.postalCodeRequired = false;
		}

		signupRequest.startSignup(name, email, postalCode, password, confirmPassword, headline, latitude, longitude);
	}
}
