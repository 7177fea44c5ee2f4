package com.veltavo.gherbo;

/** Build constants that the Android build would generate for the app package. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.veltavo.gherbo";
    public static final String BUILD_TYPE = "debug";

    private BuildConfig() {}
}
