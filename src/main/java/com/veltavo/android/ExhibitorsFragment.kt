/*
 * Shows a searchable, pull-to-refresh list of the current event's exhibitors and lets a logged-in
 * user star or unstar each one. reloadExhibitors starts LoadExhibitorsTask, which fetches off the
 * UI thread and then fills exhibitors with premium entries first and the rest by name. It then
 * re-runs the search view's query through the adapter's filter, which writes filteredExhibitors,
 * the list the adapter draws. The favourite and unfavourite tasks, and results returned from the
 * details screen, replace the entry with the same id and re-filter the same way. Login and logout
 * broadcasts trigger a fresh load.
 */
package com.veltavo.android

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Event
import com.veltavo.android.model.Exhibitor
import com.veltavo.android.model.Refreshable
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.FadeAnimatedOverlay
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_exhibitors.*
import kotlinx.android.synthetic.main.row_exhibitor.view.*

open class ExhibitorsFragment() : Fragment(), Refreshable {

    // The running load, if any. onPostExecute sets it back to null, so onDestroy and the next
    // reload only cancel a live task.
    private var loadTask: LoadExhibitorsTask? = null
    // The pending favourite request. A new star tap cancels it before starting another, so at most
    // one runs at a time.
    private var favouriteTask: FavouriteTask? = null
    // The pending unfavourite request, kept under the same one-at-a-time rule as favouriteTask.
    private var unfavouriteTask: UnfavouriteTask? = null
    // Set only by updateSearchState(true) when the search view is already expanded. clearSearch
    // and updateSearchState(false) clear and collapse the view only while this is true.
    private var searchOpen: Boolean = false

    // The full list in display order: premium first, then the rest by name. Filtering reads from
    // it, and a changed copy of an exhibitor replaces its entry in place, matched by id.
    protected val exhibitors: MutableList<Exhibitor> = ArrayList()
    // Assigned only in publishResults, so any change to exhibitors reaches the screen only after a
    // filter pass.
    protected var filteredExhibitors: List<Exhibitor> = ArrayList()

    // Registered in onCreate for the logout and login_signup actions, so the list is fetched again
    // whenever either broadcast arrives.
    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadExhibitors()
        }
    }

    // Returns whether the API client reports a session. On false it also shows the login prompt,
    // so callers simply skip the action.
    private fun ensureLoggedIn(): Boolean {
        val api = MySeatApiClient.getInstance(context)
        val loggedIn = api.isLoggedIn()
        if (!loggedIn) {
            showLoginDialog()
        }
        return loggedIn
    }

    // The Login button starts LoginSignupActivity with a requestCode extra of 1. It uses
    // startActivity, so nothing comes back through onActivityResult from it.
    private fun showLoginDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Login")
                .setMessage(context!!.getString(R.string.login_message))
                .setPositiveButton("Login") { _, _ ->
                    val intent = Intent(context, LoginSignupActivity::class.java)
                    intent.putExtra("requestCode", 1)
                    startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
        val dialog = builder.create()
        dialog.show()
    }

    // Only records a screen view under "Dealers"; it does not reload any data.
    override fun refresh() {
        Analytics.trackScreen("Dealers")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_exhibitors, container, false)
    }

    // Rows open the details screen with startActivityForResult and request code 0. Any returned
    // intent carrying an "exhibitor" extra replaces the entry with the same id. Neither
    // requestCode nor resultCode is checked.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if(intent != null && intent.hasExtra("exhibitor")) {
            val exhibitor = intent.getParcelableExtra<Exhibitor>("exhibitor")

            for(e in exhibitors) {
                // indexOf finds the position by equality. The break stops at the first id match,
                // and the filter re-runs with the current query so the row is redrawn.
                if(exhibitor != null && exhibitor.id == e.id) {
                    exhibitors[exhibitors.indexOf(e)] = exhibitor
                    val adapter = recycler.adapter as Filterable
                    val filter = adapter.filter
                    filter.filter(searchView.query)
                    break
                }
            }
        }
    }

    // The receiver is registered on the host activity here and unregistered in onDestroy, so both
    // calls share the fragment's lifetime.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register for API authorization status broadcasts
        val filter = IntentFilter()
        filter.addAction("com.veltavo.android.logout")
        filter.addAction("com.veltavo.android.login_signup")
        activity?.registerReceiver(authReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling with AsyncTask means onCancelled runs instead of onPostExecute, so no task
        // touches views or the lists after destruction.
        loadTask?.cancel(true)
        favouriteTask?.cancel(true)
        unfavouriteTask?.cancel(true)

        activity?.unregisterReceiver(authReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty because filteredExhibitors is empty until the first filter pass
        // publishes.
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = ExhibitorAdapter()
        // Both callbacks run the same filter, so results follow each keystroke as well as a
        // submit. Returning true marks the event as handled.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String?): Boolean {
                val adapter = recycler.adapter as Filterable
                val filter = adapter.filter
                filter.filter(query)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                val adapter = recycler.adapter as Filterable
                val filter = adapter.filter
                filter.filter(query)
                return true
            }
        })
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                reloadExhibitors()
            }
        })
        // The refresh spinner cycles through these two colours.
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.swipe_refresh_1),
                resources.getColor(R.color.swipe_refresh_2))

        // A tap anywhere on the collapsed search view expands it, not just a tap on its icon.
        searchView.setOnClickListener {
            searchView.isIconified = false
        }

        // Tint the compound drawable
        var errorIcon = btnRetry.compoundDrawables[0]
        // Index 0 is the left compound drawable. It is tinted and set back because changing the
        // local copy alone would not redraw the button.
        errorIcon = DrawableTinter.tint(errorIcon, resources.getColor(R.color.theme_primary))
        btnRetry.setCompoundDrawablesWithIntrinsicBounds(errorIcon, null, null, null)

        // The retry button hides itself and shows the spinner before reloading. The load's
        // onPostExecute stops the spinner and shows the button again if the fetch fails.
        btnRetry.setOnClickListener {
            btnRetry.visibility = View.GONE
            swipeRefresh.isRefreshing = true
            reloadExhibitors()
        }

        // Loads on every view creation, including when the view is recreated after being torn
        // down.
        reloadExhibitors()
    }

    // Open so subclasses can change how loading works. Cancelling first keeps an older, cancelled
    // load from applying its result over a newer one.
    open fun reloadExhibitors() {
        loadTask?.cancel(true)
        loadTask = LoadExhibitorsTask()
        loadTask!!.execute()
    }

    fun clearSearch() {
        if (searchOpen) {
            searchOpen = false
            searchView.setQuery("", false)
            searchView.isIconified = true
        }
    }

    // Passing false clears and collapses the view only if it was marked open. Passing true marks
    // it open only when the view is already expanded, so a true call while the view is iconified
    // changes nothing.
    fun updateSearchState(open: Boolean) {
        if (searchOpen && !open) {
            searchOpen = false
            searchView.setQuery("", false)
            searchView.isIconified = true
        }
        if (open) {
            if (!searchView.isIconified) {
                searchOpen = true
            }
        }
    }

    // Its result is null when the request failed. In that case error holds the exception, and
    // onPostExecute branches on error first.
    private inner class LoadExhibitorsTask : AsyncTask<Void, Void, List<Exhibitor>>() {

        private var error: MySeatApiException? = null

        /**
         * Takes the first of the current events, fetched using the app's version code, and cast to
         * Event. It then requests that event's exhibitors. Only MySeatApiException is caught, and
         * it is stored instead of thrown.
         */
        override fun doInBackground(vararg params: Void?): List<Exhibitor>? {
            try {
                val games = MySeatApiClient.getInstanceWithTask(context, this).getCurrentEvents(GameConfig.getVersionCode(context)).first as Event
                val gameId = games.id
                return MySeatApiClient.getInstanceWithTask(context, this).getExhibitors(gameId)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                error = e
            }
            return null
        }

        /**
         * Views are reached through safe calls because the fragment's view may already be gone
         * when the task finishes.
         */
        override fun onPostExecute(results: List<Exhibitor>?) {
            loadTask = null
            swipeRefresh?.isRefreshing = false

            // On failure the list is emptied and re-filtered, so the screen shows no rows, only
            // the retry button.
            if (error != null) {
                btnRetry?.visibility = View.VISIBLE
                this@ExhibitorsFragment.exhibitors.clear()

                // With no adapter, it returns without filtering; exhibitors has still been
                // updated.
                val adapter = recycler?.adapter as? Filterable ?: return
                val filter = adapter.filter
                filter.filter(searchView.query)
            } else if (results != null) {
                // Example: [Zed basic, Acme premium, beta basic, Omni premium] becomes Acme, Omni
                // (server order kept), then beta, Zed (names compared case-insensitively).
                val premiumExhibitors = results.filter { e: Exhibitor -> e.isPremium }.toList()
                val basicExhibitors = results.filterNot { e: Exhibitor -> e.isPremium }.sortedWith(NameComparator())

                exhibitors.clear()
                exhibitors.addAll(premiumExhibitors)
                exhibitors.addAll(basicExhibitors)

                val adapter = recycler?.adapter as? Filterable ?: return
                val filter = adapter.filter
                filter.filter(searchView.query)
            }
        }
    }

    // Sends a favourite request for one exhibitor and expects the server's updated copy back.
    private inner class FavouriteTask(private val exhibitor: Exhibitor) : AsyncTask<Void, Void, Exhibitor>() {

        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): Exhibitor? =
                try {
                    MySeatApiClient.getInstanceWithTask(context, this).favoriteExhibitor(exhibitor)
                } catch(e: MySeatApiException) {
                    e.printStackTrace()
                    error = e
                    null
                }

        /**
         * Clears favouriteTask first so the next tap does not cancel a finished task. Errors show
         * the exception's message in a dialog that cannot be cancelled and closes only through OK.
         */
        override fun onPostExecute(exhibitor: Exhibitor?) {
            favouriteTask = null

            if(error != null) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(error!!.message).setCancelable(false).setPositiveButton("OK") { di, _ -> di.cancel() }
                val dialog = builder.create()
                dialog.show()
            } else if(exhibitor != null) {
                // Confirms only when the returned copy is actually favourited. It adds a
                // FadeAnimatedOverlay with the exhibitor's name to the window's decor view, with a
                // fade delay of 4000, then starts its animation.
                if(exhibitor.favourited) {
                    val dialogParent = activity!!.layoutInflater.inflate(R.layout.layout_favourite_confirmation, null)
                    val dialog = dialogParent as FadeAnimatedOverlay
                    dialog.setFadeDelay(4000)

                    val lblName = dialogParent.findViewById<TextView>(R.id.lblExhibitorName)
                    lblName.text = exhibitor.name
                    val rootView = activity!!.window.decorView as ViewGroup
                    rootView.addView(dialogParent)

                    dialog.startFadeAnimation()
                }

                // Replaces the stale entry by id and re-filters, so the star and the click
                // handlers rebind with the new copy.
                for(curr in exhibitors) {
                    if(exhibitor.id == curr.id) {
                        exhibitors[exhibitors.indexOf(curr)] = exhibitor
                        val adapter = recycler?.adapter as? Filterable ?: return
                        val filter = adapter.filter
                        filter.filter(searchView.query)
                        break
                    }
                }
            }
        }
    }

    // Mirrors FavouriteTask for removing a favourite, but shows no confirmation overlay on
    // success.
    private inner class UnfavouriteTask(private val exhibitor: Exhibitor) : AsyncTask<Void, Void, Exhibitor>() {

        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): Exhibitor? =
                try {
                    MySeatApiClient.getInstanceWithTask(context, this).unfavoriteExhibitor(exhibitor)
                } catch(e: MySeatApiException) {
                    e.printStackTrace()
                    error = e
                    null
                }

        /**
         * Updates the list only when the request succeeded and a copy came back. Errors reuse the
         * same non-cancellable dialog as a failed favourite.
         */
        override fun onPostExecute(exhibitor: Exhibitor?) {
            unfavouriteTask = null

            if(error != null) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(error!!.message).setCancelable(false).setPositiveButton("OK") { di, _ -> di.cancel() }
                val dialog = builder.create()
                dialog.show()
            } else if(exhibitor != null) {
                for(curr in exhibitors) {
                    if(exhibitor.id == curr.id) {
                        exhibitors[exhibitors.indexOf(curr)] = exhibitor
                        val adapter = recycler?.adapter as? Filterable ?: return
                        val filter = adapter.filter
                        filter.filter(searchView.query)
                        break
                    }
                }
            }
        }
    }

    // Orders by lowercased name in the default locale. Both names must be non-null.
    private class NameComparator : Comparator<Exhibitor> {
        override fun compare(p0: Exhibitor, p1: Exhibitor): Int = compareValues(p0.name!!.toLowerCase(), p1.name!!.toLowerCase())
    }

    // Every field is set on every bind, because recycled rows keep the previous exhibitor's state.
    inner class ExhibitorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(exhibitor: Exhibitor) {
            itemView.findViewById<TextView>(R.id.name).text = exhibitor.name
            // A null or empty headline hides the line, so the row closes up around it.
            if(exhibitor.headline != null && exhibitor.headline != "") {
                itemView.headline.visibility = View.VISIBLE
                itemView.headline.text = exhibitor.headline
            }
            else {
                itemView.headline.visibility = View.GONE
            }

            // The booth text is set only when a booth is present and GameConfig.isTestServer is
            // true. Otherwise the text is cleared, but the view stays visible.
            if(exhibitor.booth != null && exhibitor.booth != "" && GameConfig.isTestServer(context)) {
                val boothString = getString(R.string.booth_number)
                itemView.booth.text = String.format(boothString, exhibitor.booth)
            }
            else {
                itemView.booth.text = null
            }

            // Premium takes precedence over sponsor. The two share one tag container, with
            // different text and tint.
            if(exhibitor.isPremium) {
                itemView.premiumTag.text = getString(R.string.premium)
                itemView.premiumTagContainer.visibility = View.VISIBLE
                itemView.premiumTagContainer.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.theme_primary)
            }
            else if(exhibitor.isSponsor) {
                itemView.premiumTag.text = getString(R.string.sponsor)
                itemView.premiumTagContainer.visibility = View.VISIBLE
                itemView.premiumTagContainer.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.scme_red1)
            }
            else {
                itemView.premiumTagContainer.visibility = View.GONE
            }

            // All sport icons are reset to hidden first, then shown per category. Only these seven
            // exact lowercase names show an icon, and any other category shows nothing.
            itemView.football.visibility = View.GONE
            itemView.basketball.visibility = View.GONE
            itemView.baseball.visibility = View.GONE
            itemView.soccer.visibility = View.GONE
            itemView.hockey.visibility = View.GONE
            itemView.otherSports.visibility = View.GONE
            itemView.other.visibility = View.GONE

            for(category in exhibitor.categories) {
                when(category.name) {
                    "football" -> itemView.football.visibility = View.VISIBLE
                    "basketball" -> itemView.basketball.visibility = View.VISIBLE
                    "baseball" -> itemView.baseball.visibility = View.VISIBLE
                    "soccer" -> itemView.soccer.visibility = View.VISIBLE
                    "hockey" -> itemView.hockey.visibility = View.VISIBLE
                    "other sports" -> itemView.otherSports.visibility = View.VISIBLE
                    "other" -> itemView.other.visibility = View.VISIBLE
                }
            }

            // With a picture, it asks for the best image at 200 by 200 and loads it through
            // Picasso with a placeholder. Without one, the logo is hidden.
            if(exhibitor.picture == null) {
                itemView.logo.visibility = View.GONE
            }
            else {
                itemView.logo.visibility = View.VISIBLE
                val picture = exhibitor.picture!!.getBestImage(200, 200)
                Picasso.get().load(picture.sourceURL).placeholder(R.drawable.placeholder).into(itemView.logo)
            }

            if(exhibitor.favourited) itemView.iconFavourite.setImageDrawable(activity!!.getDrawable(R.drawable.star_full))
            else itemView.iconFavourite.setImageDrawable(activity!!.getDrawable(R.drawable.star_empty))

            // The tap is ignored unless logged in. It acts on the exhibitor captured at bind time,
            // which stays current because every update re-filters and rebinds the row.
            itemView.iconFavourite.setOnClickListener {
                if(ensureLoggedIn()) {
                    if(exhibitor.favourited) {
                        unfavouriteTask?.cancel(true)
                        unfavouriteTask = UnfavouriteTask(exhibitor)
                        unfavouriteTask!!.execute()
                    } else {
                        favouriteTask?.cancel(true)
                        favouriteTask = FavouriteTask(exhibitor)
                        favouriteTask!!.execute()
                    }
                }
            }

            // Request code 0 brings the edited exhibitor back through onActivityResult, which
            // merges it by id.
            itemView.setOnClickListener{
                val intent = Intent(context, ExhibitorDetailsActivity::class.java)
                intent.putExtra("exhibitor", exhibitor as Parcelable)
                startActivityForResult(intent, 0)
            }
        }
    }

    // Reads filteredExhibitors directly. getFilter builds a new ExhibitorFilter on each call, and
    // every caller in this class uses it straight away.
    private inner class ExhibitorAdapter() : RecyclerView.Adapter<ExhibitorViewHolder>(), Filterable {

        override fun getItemCount() = filteredExhibitors.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExhibitorViewHolder {
            val inflater = activity!!.layoutInflater
            val view = inflater.inflate(R.layout.row_exhibitor, parent, false)
            return ExhibitorViewHolder(view)
        }

        override fun onBindViewHolder(holder: ExhibitorViewHolder, position: Int) {
            holder.bind(filteredExhibitors!!.get(position))
        }

        override fun getFilter(): Filter {
            return ExhibitorFilter()
        }

        inner class ExhibitorFilter(): Filter() {

         /**
          * Each filter instance reuses this one holder. Only values is set, and publishResults
          * reads only values.
          */
         private val results: FilterResults = FilterResults()

            /**
             * Android's Filter calls this on a worker thread. A non-blank query keeps an exhibitor
             * when its name, any tag name or any category name contains the query,
             * case-insensitively. Example: "BALL" keeps an exhibitor in the basketball category
             * even if its name lacks it.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filtered: List<Exhibitor>
                // When the input is empty
                if (constraint == null || constraint.isBlank()) {
                    // A blank or null query shows every exhibitor, so the result is the same
                    // list object as exhibitors rather than a copy, and later edits to
                    // exhibitors show through it directly.
                    filtered = exhibitors
                }
                // When the input is NOT empty
                else {
                    filtered = ArrayList<Exhibitor>()
                    for (e in exhibitors) {
                        // Name, tag and category must all be non-null for the lowercase
                        // comparison.
                        var matches = (e.name!!.toLowerCase().contains(constraint.toString().toLowerCase()))

                        for(tag in e.tags) {
                            if(tag.name!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                                matches = (matches || true)
                        }

                        for(category in e.categories) {
                            if(category.name!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                                matches = (matches || true)
                        }

                        if (matches) {
                            (filtered as ArrayList<Exhibitor>).add(e)
                        }
                    }
                }

                // The matches keep the order of exhibitors, so premium-first ordering survives a
                // search.
                results.values = filtered
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The adapter reads filteredExhibitors directly, so the results are stored there
                // on the UI thread before a full redraw.
                @Suppress("UNCHECKED_CAST")
                filteredExhibitors = results?.values as? List<Exhibitor> ?: filteredExhibitors
                this@ExhibitorAdapter.notifyDataSetChanged()
            }
        }
    }
}
