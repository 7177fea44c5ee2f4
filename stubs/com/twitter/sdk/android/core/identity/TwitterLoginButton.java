// Stand-in for Twitter Kit (core): the "Log in with Twitter" button; a tap signs in through
// TwitterAuthClient (cancelled unless a test set a result).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private final TwitterAuthClient authClient = new TwitterAuthClient();
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        if (getCompoundDrawables()[0] == null) {
            // The icon is a plain filled square in this stub, not the library's logo.
            GradientDrawable icon = new GradientDrawable();
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            icon.setSize(size, size);
            icon.setColor(0xFF1DA1F2);
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        super.setOnClickListener(v -> {
            // With no callback a tap does nothing here; the library's button throws an
            // IllegalStateException that asks for setCallback.
            if (callback != null) {
                authClient.authorize(activity(), callback);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        authClient.onActivityResult(requestCode, resultCode, data);
    }

    private Activity activity() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }
}
