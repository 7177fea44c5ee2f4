/*
 * A clickable text span whose text is drawn without an underline; its onClick does nothing, so
 * subclasses can add an action and keep the style.
 */
package com.veltavo.android.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoUnderlineSpan extends ClickableSpan
{
    @Override
    public void onClick(View widget)
    {
        // No click action by default.
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        ds.setUnderlineText(false);
    }
}
