/*
 * Checks that the calendar-and-concerts screen shows an appearance under its first tab and a
 * concert under its second.
 */
package com.veltavo.android.calendarAndConcerts;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarAndConcertsFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void appearancesAndConcertsShowUnderTheirTabs() throws Exception {
        FragmentActivity main = AppRun.show(new CalendarAndConcertsFragment());
        View view = main.findViewById(android.R.id.content);

        TabHost tabs = view.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        // The first tab's content arrives in the background, so the test waits for its text before
        // asserting. The assert then reports every shown text if it is still missing.
        AppRun.until(() -> AppRun.texts(main).contains("Players at the mall"));
        assertTrue(AppRun.texts(main).toString(), AppRun.texts(main).contains("Players at the mall"));
        tabs.setCurrentTab(1);
        // Settling after the switch lets the second tab fill before its texts are read.
        AppRun.settle();
        assertTrue(AppRun.texts(main).toString(), AppRun.texts(main).contains("Drumline Live"));
    }
}
