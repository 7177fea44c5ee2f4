/*
 * Shows a tabbed, searchable list of marketplace listings that MySeatApiClient loads page by page,
 * with controls to watch, unwatch and delete listings and to post an ad. Each load runs in an
 * AsyncTask subclass whose onPostExecute changes the shared items list and then calls
 * notifyDataSetChanged. ItemAdapter reads items and, as a side effect of getItemCount, switches
 * the empty, retry and login views. loadItems builds request parameters from the selected tab and
 * search text, cancels any running load and starts LoadItemsTask, while scrolling to the bottom
 * starts LoadMoreTask with the list size as offset. Task handles live in fields, so a new request
 * cancels the old one, and countdown timers are collected in exclusiveTimers for onDestroyView.
 */
package com.veltavo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.MarketplaceItem
import com.veltavo.android.model.Refreshable
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.DetectKeyboardRelativeLayout
import com.veltavo.android.ui.FadeAnimatedOverlay
import com.veltavo.android.util.DateUtils
import com.veltavo.android.util.DrawableTinter
import com.veltavo.gherbo.R
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_buy_sell.*
import kotlinx.android.synthetic.main.row_buy_sell.view.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Refreshable supplies refresh(), and the keyboard listener interface lets
 * DetectKeyboardRelativeLayout report keyboard show and hide events to
 * onKeyboardVisibilityChanged.
 */
class MarketplaceFragment : Fragment(), Refreshable, DetectKeyboardRelativeLayout.KeyboardVisibilityListener {

    /**
     * Handles of running tasks. Each task sets its own field back to null in onPostExecute. A new
     * request of the same kind cancels the previous one first, and onDestroy cancels whatever is
     * still set.
     */
    private var loadTask: LoadItemsTask? = null
    private var watchTask: WatchTask? = null
    private var unwatchTask: UnwatchTask? = null
    private var deleteTask: DeleteTask? = null
    private var loadMoreTask: LoadMoreTask? = null

    /**
     * Listings now shown. The adapter reads it by position, LoadMoreTask uses its size as the next
     * offset, and watch, unwatch and delete results edit it in place by matching id.
     */
    private val items = mutableListOf<MarketplaceItem>()
    /**
     * True from the moment a load-more starts until LoadMoreTask finishes or is cancelled, so
     * repeated scroll events at the bottom start only one page request.
     */
    private var loadingMore = false
    /**
     * Set when the keyboard appears while the search field is expanded. It is used to clear and
     * collapse the search when the keyboard hides or another tab is chosen.
     */
    private var searchOpen = false
    /**
     * Set when the last full load failed and cleared when one succeeds. getItemCount uses it to
     * show the retry button instead of the empty message.
     */
    private var loadError = false
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reloads the list on login and
     * logout broadcasts for the fragment's whole life.
     */
    private val loginReceiver = LoginStateReceiver()
    /**
     * Every Timer started by a view holder for an exclusive countdown, kept here so onDestroyView
     * can cancel those still running.
     */
    private val exclusiveTimers = mutableListOf<Timer>()

    /**
     * Returns true when the API client reports a logged-in user. Otherwise it shows the login
     * prompt and returns false so the caller stops.
     */
    private fun ensureLoggedIn(): Boolean {
        if (!MySeatApiClient.getInstance(context).isLoggedIn) {
            showLoginDialog()
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both the logout action and the login/signup action reload the current tab through
        // LoginStateReceiver.
        val filter = IntentFilter()
        filter.addAction("com.veltavo.android.logout")
        filter.addAction("com.veltavo.android.login_signup")
        activity?.registerReceiver(loginReceiver, filter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_buy_sell, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so tasks still running
        // here do not change the list or show dialogs afterwards.
        loadTask?.cancel(true)
        watchTask?.cancel(true)
        unwatchTask?.cancel(true)
        loadMoreTask?.cancel(true)
        deleteTask?.cancel(true)

        // Pairs with the registration in onCreate. The receiver was registered on the activity, so
        // it is removed from the activity as well.
        activity?.unregisterReceiver(loginReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keyboard show and hide events from the root layout arrive in
        // onKeyboardVisibilityChanged.
        mainContainer.setKeyboardVisibilityListener(this)

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = ItemAdapter()
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // canScrollVertically(1) is false once the list can move no further down. dy != 0
                // ignores callbacks that report no actual scroll, and loadingMore blocks a second
                // request while one is pending.
                if (!recycler.canScrollVertically(1) && dy != 0 && !loadingMore) {
                    loadingMore = true
                    loadMoreTask?.cancel(true)
                    // A running full load is cancelled too, so its result cannot replace the list
                    // after the extra page has been appended.
                    loadTask?.cancel(true)
                    loadMoreTask = LoadMoreTask()
                    loadMoreTask!!.execute()
                }
            }
        })
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Switching tabs drops any open search, so the new tab loads without a query.
                if (searchOpen) {
                    searchOpen = false
                    // Clear the query without submitting it.
                    searchView.setQuery("", false)
                    // Close the search bar.
                    searchView.setIconified(true)
                }
                // With clearFirst false the list is emptied at once, so the previous tab's rows do
                // not stay visible while the new tab loads.
                loadItems(tab.getPosition(), false, null)
            }

            override fun onTabUnselected(p0: TabLayout.Tab) {}
        })
        // First load at view creation: 50 items with no filter or search, whichever tab is
        // selected.
        val params = mutableListOf<Pair<String, String?>>()
        params.add(Pair("limit", "50"))
        loadTask = LoadItemsTask(params, false)
        loadTask!!.execute()

        // Pull-to-refresh passes clearFirst true, which keeps the current rows on screen until the
        // new page arrives.
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadItems(tabLayout.getSelectedTabPosition(), true, searchView.getQuery())
            }
        })
        btnPostAd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!ensureLoggedIn()) {
                    return
                }
                val intent = Intent(context, PostAdActivity::class.java)
                // Uses request code 0. A RESULT_OK from the posting screen makes onActivityResult
                // reload the list.
                startActivityForResult(intent, 0)
            }
        })
        btnLoginSignup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(activity, LoginSignupActivity::class.java)
                // The request code is also passed as an extra. A RESULT_OK from this screen
                // reloads the list through onActivityResult.
                intent.putExtra("requestCode", 1)
                startActivityForResult(intent, 1)
            }
        })
        searchView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping anywhere on the collapsed search view expands it, not only tapping its
                // icon.
                searchView.setIconified(false)
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // Every keystroke reloads. loadItems cancels the previous request first, so only
                // the result for the latest text is applied.
                loadItems(tabLayout.getSelectedTabPosition(), false, query)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                loadItems(tabLayout.getSelectedTabPosition(), false, query)
                return true
            }
        })
        // Tints the left compound drawable of the retry button with the theme colour and sets it
        // back on the button.
        val drawable = DrawableTinter.tint(btnRetry.compoundDrawables[0], resources.getColor(R.color.theme_primary))
        btnRetry.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        btnRetry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hidden at once. getItemCount shows it again if the reload fails and the list
                // stays empty.
                btnRetry.visibility = View.GONE
                loadItems(tabLayout.getSelectedTabPosition(), true, searchView.getQuery())
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdowns started by view holders, whose tasks would otherwise keep posting
        // text updates to rows of this view.
        for (timer in exclusiveTimers) {
            timer.cancel()
        }
        exclusiveTimers.clear()
    }

    /**
     * Formats the time left until endTime, in epoch milliseconds, as minutes and seconds, with a
     * floor of zero. Example: 125000 ms left is 125 s, shown as 02:05. Hours are not split out, so
     * 3700 s shows as 61:40, and a past end time shows 00:00.
     */
    private fun formatRemaining(endTime: Long): String {
        val remaining = Math.max(0L, endTime - Date().time) / 1000
        return String.format("%02d:%02d", remaining / 60, remaining % 60)
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        // Fit the container to the visible part of the window.
        val rect = Rect()
        // The visible display frame leaves out the area the keyboard covers, so the sub-container
        // is resized to that height on every change.
        mainSubContainer.getWindowVisibleDisplayFrame(rect)
        mainSubContainer.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rect.bottom - rect.top))

        // If the keyboard hides while search is open, the search is cleared and collapsed. This
        // check runs before the one below, so a hide always ends the search state.
        if (searchOpen && !visible) {
            searchOpen = false
            // Clear the query without submitting it.
            searchView.setQuery("", false)
            // Close the search bar.
            searchView.setIconified(true)
        }
        // searchOpen is only set when the keyboard shows while the field is expanded. That is what
        // lets a later hide be recognised as leaving search.
        if (visible && !searchView.isIconified()) {
            searchOpen = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every request code is handled the same way: a successful result reloads the current tab
        // with the current query.
        if (resultCode == Activity.RESULT_OK) {
            reloadItems()
        }
    }

    /**
     * Reloads the selected tab with the current search text, emptying the list first.
     */
    fun reloadItems() {
        loadItems(tabLayout.getSelectedTabPosition(), false, searchView.getQuery())
    }

    /**
     * Only reports the screen view to analytics; it does not reload data.
     */
    override fun refresh() {
        Analytics.trackScreen("Buy and Sell")
    }

    /**
     * Builds the request for a tab and starts LoadItemsTask. Tab 0 has no filter, tab 1 adds
     * filter=watched and tab 2 adds the current user_id. Tabs 1 and 2 need a login; without one
     * they only empty the list and send no request. Example: tab 1, query "bike", logged in gives
     * limit=50, search=bike, filter=watched.
     */
    private fun loadItems(tabPosition: Int, clearFirst: Boolean, query: CharSequence?) {
        // Any running full or incremental load is cancelled so its late result cannot mix with
        // this one.
        loadTask?.cancel(true)
        loadMoreTask?.cancel(true)

        val params = mutableListOf<Pair<String, String?>>()
        params.add(Pair("limit", "50"))
        // A null or empty query sends no search parameter.
        if (query != null && query.toString() != "") {
            params.add(Pair("search", query.toString()))
        }

        var skipLoad = false
        if (tabPosition == 1) {
            if (!MySeatApiClient.getInstance(context).isLoggedIn) {
                items.clear()
                skipLoad = true
            } else {
                params.add(Pair("filter", "watched"))
            }
        }
        if (tabPosition == 2) {
            if (!MySeatApiClient.getInstance(context).isLoggedIn) {
                items.clear()
                skipLoad = true
            } else {
                params.add(Pair("user_id", MySeatApiClient.getInstance(context).getUserId().toString()))
            }
        }

        // Without clearFirst the rows disappear now. With clearFirst they stay until LoadItemsTask
        // clears them on success. A skipped load with clearFirst has nothing to wait for, so the
        // pull-to-refresh spinner is stopped here.
        if (!clearFirst) {
            items.clear()
        } else if (skipLoad) {
            swipeContainer.setRefreshing(false)
        }
        // Refreshes the rows, and through getItemCount the empty, retry or login views, before the
        // request runs.
        recycler.adapter!!.notifyDataSetChanged()
        if (!skipLoad) {
            swipeContainer.setRefreshing(true)
            loadTask = LoadItemsTask(params, clearFirst)
            loadTask!!.execute()
        }
    }

    /**
     * Fetches one page with the given parameters in the background. On failure it shows the error
     * message, sets loadError and empties the list. On success it clears loadError and appends the
     * page, clearing the list first when clearFirst is set.
     */
    private inner class LoadItemsTask(
        private val pairs: List<Pair<String, String?>>,
        private val clearFirst: Boolean
    ) : AsyncTask<Void, Void, List<MarketplaceItem>>() {
        /**
         * Written in doInBackground and read in onPostExecute. A non-null value means the request
         * failed, and result is ignored.
         */
        private var exception: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): List<MarketplaceItem>? {
            var result: List<MarketplaceItem>? = null
            try {
                result = MySeatApiClient.getInstanceWithTask(context, this).getMarketplaceItems(pairs)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                exception = e
            }
            return result
        }

        override fun onPostExecute(result: List<MarketplaceItem>?) {
            loadTask = null
            // Stops the spinner whether the request succeeded or failed.
            swipeContainer?.setRefreshing(false)
            // Inside apply, message is the exception's message.
            exception?.apply {
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", LoadItemsDismissListener)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
                loadError = true
                // The list is emptied so getItemCount shows the retry button.
                items.clear()
                recycler.adapter?.notifyDataSetChanged()
            } ?: run {
                result?.apply {
                    loadError = false
                    // Refresh path: the old rows were kept until now, so they are replaced only
                    // once a new page has arrived.
                    if (clearFirst) {
                        items.clear()
                    }
                    items.addAll(this)
                    recycler.adapter?.notifyDataSetChanged()
                }
            }
        }

        /**
         * A cancelled load only stops the spinner and leaves the list to the request that replaced
         * it.
         */
        override fun onCancelled() {
            super.onCancelled()
            swipeContainer?.setRefreshing(false)
        }
    }

    /**
     * Appends the next page after the rows already shown, using the same filters as loadItems. The
     * search text is captured when the task is created, and the tab is read when the request is
     * built.
     */
    private inner class LoadMoreTask : AsyncTask<Void, Void, List<MarketplaceItem>>() {
        private var exception: MySeatApiException? = null
        private val query: String? = searchView.getQuery()?.toString()

        override fun doInBackground(vararg params: Void): List<MarketplaceItem>? {
            var result: List<MarketplaceItem>? = null
            val pairs = mutableListOf<Pair<String, String?>>()
            // The offset is the number of rows already loaded. With 50 rows shown, the request
            // asks for items 50 to 99.
            pairs.add(Pair("offset", items.size.toString()))
            pairs.add(Pair("limit", "50"))
            if (query != null && query != "") {
                pairs.add(Pair("search", query))
            }
            // Tabs 1 and 2 get the same filters as in loadItems; tab 0 adds none.
            if (view!!.findViewById<TabLayout>(R.id.tabLayout).getSelectedTabPosition() == 1) {
                pairs.add(Pair("filter", "watched"))
            } else if (view!!.findViewById<TabLayout>(R.id.tabLayout).getSelectedTabPosition() == 2) {
                pairs.add(Pair("user_id", MySeatApiClient.getInstance(context).getCurrentUser().getId().toString()))
            }
            try {
                result = MySeatApiClient.getInstanceWithTask(context, this).getMarketplaceItems(pairs)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                exception = e
            }
            return result
        }

        override fun onPostExecute(result: List<MarketplaceItem>?) {
            loadMoreTask = null
            // Cleared here and in onCancelled, so the next scroll to the bottom can request
            // another page.
            loadingMore = false
            // A failed page shows its message but leaves the rows already shown and loadError
            // unchanged.
            exception?.apply {
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", LoadMoreDismissListener)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } ?: run {
                result?.apply {
                    // Appended without clearing; an empty page adds nothing.
                    items.addAll(this)
                    recycler.adapter?.notifyDataSetChanged()
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()
            loadingMore = false
        }
    }

    /**
     * Binds one row. Each holder owns at most one countdown Timer, which is replaced or cancelled
     * on every bind so a recycled row never runs two countdowns.
     */
    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Current countdown for this row, also listed in exclusiveTimers. It is null when the
         * bound item shows an age instead.
         */
        private var refreshTimer: Timer? = null

        /**
         * isLast is true only for the final position and shows extra padding below that row.
         */
        fun bind(marketplaceItem: MarketplaceItem, isLast: Boolean) {
            itemView.title!!.text = marketplaceItem.title
            // The premium tag is shown only when the item has an exhibitor marked premium.
            marketplaceItem.exhibitor?.run {
                if (isPremium) {
                    itemView.premiumTagContainer!!.visibility = View.VISIBLE
                } else {
                    itemView.premiumTagContainer!!.visibility = View.GONE
                }
            } ?: run {
                itemView.premiumTagContainer!!.visibility = View.GONE
            }
            // The contact type shows a contact text instead of a price. The fixed type formats
            // price with the CAD price string.
            if (marketplaceItem.priceType == "contact") {
                itemView.price!!.text = getString(R.string.please_contact)
            } else if (marketplaceItem.priceType == "fixed") {
                itemView.price!!.setText(String.format(getString(R.string.price_CAD), marketplaceItem.price))
            }
            // The dealer name comes from the exhibitor when there is one, otherwise from the
            // posting user.
            marketplaceItem.exhibitor?.run {
                itemView.dealer!!.setText(String.format(getString(R.string.placeholder_dealer_name), this.name))
            } ?: run {
                marketplaceItem.user?.run {
                    itemView.dealer!!.setText(String.format(getString(R.string.placeholder_dealer_name), this.getName()))
                }
            }
            // Listings of type buy get the looking-for label.
            if (marketplaceItem.type == "buy") {
                itemView.lblLookingFor!!.visibility = View.VISIBLE
            } else {
                itemView.lblLookingFor!!.visibility = View.GONE
            }
            // Loads the image that getBestImage picks for the row's picture dimension, used for
            // width and height, with a placeholder while it loads. Items without pictures show the
            // placeholder image.
            if (marketplaceItem.pictures.isNotEmpty()) {
                Picasso.get()
                    .load(marketplaceItem.pictures.get(0).getBestImage(
                        resources.getDimension(R.dimen.buy_sell_row_picture_size).toInt(),
                        resources.getDimension(R.dimen.buy_sell_row_picture_size).toInt()).getSourceURL())
                    .placeholder(R.drawable.tmp_2)
                    .into(itemView.picture)
            } else {
                Picasso.get()
                    .load(R.drawable.tmp_2)
                    .into(itemView.picture)
            }
            // The countdown is shown only for an exclusive item whose owner is not the current
            // viewer. That holds when the client's user id is 0 or the item's user differs from
            // it, and also the item has no exhibitor or the exhibitor's email differs from the
            // current user's. Otherwise the row shows the listing's age.
            if (marketplaceItem.isExclusive &&
                (MySeatApiClient.getInstance(context).getUserId() == 0L ||
                        marketplaceItem.user!!.getId() != MySeatApiClient.getInstance(
                            context
                        ).getUserId()) &&
                marketplaceItem.exhibitor?.run {
                    email != MySeatApiClient.getInstance(context).getCurrentUser()
                        ?.getEmail()
                } ?: true
            ) {
                itemView.ago!!.visibility = View.GONE
                itemView.timerExclusive!!.visibility = View.VISIBLE
                itemView.btnHelp!!.visibility = View.VISIBLE
                // Shows the remaining time right away, before the first timer tick 500 ms later.
                itemView.timerExclusive!!.text =
                    formatRemaining(marketplaceItem.exclusiveEndTime!!.time)
                // A recycled holder may still run a timer for the item bound before. That timer is
                // stopped and removed from exclusiveTimers before a new one starts.
                refreshTimer?.run {
                    cancel()
                    purge()
                    exclusiveTimers.remove(this)
                }
                refreshTimer = Timer()
                exclusiveTimers.add(refreshTimer!!)
                // Ticks every 500 ms after a 500 ms delay. The text is updated through
                // runOnUiThread because Timer runs its tasks on its own background thread.
                refreshTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.apply {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    itemView.timerExclusive.text =
                                        formatRemaining(marketplaceItem.exclusiveEndTime!!.time)
                                }
                            })
                        }
                        // Once the end time has passed, this task is cancelled after posting a
                        // last update, which shows 00:00.
                        if (marketplaceItem.exclusiveEndTime!!.time <= Date().time) {
                            cancel()
                        }
                    }
                }, 500, 500)
            } else {
                // Non-exclusive rows stop any countdown left from a previous item so it cannot
                // overwrite this row's text.
                refreshTimer?.run {
                    cancel()
                    exclusiveTimers.remove(this)
                }
                refreshTimer = null
                itemView.ago!!.visibility = View.VISIBLE
                itemView.timerExclusive!!.visibility = View.GONE
                itemView.btnHelp!!.visibility = View.GONE
                // Relative age of the listing, from its creation time.
                itemView.ago!!.text = DateUtils.timeAgo(marketplaceItem.created)
            }
            // The help button explains exclusivity. It is visible only on countdown rows but gets
            // its listener on every bind.
            itemView.btnHelp!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val alertDialog = AlertDialog.Builder(activity)
                    alertDialog.setTitle(R.string.alert_title_exclusive)
                        .setMessage(R.string.alert_message_exclusive)
                        .setPositiveButton("OK", null)
                        .show()
                }
            })

            // On tab 2 the star becomes an overflow menu for removing one's own ad. On other tabs
            // it toggles watching according to isWatched.
            if (view!!.findViewById<TabLayout>(R.id.tabLayout).getSelectedTabPosition() == 2) {
                itemView.btnWatch.setImageDrawable(resources.getDrawable(R.drawable.ic_more_vert_black_24dp))
                itemView.btnWatch.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val popup = PopupMenu(context, itemView.btnWatch)
                        popup.menuInflater.inflate(R.menu.menu_delete_marketplace_ad, popup.menu)
                        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                val watchAction: Int
                                // Each menu entry maps to the code passed to DeleteTask: not
                                // offering is 1, ad worked is 2 and won't say is 3. Any other id
                                // returns false, so the menu treats the click as unhandled.
                                when (item.getItemId()) {
                                    R.id.not_offering -> watchAction = 1
                                    R.id.ad_worked -> watchAction = 2
                                    R.id.wont_say -> watchAction = 3
                                    else -> watchAction = -1
                                }
                                if (watchAction > 0) {
                                    // Only one delete runs at a time; a new choice cancels the
                                    // pending one.
                                    deleteTask?.cancel(true)
                                    deleteTask = DeleteTask(marketplaceItem, watchAction)
                                    deleteTask!!.execute()
                                    return true
                                }
                                return false
                            }
                        })
                        popup.show()
                    }
                })
            } else if (marketplaceItem.isWatched) {
                itemView.btnWatch.setImageDrawable(resources.getDrawable(R.drawable.ic_star_black_24dp))
                itemView.btnWatch.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Watching needs a login. Without one, the login dialog is shown and
                        // nothing is sent.
                        if (!ensureLoggedIn()) {
                            return
                        }
                        unwatchTask?.cancel(true)
                        unwatchTask = UnwatchTask(marketplaceItem)
                        unwatchTask!!.execute()
                    }
                })
            } else {
                itemView.btnWatch.setImageDrawable(resources.getDrawable(R.drawable.ic_star_border_black_24dp))
                itemView.btnWatch.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        if (!ensureLoggedIn()) {
                            return
                        }
                        watchTask?.cancel(true)
                        watchTask = WatchTask(marketplaceItem)
                        watchTask!!.execute()
                    }
                })
            }

            // Opening details uses request code 0, so a RESULT_OK from that screen reloads the
            // list.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(context, MarketplaceItemDetailsActivity::class.java)
                    intent.putExtra("marketplace_item", marketplaceItem as Parcelable)
                    startActivityForResult(intent, 0)
                }
            })
            if (isLast) {
                itemView.bottomPadding!!.visibility = View.VISIBLE
            } else {
                itemView.bottomPadding!!.visibility = View.GONE
            }
        }
    }

    /**
     * Adapter over items. Besides counting, getItemCount switches the empty-state views, so every
     * notifyDataSetChanged also updates them.
     */
    private inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ItemViewHolder {
            val v = activity!!.getLayoutInflater().inflate(R.layout.row_buy_sell, viewGroup, false)
            return ItemViewHolder(v)
        }

        override fun onBindViewHolder(itemViewHolder: ItemViewHolder, i: Int) {
            // Passes whether this is the last position so the row can show its bottom padding.
            itemViewHolder.bind(items.get(i), i == getItemCount() - 1)
        }

        override fun getItemCount(): Int {
            // With an empty list there are three cases. On tabs other than 0 without a login, it
            // offers login. After a failed load, it offers retry. Otherwise it shows the no-items
            // message. A non-empty list hides all three.
            if (items.size == 0) {
                if (view!!.findViewById<TabLayout>(R.id.tabLayout).getSelectedTabPosition() != 0 &&
                    !MySeatApiClient.getInstance(context).isLoggedIn
                ) {
                    view!!.findViewById<TextView>(R.id.noItemsView).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.btnLoginSignup).visibility =
                        View.VISIBLE
                    view!!.findViewById<Button>(R.id.btnRetry).visibility = View.GONE
                } else if (loadError) {
                    view!!.findViewById<Button>(R.id.btnRetry).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.btnLoginSignup).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.noItemsView).visibility = View.GONE
                } else {
                    view!!.findViewById<TextView>(R.id.noItemsView).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.btnLoginSignup).visibility = View.GONE
                    view!!.findViewById<Button>(R.id.btnRetry).visibility = View.GONE
                }
            } else {
                view!!.findViewById<TextView>(R.id.noItemsView).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.btnLoginSignup).visibility = View.GONE
                view!!.findViewById<Button>(R.id.btnRetry).visibility = View.GONE
            }
            return items.size
        }
    }

    /**
     * Adds the current user as a watcher of one item. On success it shows a confirmation overlay
     * and replaces the matching row with the item the server returned, so its star updates. On
     * failure it shows the error.
     */
    private inner class WatchTask(private val marketplaceItem: MarketplaceItem) :
        AsyncTask<Void, Void, MarketplaceItem>() {
        private var exception: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): MarketplaceItem? {
            var result: MarketplaceItem? = null
            try {
                result = MySeatApiClient.getInstanceWithTask(context, this).watchMarketplaceItem(marketplaceItem)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                exception = e
            }
            return result
        }

        override fun onPostExecute(result: MarketplaceItem?) {
            watchTask = null
            exception?.apply {
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", WatchDismissListener)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } ?: run {
                result?.apply {
                    // The overlay is added to the activity's decor view so it sits above the whole
                    // screen, and then its fade animation starts.
                    val overlay = getLayoutInflater().inflate(R.layout.layout_watching_confirmation, null)
                            as FadeAnimatedOverlay
                    overlay.findViewById<TextView>(R.id.caption).setText(getString(R.string.added_watch))
                    (this@MarketplaceFragment.activity?.window?.decorView as ViewGroup).addView(overlay)
                    overlay.startFadeAnimation()

                    // Rows are matched by id. Only the first match is replaced, and the loop stops
                    // right after the list changes.
                    for (item in items) {
                        if (id == item.id) {
                            items.set(items.indexOf(item), this)
                            recycler?.adapter?.notifyDataSetChanged()
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the current user as a watcher. On the watched tab (1) the matching row is removed,
     * since it no longer belongs there. On other tabs it is replaced with the returned item so its
     * star updates.
     */
    private inner class UnwatchTask(private val marketplaceItem: MarketplaceItem) :
        AsyncTask<Void, Void, MarketplaceItem>() {
        private var exception: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): MarketplaceItem? {
            var result: MarketplaceItem? = null
            try {
                result = MySeatApiClient.getInstanceWithTask(context, this).removeWatcher(marketplaceItem)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                exception = e
            }
            return result
        }

        override fun onPostExecute(result: MarketplaceItem?) {
            unwatchTask = null
            exception?.apply {
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", UnwatchDismissListener)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } ?: run {
                result?.apply {
                    val overlay = getLayoutInflater().inflate(R.layout.layout_watching_confirmation, null)
                            as FadeAnimatedOverlay
                    overlay.findViewById<TextView>(R.id.caption).setText(getString(R.string.removed_watch))
                    (this@MarketplaceFragment.activity?.window?.decorView as ViewGroup).addView(overlay)
                    overlay.startFadeAnimation()

                    // Breaking right after the remove or set keeps the for-each loop from
                    // continuing over a list it has just changed.
                    for (item in items) {
                        if (id == item.id) {
                            if (view!!.findViewById<TabLayout>(R.id.tabLayout).getSelectedTabPosition() == 1) {
                                items.remove(item)
                            } else {
                                items.set(items.indexOf(item), this)
                            }
                            recycler?.adapter?.notifyDataSetChanged()
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the given item with the reason code chosen in the popup menu, then removes the row
     * with the same id. On failure the row stays and the error is shown.
     */
    private inner class DeleteTask(
        private val marketplaceItem: MarketplaceItem,
        private val watchAction: Int
    ) : AsyncTask<Void, Void, Void>() {
        private var exception: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): Void? {
            // The request returns nothing, so result stays null and only exception matters.
            var result: Void? = null
            try {
                MySeatApiClient.getInstanceWithTask(context, this).removeMarketplaceItem(marketplaceItem, watchAction)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                exception = e
            }
            return result
        }

        override fun onPostExecute(result: Void?) {
            deleteTask = null
            exception?.apply {
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", DeleteDismissListener)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } ?: run {
                for (item in items) {
                    if (marketplaceItem.id == item.id) {
                        items.remove(item)
                        recycler?.adapter?.notifyDataSetChanged()
                        break
                    }
                }
            }
        }
    }

    /**
     * Reloads the selected tab on login or logout with clearFirst true. This switches the watched
     * and own-ads tabs between their login prompt and their data.
     */
    private inner class LoginStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadItems(tabLayout.getSelectedTabPosition(), true, searchView.getQuery())
        }
    }

    /**
     * Asks the user to log in. The Login button opens LoginSignupActivity with requestCode 1 as an
     * extra but does not wait for a result, so onActivityResult is not reached from here.
     */
    private fun showLoginDialog() {
        val alertDialogBuilder = AlertDialog.Builder(getContext())
        alertDialogBuilder.setTitle("Login")
            .setMessage(getContext()!!.getString(R.string.login_message))
            .setPositiveButton("Login") { _, _ ->
                val intent = Intent(context, LoginSignupActivity::class.java)
                intent.putExtra("requestCode", 1)
                startActivity(intent)
            }
            .setNegativeButton("Cancel", null)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Each dismiss listener below only cancels its dialog. They are separate objects but behave
     * the same.
     */
    private object LoadItemsDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object LoadMoreDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object WatchDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object UnwatchDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object DeleteDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }
}
