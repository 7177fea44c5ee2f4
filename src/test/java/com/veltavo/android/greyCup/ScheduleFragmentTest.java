/*
 * Checks the festival schedule. On the third day tab, the Fan Festival row opens EventActivity for
 * event 46. On the fourth day tab, that row is gone or hidden.
 */
package com.veltavo.android.greyCup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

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
public class ScheduleFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aFestivalEventShowsOnItsDayAndOpensItsPage() throws Exception {
        FragmentActivity main = AppRun.show(new ScheduleFragment());
        View schedule = main.findViewById(android.R.id.content);
        ViewGroup days = schedule.findViewById(R.id.segmented_control);

        // Day tabs are the segmented control's children by position, and settling lets the chosen
        // day's list load.
        days.getChildAt(2).performClick(); // Fri, Nov 27
        AppRun.settle();
        View row = AppRun.withText(schedule, "Fan Festival");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Activity page = AppRun.next(main);
        assertTrue(page instanceof EventActivity);
        assertEquals(46, ((Event) page.getIntent().getParcelableExtra("active_event")).getId());

        days.getChildAt(3).performClick();
        AppRun.settle();
        // A view with that text may stay in the hierarchy from the previous day, so the check
        // passes if the view is absent or not shown.
        assertFalse(AppRun.withText(schedule, "Fan Festival") != null && AppRun.withText(schedule, "Fan Festival").isShown());
    }
}
