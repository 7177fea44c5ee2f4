/*
 * TextView that converts touch coordinates into a character offset. If a ClickableSpan covers that
 * offset, it highlights the span on press and clicks it on release. Touches that miss a link,
 * other actions and non-spannable text all return false without calling super, so only link
 * touches are consumed.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTextView extends TextView {
    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spannable) {

            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Subtracting the padding and adding the scroll puts the coordinates in the
                // layout's text space.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                // Gives the nearest character on that line, so a touch past the end of the line
                // maps to the line's end.
                int off = layout.getOffsetForHorizontal(line, x);

                Spannable spannableText = (Spannable) text;

                // The zero-width range returns the spans that cover the touched offset; if several
                // overlap, only the first is used.
                ClickableSpan[] link = spannableText.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {

                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(this);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Selecting the span's range highlights the link while the finger is down.
                        Selection.setSelection(spannableText, spannableText.getSpanStart(link[0]), spannableText.getSpanEnd(link[0]));
                    }

                    return true;
                }
            }
        }
        return false;
    }
}
