/*
 * Sets up process-wide services at start-up: keeps the application context in a static field,
 * installs MultiDex, and initializes Flurry, Crashlytics, the Twitter SDK and Urban Airship from
 * GameConfig values. Airship calls configurePush once takeOff is ready, which syncs notification
 * settings and tags the device with the app version name and the server list.
 */
package com.veltavo.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;

public class MySeatApplication extends Application {
	/**
	 * Set in onCreate; getAppContext returns null if read before that.
	 */
	private static Context appContext;

	public static final String LOG_TAG = MySeatApplication.class.getSimpleName();

	public static Context getAppContext() {
		return appContext;
	}

	private void configurePush(UAirship airship) {
		UAirship.shared().z().V(true);
		UAirship.shared().z().b0(true);
		NotificationHelper.syncNotificationSettings(this);

		try {
			// If the package lookup throws NameNotFoundException, the exception is swallowed and
			// no tags are set.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String[] serverList = GameConfig.getServerList(getApplicationContext());

			// A HashSet, so a server name equal to the version name, or a repeated server, is
			// stored once.
			Set<String> tags = new HashSet<>();
			tags.add(pInfo.versionName);
			tags.addAll(Arrays.asList(serverList));

			UAirship.shared().z().a0(tags);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed right after the base context is attached, before onCreate runs code that may
		// live in secondary dex files.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = getApplicationContext();

		// Flurry starts only when this GameConfig string is non-empty, and the same string is
		// passed to build as the agent key.
		if (!GameConfig.getMapUrl(this).equals("")) {
			FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();
			flurryBuilder.withLogEnabled(false);
			flurryBuilder.build(this, GameConfig.getMapUrl(this));
		}

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		// The two GameConfig strings fill TwitterAuthConfig's consumer key and consumer secret
		// arguments.
		TwitterAuthConfig authConfig = new TwitterAuthConfig(GameConfig.getRegionCode(this), GameConfig.getLanguageCode(this));
		TwitterConfig config = new TwitterConfig.Builder(this)
				.logger(new DefaultLogger(Log.INFO))
				.twitterAuthConfig(authConfig)
				.debug(false)
				.build();

		Twitter.initialize(config);

		String airshipKey = GameConfig.getAirshipSetting(this);
		String airshipAppId = GameConfig.getAirshipAppId(this);
		String airshipTag = GameConfig.getAirshipTag(this);
		String airshipRegion = GameConfig.getAirshipRegion(this);
		String airshipLocale = GameConfig.getAirshipLocale(this);
		String airshipSecret = GameConfig.getAirshipSecret(this);
		boolean airshipEnabled = GameConfig.isAirshipEnabled(this);

		try {
			// The lambda runs configurePush when Airship is ready; an IllegalArgumentException
			// from takeOff is logged and start-up continues.
			UAirship.takeOff(this,
					new AirshipConfigOptions.Builder().b0(airshipEnabled)
							.V(airshipSecret)
							.i0(airshipLocale)
							.T(airshipKey)
							.U(airshipAppId)
							.g0(airshipTag)
							.h0(airshipRegion)
							.d0(ContextCompat.getColor(this, R.color.theme_primary))
							.f0(R.drawable.notification_icon)
							.build(), (UAirship airship) -> configurePush(airship));
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}
}
