package com.veltavo.android.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veltavo.android.model.Event;
import com.veltavo.android.sport.MeetInfoFragment;
import com.veltavo.android.sport.MeetScheduleFragment;
import com.veltavo.gherbo.R;

/**
 * A meet in EventActivity: tabs for its social timeline, its info and its schedule.
 */
public class MeetTimelineFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meet_timeline, container, false);
        Event event = getArguments().getParcelable("active_event");

        TimelinePagerAdapter pagerAdapter = new TimelinePagerAdapter(getChildFragmentManager());
        Fragment social = new EventTimelineFragment();
        social.setArguments(new Bundle(getArguments()));
        pagerAdapter.addFragment(social, getString(R.string.schedule_toolbar_social));

        Bundle eventArgs = new Bundle();
        eventArgs.putParcelable("event", event);
        Fragment info = new MeetInfoFragment();
        info.setArguments(eventArgs);
        pagerAdapter.addFragment(info, getString(R.string.meet_info));
        Fragment schedule = new MeetScheduleFragment();
        schedule.setArguments(eventArgs);
        pagerAdapter.addFragment(schedule, getString(R.string.tab_schedule));

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        return rootView;
    }
}
