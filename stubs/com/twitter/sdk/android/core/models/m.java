// Stand-in for Twitter Kit (core): a search result, under its minified name m.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class m {
    /** The tweets found. */
    public List<o> a;
}
