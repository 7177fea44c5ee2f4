package com.veltavo.android;

import android.provider.Settings;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric starts this in place of MySeatApplication (its Test- name), because the host runs no
 * ContentProvider of the manifest: this does what FirebaseInitProvider does on a device first, and
 * gives the device the ANDROID_ID that every device has.
 */
public class TestMySeatApplication extends MySeatApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be815");
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
