/*
 * Restyles the Twitter SDK login button with a white background, an off-white text color and a
 * recolored left icon. Both constructors apply the style after the superclass has set itself up,
 * so these values replace its own.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.veltavo.android.util.DrawableTinter;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class MySeatTwitterLoginButton extends TwitterLoginButton
{
    public MySeatTwitterLoginButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyLoginStyle();
    }

    public MySeatTwitterLoginButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyLoginStyle();
    }

    private void applyLoginStyle()
    {
        setBackgroundResource(R.drawable.bg_login_white);
        setTextColor(getResources().getColor(R.color.login_white_off));
        // Index 0 of getCompoundDrawables is the left drawable; it is tinted and set back with its
        // intrinsic bounds.
        Drawable icon = getCompoundDrawables()[0];
        setCompoundDrawablesWithIntrinsicBounds(DrawableTinter.tint(icon, getResources().getColor(R.color.twitter_login_icon)), null, null, null);

    }
}
