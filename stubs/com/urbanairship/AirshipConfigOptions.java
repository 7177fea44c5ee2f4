// Stand-in for Urban Airship: the take-off options, set through the builder's minified setters.
package com.urbanairship;

public class AirshipConfigOptions {
    public final boolean inProduction;
    public final String appSecret;
    public final String locale;
    public final String appKey;
    public final String appId;
    public final String tag;
    public final String region;
    public final int notificationAccentColor;
    public final int notificationIcon;

    AirshipConfigOptions(Builder b) {
        inProduction = b.inProduction;
        appSecret = b.appSecret;
        locale = b.locale;
        appKey = b.appKey;
        appId = b.appId;
        tag = b.tag;
        region = b.region;
        notificationAccentColor = b.notificationAccentColor;
        notificationIcon = b.notificationIcon;
    }

    public static class Builder {
        boolean inProduction;
        String appSecret, locale, appKey, appId, tag, region;
        int notificationAccentColor, notificationIcon;

        public Builder b0(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder V(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder i0(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder T(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder U(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder g0(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder h0(String region) {
            this.region = region;
            return this;
        }

        public Builder d0(int color) {
            notificationAccentColor = color;
            return this;
        }

        public Builder f0(int icon) {
            notificationIcon = icon;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
