/*
 * LinearLayout that clips itself and its children to a rectangle with separately rounded corners.
 * setCornerRadii stores the radii and rebuilds the clip path by calling onSizeChanged with the
 * current size. draw() applies that path around normal drawing, and until the first size change
 * the path is null and nothing is clipped.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundedLinearLayout extends LinearLayout
{
    float topLeftRadius;

    float topRightRadius;

    float bottomRightRadius;

    float bottomLeftRadius;

    Path clipPath;

    public RoundedLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setCornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft)
    {
        topLeftRadius = topLeft;
        topRightRadius = topRight;
        bottomRightRadius = bottomRight;
        bottomLeftRadius = bottomLeft;
        // Otherwise the path would be rebuilt only on the next size change; radii set before
        // layout are picked up by the first real onSizeChanged.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // save and restore keep the clip from affecting whatever is drawn after this view.
        canvas.save();

        if (clipPath != null)
        {
            canvas.clipPath(clipPath);
        }

        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        RectF rect = new RectF(0, 0, w, h);

        clipPath = new Path();
        // addRoundRect takes an x and a y radius per corner, in the order top-left, top-right,
        // bottom-right, bottom-left, so each value appears twice.
        float[] radiuses = {topLeftRadius, topLeftRadius, topRightRadius,
                topRightRadius,
                bottomRightRadius, bottomRightRadius, bottomLeftRadius,
                bottomLeftRadius};

        clipPath.addRoundRect(rect, radiuses, Path.Direction.CW);
        clipPath.close();
    }
}
