/*
 * Shows two shop web pages in a ViewPager with a tab bar, sets a bold asset font on the title and
 * tab labels, and records a screen view on refresh. Tab and pager selection are kept in step by
 * two listeners, one per direction. Each page fragment is created on first request and held in a
 * field, so the adapter hands back the same instance afterwards. View lookups go through a map
 * keyed by id, which is emptied when the view is destroyed so later lookups search the new view.
 */
package com.veltavo.android

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Refreshable
import com.veltavo.android.music.SpotifyPlayerFragment
import com.veltavo.ingame.R

class ShopFragment: Fragment(), Refreshable {

    /**
     * Null until the adapter first asks for page 0.
     */
    private var firstShopFragment: GreyCupWebViewFragment? = null
    private var secondShopFragment: GreyCupWebViewFragment? = null

    override fun refresh() {
        Analytics.trackScreen("Shop")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(com.veltavo.gherbo.R.layout.fragment_tabbed_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the fragment to be attached, or the non-null assertion on activity throws.
        val fontBold = Typeface.createFromAsset(activity!!.assets, "fonts/futurabt-bold-opentype.otf")
        (findCachedView(R.id.activityTitle) as TextView)
            .typeface = fontBold
        SpotifyPlayerFragment.createWithFragment(this)

        (findCachedView(R.id.tabs) as TabLayout).apply {
            // Assumes the layout's TabLayout already holds at least two tabs, each with a custom
            // view containing that TextView; if not, the assertions throw.
            getTabAt(0)!!.customView!!.findViewById<TextView>(butterknife.R.id.title).typeface =
                fontBold
            getTabAt(1)!!.customView!!.findViewById<TextView>(butterknife.R.id.title).typeface =
                fontBold
        }

        (findCachedView(R.id.viewpager) as ViewPager)
            .apply {
                adapter = ShopPagerAdapter(childFragmentManager)
                // With only two pages, a limit of 2 keeps both loaded after the first is shown.
                offscreenPageLimit = 2
            }
        (findCachedView(R.id.viewpager) as ViewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Pager to tab sync; selecting the tab that is already selected does not fire
                // onTabSelected again, so the two listeners do not loop.
                override fun onPageSelected(position: Int) {
                    (findCachedView(R.id.tabs) as TabLayout)
                        .selectTab((findCachedView(R.id.tabs) as TabLayout).getTabAt(position))
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })

        (findCachedView(R.id.tabs) as TabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val viewPager = findCachedView(R.id.viewpager) as ViewPager
                    // Tab to pager sync; setting the current item to the page already shown does
                    // not fire onPageSelected, which ends the round trip.
                    viewPager.setCurrentItem(tab!!.position, true)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
    }

    private inner class ShopPagerAdapter internal constructor(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        /**
         * The else branch returns an empty fragment, which getCount never requests since it
         * reports only positions 0 and 1.
         */
        override fun getItem(position: Int): Fragment {
            return when(position) {
                0 -> {
                    if (firstShopFragment == null) {
                        firstShopFragment = GreyCupWebViewFragment().apply {
                            setUrl("https://www.shop-one.example/")
                        }
                    }
                    firstShopFragment!!
                }
                1 -> {
                    if (secondShopFragment == null) {
                        secondShopFragment = GreyCupWebViewFragment().apply {
                            setUrl("https://shop-two.example/")
                        }
                    }
                    secondShopFragment!!
                }
                else -> Fragment()
            }
        }

        override fun getCount(): Int {
            return 2
        }

        /**
         * Titles come from string resources; any other position gets an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return when(position) {
                0 -> getString(com.veltavo.gherbo.R.string.house_of_fresh)
                1 -> getString(com.veltavo.gherbo.R.string.producers_wave)
                else -> ""
            }
        }
    }

    /**
     * Safe-call because the map is created only on the first lookup.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    // Views looked up by id, kept until the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        // A stored null counts as a miss, so an id not found earlier is searched again on the next
        // call rather than staying null.
        var view = viewCache!![id]
        if (view == null) {
            view = getView()?.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Without clearing, cached views from the destroyed hierarchy would be returned after the view
     * is recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
