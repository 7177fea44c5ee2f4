/*
 * Sets a ViewPager's height before the standard pager measurement runs, in one of two ways. When
 * GameConfig reports the "dark" platform and the fixed-ratio flag is on, the width is padded,
 * capped and turned into a height with a fixed 53:59 width-to-height ratio. Otherwise every child
 * is measured at unbounded height and the tallest one decides. Either way the height reaches the
 * pager as an exact spec.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class AutoSizingViewPager extends ViewPager {

    /**
     * Read on every measure pass; turning it off through setHasFixedRatio sends even the "dark"
     * platform down the tallest-child path.
     */
    private boolean fixedRatio = true;

    public AutoSizingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        int width;
        if (GameConfig.getPlatform(getContext()).equals("dark") && fixedRatio) {

            Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float screenWidth = outMetrics.widthPixels;
            // Screens up to 600dp wide keep the width the parent offers, while wider screens start
            // from the full display width.
            if (screenWidth <= ScreenMetrics.dipToPixels(getContext(), 600)) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                width = (int) screenWidth;
            }
            width -= getResources().getDimensionPixelOffset(R.dimen.meredith_side_padding_shop) * 2;

            int maxWidth = getResources().getDimensionPixelOffset(R.dimen.max_shop_image_width) - 2 * getResources().getDimensionPixelOffset(R.dimen.meredith_side_padding_shop);
            if (width>maxWidth) width = maxWidth;
            // For example, a width of 530px gives a height of 530 * 59 / 53 = 590px; the integer
            // division rounds down.
            maxHeight = width * 59 / 53;
            Log.e("onMeasure: ", width+ " / "+maxHeight);
            // The width is made exact so the pager and its pages get the padded, capped width
            // rather than the parent's.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else {

            for(int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // Each child gets the parent's width spec but no height limit, so its measured
                // height is its natural height.
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = view.getMeasuredHeight();
                if(h > maxHeight) maxHeight = h;
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }

    public void setHasFixedRatio(boolean fixedRatio) {
        this.fixedRatio = fixedRatio;
    }
}
