/*
 * Pager adapter backed by two parallel lists that addFragment fills together. getCount, getItem
 * and getPageTitle all read by position, so index i of both lists describes page i.
 */
package com.veltavo.android.timeline;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimelinePagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    TimelinePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Appends to both lists at once so they stay the same length and aligned by index.
     */
    public void addFragment(Fragment f, String title) {
        fragments.add(f);
        titles.add(title);
    }
}
