/*
 * Builds a titled screen whose pages live in a ViewPager linked to a TabLayout, with the page set,
 * titles and page selection supplied by subclasses through the abstract methods. The inner adapter
 * forwards every pager query to those methods, so the subclass is the single source of page count
 * and content. Views are fetched through findCachedView, which a subclass may back with a cache
 * that onDestroyView empties. The root layout reports keyboard changes back here, and the main
 * sub-container is then resized to the visible window height.
 */
package com.veltavo.android

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.veltavo.android.model.Refreshable
import com.veltavo.android.ui.DetectKeyboardRelativeLayout
import com.veltavo.ingame.R

/**
 * Base for a screen with a title and a pager of tabs; subclasses supply the pages and may supply a view
 * lookup cache that this class empties when the view is destroyed.
 */
abstract class BaseTabbedContainerFragment : Fragment(), Refreshable, DetectKeyboardRelativeLayout.KeyboardVisibilityListener {

    abstract fun getTitle(): String

    abstract fun selectPage(position: Int)

    abstract fun getPageTitle(position: Int): String

    abstract fun getPageCount(): Int

    abstract fun createFragment(position: Int): Fragment

    /**
     * Default looks the id up in the current view hierarchy on each call and yields null once the
     * view is gone; subclasses may override it to cache results.
     */
    open fun findCachedView(id: Int): View? = view?.findViewById(id)

    /**
     * Called from onDestroyView; the default has nothing to drop.
     */
    open fun clearViewCache() {}

    /**
     * Each query goes to the outer fragment's abstract methods, so a subclass's page count must
     * match what createFragment can build.
     */
    private inner class TabPagerAdapter internal constructor(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return createFragment(position)
        }

        override fun getCount(): Int {
            return getPageCount()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return this@BaseTabbedContainerFragment.getPageTitle(position)
        }
    }

    override fun refresh() {
        // A safe cast is used because refresh may arrive while no view exists, in which case
        // nothing is selected.
        val pager = findCachedView(R.id.viewpager) as ViewPager?
        if (pager != null) {
            selectPage(pager.currentItem)
        }
    }

    // Resize the content to the part of the window that stays visible
    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        // Height is recomputed from the visible frame whether the keyboard opened or closed; for
        // example, top 60 and bottom 1200 give the container a height of 1140.
        val mainRect = Rect()
        (findCachedView(R.id.mainSubContainer) as LinearLayout).getWindowVisibleDisplayFrame(
            mainRect
        )
        (findCachedView(R.id.mainSubContainer) as LinearLayout).layoutParams =
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mainRect.bottom - mainRect.top)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain the ids cast below (activityTitle, viewpager, tabLayout,
        // mainContainer); otherwise a cast fails.
        return inflater.inflate(com.veltavo.gherbo.R.layout.fragment_tabbed_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(R.id.activityTitle) as TextView)
            .text = getTitle()

        (findCachedView(R.id.viewpager) as ViewPager)
            .apply {
                adapter = TabPagerAdapter(childFragmentManager)
                // Keeping as many offscreen pages as there are pages keeps every page alive once
                // created.
                offscreenPageLimit = getPageCount()
            }
        (findCachedView(R.id.tabLayout) as TabLayout).setupWithViewPager(findCachedView(R.id.viewpager) as ViewPager)

        (findCachedView(R.id.mainContainer) as DetectKeyboardRelativeLayout)
            .setKeyboardVisibilityListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the view is destroyed, so lookups on a recreated view reach the new
        // hierarchy.
        clearViewCache()
    }
}
