/*
 * Shows the logged-in user's friends and pending friend requests in a sectioned, searchable
 * RecyclerView, and lets pending requests be accepted or denied. onViewCreated installs the
 * adapter and search listeners and calls reloadFriends, which starts FriendsLoadTask. When that
 * task finishes, it sorts users into friendSections and runs the adapter's filter with the current
 * query. The filter then publishes friendsFiltered, which is what the adapter renders. Accept and
 * deny tasks call the API and reload on success, and logout or login broadcasts, received between
 * onCreate and onDestroy, also trigger a reload.
 */
package com.veltavo.android

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Refreshable
import com.veltavo.android.model.User
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.user.UserProfileActivity
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.prefs.LogoImageLoader
import com.veltavo.gherbo.R as AppR
import com.veltavo.ingame.R

class ConnectionsFragment : Fragment(), Refreshable {

    /**
     * Each task field holds at most one running task of its kind: starting a new one cancels the
     * previous one, onPostExecute clears the field, and onDestroy cancels whatever is still
     * running.
     */
    private var friendsTask: ConnectionsFragment.FriendsLoadTask? = null
    private var acceptTask: ConnectionsFragment.AcceptFriendTask? = null
    private var denyTask: ConnectionsFragment.DenyFriendTask? = null
    /**
     * True only after a successful load. getItemCount uses it to choose between a footer-only list
     * and the full sectioned list, and the footer uses it to choose between the no-connections and
     * retry states.
     */
    private var friendsLoaded = false
    /**
     * Set while the search view is seen expanded, so that updateSearchState and collapseSearch
     * clear and collapse the search only when it was actually open.
     */
    private var searchWasOpen = false

    // Section 0 holds pending requests, sections 1..26 the friends by initial letter A-Z
    private var friendSections: Array<ArrayList<User>> = Array(27, { ArrayList<User>() })
    /**
     * The data the adapter actually renders. Only publishResults replaces it, so after
     * friendSections changes the filter must run again before the list shows the change. With a
     * blank query it is the same array object as friendSections.
     */
    private var friendsFiltered: Array<ArrayList<User>> = Array(27, { ArrayList<User>() })

    /**
     * Only records a screen view and does not reload the list.
     */
    override fun refresh() {
        Analytics.trackScreen("Connections")
    }

    /**
     * On the transition from open to closed, the query is cleared without submitting and the view
     * is collapsed. While the item is open, the flag is set only if the SearchView is expanded.
     */
    fun updateSearchState(isSearchActionItemOpen: Boolean) {
        if (searchWasOpen && !isSearchActionItemOpen) {
            searchWasOpen = false
            requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)
            requireView().findViewById<SearchView>(R.id.searchView).setIconified(true)
        }
        if (isSearchActionItemOpen) {
            if (!requireView().findViewById<SearchView>(R.id.searchView).isIconified()) {
                searchWasOpen = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both actions reach SessionReceiver. Registration here on the activity must stay paired
        // with the unregister call in onDestroy.
        val filter = IntentFilter()
        filter.addAction("com.veltavo.android.logout")
        filter.addAction("com.veltavo.android.login_signup")
        activity?.registerReceiver(sessionReceiver, filter)
    }

    private val sessionReceiver: BroadcastReceiver = SessionReceiver()

    private inner class SessionReceiver : BroadcastReceiver() {

        // Broadcasts can arrive while the fragment has no view. reloadFriends calls requireView
        // and would throw then, so it is skipped.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (view != null) {
                reloadFriends()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(AppR.layout.fragment_connections, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        friendsTask?.cancel(true)
        acceptTask?.cancel(true)
        denyTask?.cancel(true)
        activity?.unregisterReceiver(sessionReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must be installed before reloadFriends, because later code casts
        // recycler.adapter and calls notifyDataSetChanged on it.
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = ConnectionsRecyclerAdapter()

        // Both submit and every text change re-filter, so the list narrows as the user types.
        // Filtering runs asynchronously and results are applied in publishResults.
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                (recyclerView.adapter as ConnectionsRecyclerAdapter).getFilter().filter(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                (recyclerView.adapter as ConnectionsRecyclerAdapter).getFilter().filter(newText)
                return true
            }
        })
        // A tap anywhere on the collapsed SearchView expands it.
        requireView().findViewById<SearchView>(R.id.searchView).setOnClickListener(View.OnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).setIconified(false)
        })

        reloadFriends()
    }

    /**
     * When logged in, replaces any running load with a new one for the current user id, and the
     * list changes only when that task finishes. When logged out, it clears the data and
     * friendsLoaded so the adapter binds only the footer, which then shows the logged-out layout.
     */
    fun reloadFriends() {
        if (MySeatApi.getInstance(context).isLoggedIn()) {
            requireView().findViewById<SearchView>(R.id.searchView).setVisibility(View.VISIBLE)
            friendsTask?.cancel(true)
            friendsTask = FriendsLoadTask(MySeatApi.getInstance(context).getUserId())
            friendsTask?.execute()
        } else {
            requireView().findViewById<SearchView>(R.id.searchView).setVisibility(View.GONE)
            friendsLoaded = false
            // friendsFiltered keeps its old contents, but with friendsLoaded false getItemCount
            // returns 1, so only the footer row is bound.
            friendSections = Array(27, { ArrayList<User>() })
            requireView().findViewById<SearchView>(R.id.searchView).setVisibility(View.GONE)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
            recyclerView.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The same clear-and-collapse as in updateSearchState, for callers that only want search
     * closed.
     */
    fun collapseSearch() {
        if (searchWasOpen) {
            searchWasOpen = false
            requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)
            requireView().findViewById<SearchView>(R.id.searchView).setIconified(true)
        }
    }

    /**
     * Common base type so one adapter can return header, user and footer holders.
     */
    internal abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal inner class SectionHeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bindTitle(sectionTitle: String) {
            itemView.findViewById<TextView>(R.id.sectionTitle).setText(sectionTitle)
        }
    }

    internal inner class FriendViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Used for both friend and pending rows. The Accept and Deny listeners are set only when
         * the inflated layout contains those buttons, hence the null checks.
         */
        fun bind(user: User) {
            // Without a picture the default avatar is used. Otherwise getBestImage picks an image
            // for the avatar view's layout width and height, and that image's URL is loaded.
            val avatarLoader = when (user.picture) {
                null -> LogoImageLoader.withResource(context, AppR.drawable.default_avatar)
                else -> {
                    val avatarImage = user.picture.getBestImage(itemView.findViewById<ImageView>(R.id.avatar).getLayoutParams().width, itemView.findViewById<ImageView>(R.id.avatar).getLayoutParams().height)
                    LogoImageLoader.withUrl(context, avatarImage.sourceURL)
                }
            }
            avatarLoader.loadInto(itemView.findViewById<ImageView>(R.id.avatar))
            itemView.findViewById<TextView>(R.id.name).setText(user.name)
            when (val headline = user.headline) {
                // Visibility is set in both branches because recycled views keep the state of the
                // user bound before.
                null, "" -> itemView.findViewById<TextView>(R.id.headline).setVisibility(View.GONE)
                else -> {
                    itemView.findViewById<TextView>(R.id.headline).setVisibility(View.VISIBLE)
                    itemView.findViewById<TextView>(R.id.headline).setText(headline)
                }
            }
            if (itemView.findViewById<TextView>(R.id.btnAccept) != null) {
                itemView.findViewById<TextView>(R.id.btnAccept).setOnClickListener(View.OnClickListener {
                    // A new accept cancels any earlier accept still running, so only the latest
                    // click's result reaches onPostExecute.
                    acceptTask?.cancel(true)
                    acceptTask = AcceptFriendTask(user)
                    acceptTask?.execute()
                })
            }
            if (itemView.findViewById<TextView>(R.id.btnDeny) != null) {
                itemView.findViewById<TextView>(R.id.btnDeny).setOnClickListener(View.OnClickListener {
                    denyTask?.cancel(true)
                    denyTask = DenyFriendTask(user)
                    denyTask?.execute()
                })
            }
            // Tapping the row opens the profile screen with this user passed as a Parcelable
            // extra.
            itemView.setOnClickListener(View.OnClickListener {
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra("user", user as Parcelable)
                startActivity(intent)
            })
        }

    }

    /**
     * The last row of the list. It fills the screen for the logged-out and empty states and
     * collapses to zero size otherwise.
     */
    internal inner class FooterViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bind() {
            itemView.findViewById<TextView>(R.id.btnLoginSignup).setOnClickListener(View.OnClickListener {
                val intent = Intent(activity, LoginSignupActivity::class.java)
                intent.putExtra("requestCode", 1)
                startActivityForResult(intent, 1)
            })
            // Counts every section of friendSections, pending included, before filtering. A search
            // with no matches therefore keeps the footer collapsed. Example: 2 pending plus 3
            // friends gives 5, so the footer is hidden.
            val connectionCount = friendSections.fold(0, { t, sectionFriends -> t + sectionFriends.size })
            if (!MySeatApi.getInstance(context).isLoggedIn()) {
                itemView.setVisibility(View.VISIBLE)
                itemView.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
                itemView.findViewById<LinearLayout>(R.id.layoutNoConnections).setVisibility(View.GONE)
                itemView.findViewById<LinearLayout>(R.id.layoutLoggedOut).setVisibility(View.VISIBLE)
            } else if (connectionCount == 0) {
                itemView.setVisibility(View.VISIBLE)
                itemView.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT))
                itemView.findViewById<LinearLayout>(R.id.layoutLoggedOut).setVisibility(View.GONE)
                // With zero connections, friendsLoaded separates a successful empty load (hide
                // search, show no-connections) from a failed or unfinished one (keep search, show
                // retry).
                if (friendsLoaded) {
                    requireView().findViewById<SearchView>(R.id.searchView).setVisibility(View.GONE)
                    itemView.findViewById<LinearLayout>(R.id.layoutNoConnections).setVisibility(View.VISIBLE)
                    itemView.findViewById<Button>(R.id.btnRetry).setVisibility(View.GONE)
                } else {
                    requireView().findViewById<SearchView>(R.id.searchView).setVisibility(View.VISIBLE)
                    itemView.findViewById<LinearLayout>(R.id.layoutNoConnections).setVisibility(View.GONE)
                    itemView.findViewById<Button>(R.id.btnRetry).setVisibility(View.VISIBLE)
                }
            } else {
                itemView.setVisibility(View.GONE)
                // GONE plus zero-size layout params keep the hidden footer from taking space.
                itemView.setLayoutParams(RelativeLayout.LayoutParams(0, 0))
            }
        }

        init {
            // init runs once per holder, so the tint and the retry listener are set once rather
            // than on every bind.
            val retryDrawable = DrawableTinter.tint(itemView.findViewById<Button>(R.id.btnRetry).compoundDrawables[0], resources.getColor(AppR.color.theme_primary))
            itemView.findViewById<Button>(R.id.btnRetry).setCompoundDrawablesWithIntrinsicBounds(retryDrawable, null, null, null)
            itemView.findViewById<Button>(R.id.btnRetry).setOnClickListener(View.OnClickListener {
                // The retry button hides itself before reloading. bind shows it again if the load
                // fails and the footer is rebound.
                itemView.findViewById<Button>(R.id.btnRetry).setVisibility(View.GONE)
                reloadFriends()
            })
        }
    }

    /**
     * Flattens friendsFiltered into rows: for each of the 27 sections a header followed by its
     * users, then one footer. Headers of empty sections are still counted as rows but are bound at
     * zero size.
     */
    private inner class ConnectionsRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>(), Filterable {

        private val headerViewType = 0
        private val friendViewType = 1
        private val footerViewType = 2
        private val pendingViewType = 3

        /**
         * Maps an adapter position to (section, row), where row 0 is the section header and row k
         * is the k-th user. Example: 2 pending users and 1 friend under A give positions 0 to 4 as
         * (0,0), (0,1), (0,2), (1,0), (1,1). Any position past the user rows, such as the footer,
         * maps to (0,0). The whole list is rebuilt on every call.
         */
        fun indexPathFor(position: Int): Pair<Int, Int> {
            var i = 0
            val indexPaths = ArrayList<Pair<Int, Int>>()
            i = 0
            while (i < friendsFiltered.size) {
                indexPaths.add(Pair(i, 0))
                for (all in friendsFiltered[i]) {
                    // The 1-based row comes from indexOf, which finds the user's first equal entry
                    // in the section.
                    indexPaths.add(Pair(i, friendsFiltered[i].indexOf(all)+1))
                }
                i++
            }
            val indexPath: Pair<Int, Int> = when {
                position < indexPaths.size -> indexPaths[position]
                else -> Pair(0, 0)
            }
            return indexPath
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // A position resolves to a section and a 1-based row, then binding is chosen by view
            // type.
            val indexPath = indexPathFor(position)
            val headerIndex = indexPath.first

            when (getItemViewType(position)) {
                headerViewType -> {
                    when (headerIndex) {
                        0 -> {
                            holder as SectionHeaderViewHolder
                            holder.bindTitle(getString(AppR.string.pending))
                        }
                        else -> {
                            holder as SectionHeaderViewHolder
                            // Section 1 gives 'A' and section 26 gives 'Z'.
                            holder.bindTitle( ('A' + (headerIndex - 1)).toString())
                        }
                    }
                    // Every header is bound, but one whose section is empty in friendsFiltered
                    // collapses to zero size. Only sections with users show a title.
                    if (friendsFiltered.get(headerIndex).size == 0) {
                        holder.itemView.visibility = View.GONE
                        val layoutParams = LinearLayout.LayoutParams(0, 0)
                        holder.itemView.layoutParams = layoutParams
                    } else {
                        holder.itemView.visibility = View.VISIBLE
                        val layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT)
                        holder.itemView.layoutParams = layoutParams
                    }
                }
                friendViewType, pendingViewType -> {
                    val rowIndex = indexPath.second
                    holder as FriendViewHolder
                    // rowIndex counts the header as 0, so the user's list index is one less.
                    val user = friendsFiltered[headerIndex][rowIndex-1]
                    holder.bind(user)
                }
                else -> {
                    holder as FooterViewHolder
                    holder.bind()
                }
            }
        }

        /**
         * Friend and pending rows share FriendViewHolder but inflate different layouts. Any view
         * type other than the first three becomes the footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            when (viewType) {
                headerViewType -> {
                    val headerView = activity!!.layoutInflater.inflate(AppR.layout.row_connections_header,
                            parent, false)
                    return SectionHeaderViewHolder(headerView)
                }
                friendViewType -> {
                    val friendView = activity!!.layoutInflater.inflate(AppR.layout.row_connections_friend,
                            parent, false)
                    return FriendViewHolder(friendView)
                }
                pendingViewType -> {
                    val friendView = activity!!.layoutInflater.inflate(AppR.layout.row_connections_pending,
                            parent, false)
                    return FriendViewHolder(friendView)
                }
                else -> {
                    val footerView = activity!!.layoutInflater.inflate(AppR.layout.row_connections_footer,
                            parent, false)
                    return FooterViewHolder(footerView)
                }
            }
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Each getFilter call makes a new Filter, and that Filter reuses this one results
                 * object for every pass it runs.
                 */
                private val results: Filter.FilterResults = Filter.FilterResults()

                /**
                 * Runs on the Filter's worker thread; publishResults then applies the result and
                 * refreshes the list on the main thread. A blank query shows friendSections
                 * itself, not a copy. A
                 * non-blank query does a case-insensitive substring match on the name, and each
                 * match stays in its original section.
                 */
                override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                    val filtered: Array<ArrayList<User>>
                    if (constraint == null || constraint.isBlank()) {
                        filtered = friendSections
                    } else {
                        filtered = Array(27, { ArrayList<User>() })
                        var section = 0
                        while (section < friendSections.size) {
                            for (friend in friendSections[section]) {
                                // Both sides are lowercased for each friend. Example: the query
                                // "ann" matches "Joanna", which lowercases to "joanna".
                                if (friend.name.toLowerCase().contains(constraint.toString().toLowerCase()))
                                    filtered[section].add(friend)
                            }
                            ++section
                        }
                    }
                    results.values = filtered
                    return results
                }

                override fun publishResults(constraint: CharSequence?, filterResults: Filter.FilterResults?) {
                    @Suppress("UNCHECKED_CAST")
                    (filterResults?.values as? Array<ArrayList<User>>)?.let { friendsFiltered = it }
                    notifyDataSetChanged()
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The last position is always the footer. Any other row 0 is a header, section 0 rows
            // are pending requests, and all other rows are friends.
            if (position == itemCount-1) {
                return footerViewType
            } else {
                if (indexPathFor(position).second == 0) {
                    return headerViewType
                } else {
                    if (indexPathFor(position).first == 0) {
                        return pendingViewType
                    } else {
                        return friendViewType
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // Before a successful load there is only the footer.
            var rows = 1
            if (friendsLoaded) {
                rows = 28 // One header for each letter of the alphabet, one for pending connections, plus the footer
                // Example: 2 pending users and 3 friends give 28 + 5 = 33 rows.
                for (connection in friendsFiltered) {
                    rows += connection.size
                }
            }
            return rows
        }

    }

    /**
     * Fetches the user's friends and pending requests off the main thread, then rebuilds the
     * sections on the main thread.
     */
    inner class FriendsLoadTask(private val userId: Long) : AsyncTask<Void, Void, List<User>?>() {

        private var error: MySeatApiException? = null

        /**
         * Failures are stored in error instead of thrown, so onPostExecute can report them.
         */
        override fun doInBackground(vararg params: Void): List<User>? {
            try {
                return MySeatApi.getInstanceWithTask(context, this).getUsers(userId, "friends", true)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                error = e
                return null
            }

        }

        /**
         * Clears friendsTask first so a later reloadFriends starts fresh. Results are dropped if
         * the view is gone, because everything after this point needs requireView.
         */
        override fun onPostExecute(friends: List<User>?) {
            friendsTask = null
            if (view == null) {
                return
            }
            // On an error, shows the message, marks the data as not loaded and re-filters, leaving
            // the footer in its retry state. The friends branch runs only when there was no error;
            // the error branch's last call returns Unit, so the elvis never falls through.
            error?.let {
                val errorBuilder = AlertDialog.Builder(context)
                errorBuilder.setMessage(it.message)
                        .setCancelable(false)
                        .setPositiveButton("OK", CancelDialogListener)
                val theErrorDialog = errorBuilder.create()
                theErrorDialog.show()

                friendsLoaded = false
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                (recyclerView.adapter as Filterable).getFilter().filter(requireView().findViewById<SearchView>(R.id.searchView).getQuery())

            } ?: friends?.let {
                friendSections = Array(27, { ArrayList<User>() })
                // Users are sorted case-insensitively first so each section is in name order.
                // Pending requests go to section 0, friends go by first letter, and any other
                // relationship is dropped.
                for (user in friends.sortedWith(NameComparator())) {
                    if (user.relationship == "pending_friend") {
                        friendSections[0].add(user)
                    } else if (user.relationship == "friend") {
                        // An empty name is skipped. Example: 'm' minus 'a' is 12, so the user goes
                        // to section 13. A digit or any character before 'a' gives a negative
                        // value and is skipped, as is anything past 'z'.
                        val initial = user.name.firstOrNull()?.toLowerCase() ?: continue
                        val sectionNum = initial - 'a'
                        if (sectionNum < 0 || sectionNum + 1 >= friendSections.size) {
                            continue
                        }
                        friendSections[sectionNum+1].add(user)
                    }
                }
                // Re-running the filter with the current query is what copies the new sections
                // into friendsFiltered and refreshes the list.
                friendsLoaded = true
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)
                (recyclerView.adapter as Filterable).getFilter().filter(requireView().findViewById<SearchView>(R.id.searchView).getQuery())
            }

        }
    }

    /**
     * Accepts one pending request in the background, returning any API exception as the result
     * instead of throwing it.
     */
    private inner class AcceptFriendTask(private val friend: User) : AsyncTask<Void, Void, MySeatApiException?>() {

        override fun doInBackground(vararg params: Void): MySeatApiException? {
            return try {
                MySeatApi.getInstanceWithTask(activity, this).addFriend2(friend)
                null
            } catch (e: MySeatApiException) {
                e
            }
        }

        override fun onPostExecute(e: MySeatApiException?) {
            acceptTask = null
            // A failure shows the message. A success reloads the list only if the view still
            // exists.
            if (e != null) {
                AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(e.message)
                        .setPositiveButton("OK", null)
                        .show()
            } else if (view != null) {
                reloadFriends()
            }
        }

    }

    /**
     * Denies one pending request the same way AcceptFriendTask accepts one, via removeFriend.
     */
    private inner class DenyFriendTask(private val friend: User) : AsyncTask<Void, Void, MySeatApiException?>() {

        override fun doInBackground(vararg params: Void): MySeatApiException? {
            return try {
                MySeatApi.getInstanceWithTask(activity, this).removeFriend(friend)
                null
            } catch (e: MySeatApiException) {
                e
            }
        }

        override fun onPostExecute(e: MySeatApiException?) {
            denyTask = null
            // The handling matches AcceptFriendTask: show the error, or reload when a view exists.
            if (e != null) {
                AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(e.message)
                        .setPositiveButton("OK", null)
                        .show()
            } else if (view != null) {
                reloadFriends()
            }
        }

    }

    /**
     * Compares lowercased names so case does not affect order: "alice" sorts before "Bob".
     */
    internal class NameComparator : Comparator<User> {

        override fun compare(user1: User, user2: User): Int {
            return user1.name.toLowerCase().compareTo(user2.name.toLowerCase())
        }
    }

    /**
     * One shared, stateless listener whose button cancels the dialog.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.cancel()
        }
    }
}
