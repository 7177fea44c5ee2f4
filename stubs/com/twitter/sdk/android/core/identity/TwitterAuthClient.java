// Stand-in for Twitter Kit (core): the sign-in client under its full name (see g).
package com.twitter.sdk.android.core.identity;

public class TwitterAuthClient extends g {
}
