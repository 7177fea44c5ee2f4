/*
 * Network section with forum, connections and prizes tabs. Each tab fragment is created lazily and
 * reused. Selecting a tab refreshes that fragment through selectPage. The action-bar button links
 * to sent requests and is shown only on the connections tab for a logged-in user. Both onResume
 * and the tab listener apply this rule. Keyboard visibility changes are passed on to the
 * connections tab's search.
 */
package com.veltavo.android

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.timeline.TimelineFragment
import com.veltavo.ingame.R

class NetworkTabsFragment : BaseTabbedContainerFragment() {
    private var forumTab: TimelineFragment? = null
    private var prizesTab: PrizesFragment? = null
    private var connectionsTab: ConnectionsFragment? = null

    /**
     * Runs the base refresh, then records a screen view under the name "Network".
     */
    override fun refresh() {
        super.refresh()

        Analytics.tracker.trackScreen("Network")
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> {
                // The forum fragment is registered with the host activity only when it is first
                // created. The cast requires the host to be a MainActivity and throws otherwise.
                if (forumTab == null) {
                    forumTab = TimelineFragment()
                    (activity as MainActivity).setTimelineFragment(forumTab!!)
                }
                forumTab!!
            }
            1 -> {
                if (connectionsTab == null) {
                    connectionsTab = ConnectionsFragment()
                }
                connectionsTab!!
            }
            2 -> {
                if (prizesTab == null) {
                    prizesTab = PrizesFragment()
                }
                prizesTab!!
            }
            else -> Fragment()
        }
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        super.onKeyboardVisibilityChanged(visible)
        // Lets the connections tab adjust its search state when the keyboard shows or hides.
        // Nothing happens before that tab exists.
        connectionsTab?.updateSearchState(visible)
    }

    override fun getPageCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): String {
        return when (position) {
            0 -> getString(com.veltavo.gherbo.R.string.forum)
            1 -> getString(com.veltavo.gherbo.R.string.connections)
            2 -> getString(com.veltavo.gherbo.R.string.prizes)
            else -> ""
        }
    }

    override fun getTitle(): String {
        // Besides returning the title, this sets the action-bar button's label and makes a click
        // open SentRequestsActivity. It needs the view to exist when it is called.
        requireView().findViewById<TextView>(R.id.btnActionBar).text =
            getString(com.veltavo.gherbo.R.string.subtitle_sent_requests)

        requireView().findViewById<TextView>(R.id.btnActionBar).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, SentRequestsActivity::class.java)
                startActivity(intent)
            }

        })

        return getString(com.veltavo.gherbo.R.string.network)
    }

    /**
     * Refreshes the fragment for the chosen page. Tabs that have not been created yet are skipped.
     */
    override fun selectPage(position: Int) {
        when (position) {
            0 -> {
                forumTab?.refresh()
            }
            1 -> {
                connectionsTab?.refresh()
            }
            2 -> {
                prizesTab?.refresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The button's visibility is recomputed on resume because login state may have changed
        // elsewhere. The condition is the same as the one used when a tab is selected.
        if (requireView().findViewById<ViewPager>(R.id.viewpager).currentItem == 1
            && MySeatApiClient.getInstance(
                context
            ).isLoggedIn()
        ) {
            requireView().findViewById<TextView>(R.id.btnActionBar).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.btnActionBar).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            // Leaving the connections tab collapses its search and hides the button. The newly
            // selected page is then refreshed in every case.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.getPosition() == 1) {
                    if (MySeatApiClient.getInstance(
                            context
                        ).isLoggedIn()
                    ) {
                        requireView().findViewById<TextView>(R.id.btnActionBar).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.btnActionBar).visibility = View.GONE
                    }
                } else {
                    connectionsTab?.collapseSearch()

                    requireView().findViewById<TextView>(R.id.btnActionBar).visibility = View.GONE
                }
                selectPage(tab.getPosition())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object

}
