// Stand-in for AmazingListView: a ListView that draws a pinned header, filled by its adapter for
// the first visible row, above its rows.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class AmazingListView extends ListView {
    private View pinnedHeader;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;
        requestLayout();
    }

    private boolean headerShown() {
        return pinnedHeader != null && getAdapter() instanceof a && getAdapter().getCount() > 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerShown()) {
            ((a) getAdapter()).b(pinnedHeader, getFirstVisiblePosition(), getFirstVisiblePosition());
            measureChild(pinnedHeader, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerShown()) {
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
    }
}
