/*
 * Redraws a row of bullet-character TextViews in a container each time a ViewPager settles on a
 * page. The selected page's dot gets one of two theme colors, chosen by the constructor flag, and
 * every other dot is light grey. The container and the count can come from the constructor or from
 * the setters, but both must be set before the first page selection, because onPageSelected
 * dereferences the container.
 */
package com.veltavo.android.shop;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

public class DotIndicatorListener implements ViewPager.OnPageChangeListener {
    private ViewGroup dotContainer;
    private int dotCount;
    private boolean useThemePrimary;

    public DotIndicatorListener(boolean useThemePrimary) {
        this.useThemePrimary = useThemePrimary;
    }

    public DotIndicatorListener(ViewGroup dotContainer, int dotCount, boolean useThemePrimary) {
        this.dotContainer = dotContainer;
        this.dotCount = dotCount;
        this.useThemePrimary = useThemePrimary;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
    }

    public void setContainer(ViewGroup dotContainer) {
        this.dotContainer = dotContainer;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    // Rebuilds the dot indicators, highlighting the selected page
    @Override
    public void onPageSelected(int position) {
        // Clearing first means each selection rebuilds exactly dotCount dots instead of appending
        // to the previous set. A position outside 0 to dotCount-1 leaves every dot grey.
        dotContainer.removeAllViewsInLayout();

        for (int index = 0; index < dotCount; index++) {
            TextView dot = new TextView(dotContainer.getContext());
            dot.setText(dotContainer.getContext().getResources().getString(R.string.bullet));
            int selectedDotColor = R.color.light_grey;
            if (index == position) {
                selectedDotColor = useThemePrimary ? R.color.theme_primary :
                        R.color.theme_primary_dark;
            }
            dot.setTextColor(dotContainer.getContext().getResources().getColor(selectedDotColor));
            dot.setTextSize(30);
            // Padding is 5dp left and right, with a negative 5dp top that pulls the large 30sp
            // bullet glyph upward.
            dot.setPadding((int) ScreenMetrics.dipToPixels(dotContainer.getContext(), 5),
                    (int) (ScreenMetrics.dipToPixels(dotContainer.getContext(), 5) * (-1)),
                    (int) ScreenMetrics.dipToPixels(dotContainer.getContext(), 5), 0);
            dotContainer.addView(dot);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
