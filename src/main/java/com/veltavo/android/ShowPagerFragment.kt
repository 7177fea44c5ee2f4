/*
 * Hosts a two-tab pager: the first page lists dealers in an ExhibitorsFragment and the second
 * shows a FloorplanFragment. One instance of each page fragment is reused for the life of this
 * fragment. Selecting a tab refreshes the chosen page, and keyboard visibility changes are passed
 * on to both children. Views are found through a lazily built id-to-view cache that is emptied
 * when the view is destroyed.
 */
package com.veltavo.android

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import java.util.HashMap
import com.veltavo.android.analytics.Analytics

class ShowPagerFragment : BaseTabbedContainerFragment() {
    private var views: HashMap<Int, View?>? = null
    /**
     * Kept so that selectPage and the keyboard callback reach the same instances the pager shows.
     */
    private var floorplanFragment: FloorplanFragment? = null
    private var dealersFragment: ExhibitorsFragment? = null

    override fun refresh() {
        super.refresh()
        Analytics.logEvent("Show")
    }

    /**
     * Creates each page fragment at most once and returns the stored instance after that.
     * Positions other than 0 and 1 get a plain empty Fragment, although getPageCount reports only
     * two pages.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> {
                if (dealersFragment == null) {
                    dealersFragment = ExhibitorsFragment()
                }
                dealersFragment!!
            }
            1 -> {
                if (floorplanFragment == null) {
                    floorplanFragment = FloorplanFragment()
                }
                floorplanFragment!!
            }
            else -> Fragment()
        }
    }

    /**
     * A child whose page has not been created yet is still null, so its call is skipped.
     */
    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        super.onKeyboardVisibilityChanged(visible)
        floorplanFragment?.adjustMapForKeyboard(visible)
        dealersFragment?.updateSearchState(visible)
    }

    override fun getPageCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): String {
        return when (position) {
            0 -> getString(R.string.dealers)
            1 -> getString(R.string.floorplan)
            else -> ""
        }
    }

    override fun getTitle(): String {
        return getString(R.string.show)
    }

    /**
     * Refreshes the stored fragment for the position; a page not yet created, or any other
     * position, does nothing.
     */
    override fun selectPage(position: Int) {
        when (position) {
            0 -> {
                dealersFragment?.refresh()
            }
            1 -> {
                floorplanFragment?.refresh()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabs = findCachedView(IngameR.id.tabLayout) as TabLayout
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Moving to the floorplan tab clears the dealers search before the page is
                // refreshed.
                if (tab.getPosition() == 1) {
                    dealersFragment?.clearSearch()
                }
                selectPage(tab.getPosition())
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
    }

    override fun clearViewCache() {
        views?.clear()
    }

    /**
     * Caches each id on its first successful lookup. A missing view or id returns null and is not
     * cached, so the next call searches again.
     */
    override fun findCachedView(id: Int): View? {
        if (views == null) {
            views = HashMap()
        }
        var view = views!![id]
        if (view == null) {
            view = getView()?.findViewById(id) ?: return null
            views!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
