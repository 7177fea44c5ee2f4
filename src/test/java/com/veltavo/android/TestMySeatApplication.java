/*
 * Readies the app before the inherited start-up runs. It fixes the device id first and blocks the
 * advertising-id bind. It then creates and attaches every declared provider in order. Only after
 * all of that does MySeatApplication's own onCreate run.
 */
package com.veltavo.android;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Robolectric starts this in place of MySeatApplication (its Test- name). It first does what a
 * device does before the Application's onCreate and the host doesn't: it installs the manifest's
 * ContentProviders (Firebase's and Picasso's init providers), highest initOrder first, and gives
 * the device the ANDROID_ID that every device has. The device has no Google Play services, so a bind
 * to their advertising-id service fails (the host would accept it and never answer).
 */
public class TestMySeatApplication extends MySeatApplication {
    @Override
    public void onCreate() {
        // A fixed value gives every run the same device id.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be815");
        org.robolectric.Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // Sorts by initOrder, highest first: a provider with initOrder 100 is attached before
            // one with 0. Providers with equal order keep their listed order, because Arrays.sort
            // on objects is stable.
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            // Each provider is built through its no-argument constructor; attachInfo then binds it
            // to this context and runs its onCreate.
            for (ProviderInfo info : providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A missing class, constructor or package stops start-up outright instead of letting
            // the app run with a provider absent.
            throw new IllegalStateException(e);
        }
        // The inherited onCreate runs last, so every provider already exists when it starts.
        super.onCreate();
    }
}
