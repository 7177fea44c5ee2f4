/*
 * Button that shows an on/off state through color. On paints the text and the left and right
 * compound drawables in one color; off uses the post text color and a separate arrow tint for the
 * drawables. Both constructors set the default text and the off text color. setOn changes only the
 * styling, never the text.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.veltavo.android.util.DrawableTinter;
import com.veltavo.gherbo.R;

public class ShareButton extends AppCompatButton
{
    private boolean on = false;

    /**
     * Starts as the share string; setTextResource replaces both the id and the displayed text.
     */
    private int textResId = R.string.share;

    public ShareButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context)
    {
        setTextColor(getResources().getColor(R.color.create_post_text));
        String text = context.getResources().getString(textResId);
        setText(text);
    }

    public boolean isOn()
    {
        return on;
    }

    public void setTextResource(int resId, Context context)
    {
        textResId = resId;
        String text = context.getResources().getString(resId);
        setText(text);
    }

    public void setOn(boolean on)
    {
        this.on = on;

        if (on)
        {
            setTextColor(getResources().getColor(R.color.com_facebook_blue));
            // Indices 0 and 2 are the left and right drawables, and top and bottom are set to
            // null. setCompoundDrawables keeps each drawable's current bounds, unlike the
            // WithIntrinsicBounds variant.
            setCompoundDrawables(
                    DrawableTinter.tint(getCompoundDrawables()[0],
                            getResources().getColor(R.color.com_facebook_blue)),
                    null,
                    DrawableTinter.tint(getCompoundDrawables()[2],
                            getResources().getColor(R.color.com_facebook_blue)),
                    null);
            requestLayout();
        } else
        {
            setTextColor(getResources().getColor(R.color.create_post_text));
            setCompoundDrawables(
                    DrawableTinter.tint(getCompoundDrawables()[0],
                            getResources().getColor(R.color.create_post_arrow)),
                    null,
                    DrawableTinter.tint(getCompoundDrawables()[2],
                            getResources().getColor(R.color.create_post_arrow)),
                    null);
            requestLayout();
        }
    }

}
