package com.veltavo.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Event;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        FragmentActivity main = tab(new CalendarFragment());
        View calendar = main.findViewById(android.R.id.content);

        View row = withText(calendar, "River City Open");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Activity page = AppRun.next(main);
        assertTrue(page instanceof EventActivity);
        assertEquals(48, ((Event) page.getIntent().getParcelableExtra("active_event")).getId());
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The "calendar" tab's page, as MainActivity adds it (the shipped tab list leaves this tab out). */
    private static FragmentActivity tab(Fragment page) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        AppRun.settle();
        return host;
    }
}
