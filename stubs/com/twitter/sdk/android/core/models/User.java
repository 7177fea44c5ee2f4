// Stand-in for Twitter Kit (core): a Twitter user profile.
package com.twitter.sdk.android.core.models;

public class User implements java.io.Serializable {
    public String email;
    public String name;
    public String screenName;
}
