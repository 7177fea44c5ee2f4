// Stand-in for Twitter Kit (core): a tweet, under its minified name o, with the fields the app reads.
package com.twitter.sdk.android.core.models;

public class o implements java.io.Serializable {
    public long id;
    /** Like count. */
    public Integer f;
    /** Liked by the signed-in user. */
    public boolean g;
    /** Id of the tweet this replies to. */
    public long l;
    /** Retweet count. */
    public int v;
    /** Retweeted by the signed-in user. */
    public boolean w;
    /** Text. */
    public String z;
    /** Author. */
    public User C;

    public long a() {
        return id;
    }
}
