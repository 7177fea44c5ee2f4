/*
 * Tab container with a map tab and a hotels tab. Each fragment is created on first request and
 * then reused. The map tab starts at fixed coordinates.
 */
package com.veltavo.android

import androidx.fragment.app.Fragment

import com.veltavo.gherbo.R

class NearbyTabsFragment : BaseTabbedContainerFragment() {
    private var mapTab: VenueMapFragment? = null
    private var hotelsTab: VenueListFragment? = null

    override fun refresh() {

    }

    /**
     * Any position other than 0 or 1, including 2, which getPageCount allows, gets a new blank
     * Fragment.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 ->{
                if (mapTab == null) {
                    // Fixed coordinates set on the map fragment when it is first created.
                    mapTab = VenueMapFragment().apply {
                        latitude = 43.7032298
                        longitude = -79.6349465
                    }
                }
                mapTab!!
            }
            1 -> {
                if (hotelsTab == null) {
                    hotelsTab = VenueListFragment()
                }
                hotelsTab!!
            }
            else -> Fragment()
        }
    }

    override fun getPageCount(): Int {
        // Three pages are reported, matching the three titles in getPageTitle.
        return 3
    }

    override fun selectPage(position: Int) {

    }

    override fun getTitle(): String {
        return getString(R.string.tab_in_and_around)
    }

    override fun getPageTitle(position: Int): String {
        return when (position) {
            0 -> getString(R.string.international_centre)
            1 -> getString(R.string.hotels)
            2 -> getString(R.string.restaurants)
            else -> ""
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
