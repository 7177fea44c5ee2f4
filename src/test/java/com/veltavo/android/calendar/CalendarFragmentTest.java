/*
 * Checks that tapping a meet in the calendar opens EventActivity with that event, id 48, passed in
 * the active_event extra.
 */
package com.veltavo.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Event;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aMeetInTheCalendarOpensItsEventPage() throws Exception {
        FragmentActivity main = AppRun.show(new CalendarFragment());
        View calendar = main.findViewById(android.R.id.content);

        View row = AppRun.withText(calendar, "River City Open");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Activity page = AppRun.next(main);
        assertTrue(page instanceof EventActivity);
        // The id is read from the launching intent's extra, which is what the page was given,
        // rather than from its views.
        assertEquals(48, ((Event) page.getIntent().getParcelableExtra("active_event")).getId());
    }
}
