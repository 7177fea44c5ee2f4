/*
 * Reads one value from a properties file bundled in the app's assets, returning an empty string
 * when the file cannot be opened or read.
 */
package com.veltavo.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetProperties {

	private static final String LOG_TAG = "AssetProperties";

	public static String readProperty(Context context, String propertiesFileName, String propertyName) {
		final AssetManager assetManager = context.getAssets();
		String retVal;
		try {
			final InputStream inputStream = assetManager.open(propertiesFileName);

			final Properties properties = new Properties();
			properties.load(inputStream);

			// Null when the file loads but lacks the key, unlike the empty string returned on
			// failure.
			retVal = properties.getProperty(propertyName);

		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to open " + propertiesFileName + " property file", e);
			retVal = "";
		}
		return retVal;
	}

}
