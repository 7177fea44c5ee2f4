/*
 * Shows a team's scheduled appearances and concerts in two tabbed, scrolling lists, fetched page
 * by page from MySeatApiClient. onViewCreated builds the tabs and two RecyclerViews whose
 * EventsAdapters read the fragment's events and concerts lists directly, then starts the first
 * load with loadEvents(1). Scrolling near the end of a list calls loadEvents with 2 or 3 to append
 * the next page of one type. Swipe-to-refresh and the retry button go through hideErrorAndReload
 * to prependEvents, which refetches and replaces both lists. Network calls run on
 * Dispatchers.Default, and the lists and views are changed only in a follow-up launch on
 * Dispatchers.Main.
 */
package com.veltavo.android.calendarAndConcerts

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.appearance.AppearanceActivity
import com.veltavo.android.model.Appearance
import com.veltavo.android.model.Concert
import com.veltavo.android.model.Event
import com.veltavo.android.model.Refreshable
import com.veltavo.android.model.Team
import com.veltavo.android.music.SpotifyPlayerFragment
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.ingame.R
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements Refreshable, so the host can call refresh(), which only records a screen view and
 * does not reload data.
 */
class CalendarAndConcertsFragment : Fragment(), Refreshable {
    /**
     * Both layout managers are kept as fields so PaginationScrollListener can read the visible
     * positions and item count of the list it watches.
     */
    private var eventsLayoutManager: LinearLayoutManager? = null
    private var concertsLayoutManager: LinearLayoutManager? = null
    private var eventsAdapter: EventsAdapter? = null
    private var concertsAdapter: EventsAdapter? = null
    private var eventsTab: TextView? = null
    private var concertsTab: TextView? = null
    private var team: Team? = null
    /**
     * Set before a loadEvents request starts and cleared on the main thread once its result is
     * handled; prependEvents neither checks nor sets it.
     */
    private var isLoading = false
    /**
     * The events and concerts lists are owned by the fragment and handed by reference to the
     * adapters, so every change to them needs a notifyDataSetChanged on the matching adapter.
     */
    private val events: MutableList<Event> = ArrayList()
    private val concerts: MutableList<Event> = ArrayList()
    /**
     * Needs TabHost.setup() to have run first, which onViewCreated does just before calling this;
     * the "events" and "concerts" tabs show their content containers under bold-font TextView
     * indicators.
     */
    private fun setupTabs() {
        val typeface: Typeface =
            Typeface.createFromAsset(requireActivity().assets, "fonts/futurabt-bold-opentype.otf")
        requireView().findViewById<TabHost>(android.R.id.tabhost)
            .addTab(requireView().findViewById<TabHost>(android.R.id.tabhost)
                .newTabSpec("events").apply {
                    setContent(R.id.events_tab_content)
                    eventsTab = layoutInflater.inflate(R.layout.tab_left, null) as TextView
                    eventsTab!!.setText(R.string.events)
                    eventsTab!!.setTypeface(typeface)
                    setIndicator(eventsTab)
                })
        requireView().findViewById<TabHost>(android.R.id.tabhost)
            .addTab(requireView().findViewById<TabHost>(android.R.id.tabhost)
                .newTabSpec("concerts").apply {
                    setContent(R.id.concerts_tab_content)
                    concertsTab = layoutInflater.inflate(R.layout.tab_right, null) as TextView
                    concertsTab!!.setText(R.string.shows)
                    concertsTab!!.setTypeface(typeface)
                    setIndicator(concertsTab)
                })
    }

    /**
     * Shared by the swipe-refresh listener and the retry button: hides the error row if it is
     * showing, then refetches both lists from the start.
     */
    private fun hideErrorAndReload() {
        requireView().findViewById<LinearLayout>(R.id.errorRetryContainer).let {
            if (it.visibility != View.GONE) {
                it.visibility = View.GONE
            }
        }
        prependEvents()
    }

    override fun refresh() {
        Analytics.trackScreen("Calendar and Concerts")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Team is built here, before onViewCreated runs, so it is already set when the first
        // loadEvents request uses it.
        team = Team(GameConfig.getVersionCode(context))
        return inflater.inflate(R.layout.fragment_calendar_and_concerts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).let {
            it.setOnRefreshListener {
                this@CalendarAndConcertsFragment.hideErrorAndReload()
            }
            it.setColorSchemeColors(
                resources.getColor(R.color.theme_primary), resources.getColor(
                    R.color.black
                )
            )
            it.isEnabled = true
        }
        val typeface: Typeface =
            Typeface.createFromAsset(requireActivity().assets, "fonts/futurabt-bold-opentype.otf")
        requireView().findViewById<TextView>(R.id.errorRetryText).setTypeface(typeface)
        requireView().findViewById<TextView>(R.id.activityTitle)?.let {
            it.typeface = typeface
        }
        requireView().findViewById<TextView>(R.id.nothingScheduledEvents).let {
            it.typeface = typeface
        }
        requireView().findViewById<TextView>(R.id.nothingScheduledConcerts).let {
            it.typeface = typeface
        }
        // The retry handler shows both loaders again because every load result hides them once it
        // has been handled.
        requireView().findViewById<Button>(R.id.btnRetry).apply {
            setOnClickListener {
                requireView().findViewById<ProgressBar>(R.id.concertsLoader).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.eventsLoader).visibility = View.VISIBLE
                this@CalendarAndConcertsFragment.hideErrorAndReload()
            }
            // Only the left compound drawable, index 0, is kept and tinted in the theme colour;
            // the other three positions are set to null.
            setCompoundDrawablesWithIntrinsicBounds(
                DrawableTinter.tint(
                    compoundDrawables[0],
                    this@CalendarAndConcertsFragment.resources.getColor(R.color.theme_primary)
                ), null, null, null
            )
        }
        // setup() must come before setupTabs adds any tab to the TabHost.
        requireView().findViewById<TabHost>(android.R.id.tabhost).setup()
        setupTabs()
        eventsLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.eventsRecycler).apply {
            layoutManager = eventsLayoutManager
            eventsAdapter = EventsAdapter(events)
            adapter = eventsAdapter
        }
        concertsLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.concertsRecycler).apply {
            layoutManager = concertsLayoutManager
            concertsAdapter = EventsAdapter(concerts)
            adapter = concertsAdapter
        }
        // The numbers passed here are the purpose codes of loadEvents: 2 pages the appearances
        // list and 3 pages the concerts list.
        requireView().findViewById<RecyclerView>(R.id.eventsRecycler)
            .addOnScrollListener(PaginationScrollListener(2))
        requireView().findViewById<RecyclerView>(R.id.concertsRecycler)
            .addOnScrollListener(PaginationScrollListener(3))

        loadEvents(1)
        SpotifyPlayerFragment.createWithFragment(this)
    }

    // purpose: 1 = first load of both lists, 2 = next page of appearances, 3 = next page of concerts
    fun loadEvents(purpose: Int) {
        // Calls made while a request is running are dropped, so repeated scroll callbacks near the
        // end of a list start only one page request.
        if (!isLoading) {
            isLoading = true
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                var from: Int
                val instance = MySeatApiClient.getInstance(context)
                // The offset is the number of items of that type already held; with 40 appearances
                // loaded, purpose 2 asks for the next page starting at 40, while purpose 1 starts
                // at 0 for both types.
                val typesStr = when (purpose) {
                    1 -> {
                        from = 0

                        "concert,appearance"
                    }
                    2 -> {
                        val typesStr = "appearance"
                        from = events.size

                        typesStr
                    }
                    3 -> {
                        val typesStr = "concert"
                        from = concerts.size

                        typesStr
                    }
                    else -> {
                        // Any other purpose sends an empty types filter with offset 0.
                        from = 0
                        ""
                    }
                }
                val filters =
                    arrayListOf(Pair("on_schedule", "1"), Pair("types", typesStr)) as List<Pair<String, String>>
                var apiException: MySeatApiException? = null
                var retrievedEvents: List<Event>? = null
                try {
                    // Asks for at most 40 events per request; a MySeatApiException leaves
                    // retrievedEvents null and is kept in apiException.
                    retrievedEvents = instance.getTeamEventsPage(team, filters, 40, from).events
                } catch (e: MySeatApiException) {
                    e.printStackTrace()
                    apiException = e
                }
                // Views and the shared lists are touched only in this main-thread block, after the
                // request has finished.
                CoroutineScope(Dispatchers.Main).launch {
                    isLoading = false

                    // All loaders and empty-list labels are hidden first, and an empty label is
                    // shown again below only when its list ends up empty.
                    view?.findViewById<ProgressBar>(R.id.concertsLoader)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(R.id.eventsLoader)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.nothingScheduledConcerts)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.nothingScheduledEvents)?.visibility = View.GONE

                    // The error row appears only when the first load fails; a failed page load
                    // leaves retrievedEvents null, so nothing is added and no error is shown.
                    if (apiException != null && purpose == 1) {
                        apiException = null
                        view?.findViewById<LinearLayout>(R.id.errorRetryContainer)?.visibility = View.VISIBLE
                    } else {
                        val events1: List<Event>? = retrievedEvents
                        if (events1 != null) {
                            for (retrievedEvent in events1) {
                                // Events are sorted into the two lists by their type string; any
                                // other type is skipped, and appearances whose id equals
                                // GameConfig.getMaxSeats are left out.
                                if (retrievedEvent.type != null) {
                                    when (retrievedEvent.type) {
                                        "appearance" -> {
                                            if (retrievedEvent.id != GameConfig.getMaxSeats(context)) events.add(retrievedEvent)
                                        }
                                        "concert" -> {
                                            concerts.add(retrievedEvent)
                                        }
                                    }
                                }
                            }
                            // The two blocks below are keyed on purpose: a purpose-2 load skips
                            // this one, a purpose-3 load skips the next, and the first load runs
                            // both.
                            if (purpose != 2) {
                                events.sort()
                                concertsAdapter?.notifyDataSetChanged()
                                if (events.size == 0)
                                    view?.findViewById<TextView>(R.id.nothingScheduledEvents)?.visibility = View.VISIBLE
                            }
                            if (purpose != 3) {
                                concerts.sort()
                                eventsAdapter?.notifyDataSetChanged()
                                if (concerts.size == 0)
                                    view?.findViewById<TextView>(R.id.nothingScheduledConcerts)?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refetches up to 100 events of both types from offset 0 and replaces both lists with the
     * result, so a refresh drops any pages appended by scrolling.
     */
    fun prependEvents() {
        CoroutineScope(Dispatchers.Default).launch {
            val instance = MySeatApiClient.getInstance(context)
            val typesStr = "concert,appearance"
            val filters =
                arrayListOf(Pair("on_schedule", "1"), Pair("types", typesStr)) as List<Pair<String, String>>
            var apiException: MySeatApiException? = null
            var retrievedEvents: List<Event>? = null
            try {
                // Uses a page size of 100 and offset 0, unlike the 40-item pages of loadEvents.
                retrievedEvents = instance.getTeamEventsPage(team, filters, 100, 0).events
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                apiException = e
            }

            CoroutineScope(Dispatchers.Main).launch {
                // Stops the swipe-refresh spinner whether the request succeeded or failed.
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
                view?.findViewById<ProgressBar>(R.id.concertsLoader)?.visibility = View.GONE
                view?.findViewById<ProgressBar>(R.id.eventsLoader)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.nothingScheduledConcerts)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.nothingScheduledEvents)?.visibility = View.GONE
                // On failure both lists are emptied and redrawn, so the error row is not shown
                // above rows from an earlier load.
                if (apiException != null) {
                    apiException = null
                    view?.findViewById<LinearLayout>(R.id.errorRetryContainer)?.visibility = View.VISIBLE
                    concerts.clear()
                    events.clear()
                    concertsAdapter?.notifyDataSetChanged()
                    eventsAdapter?.notifyDataSetChanged()
                } else {
                    val events1: List<Event>? = retrievedEvents
                    if (events1 != null) {
                        // The lists are cleared before being refilled, so the result replaces what
                        // was held rather than adding to it.
                        concerts.clear()
                        events.clear()
                        for (retrievedEvent in events1) {
                            if (retrievedEvent.type != null) {
                                when (retrievedEvent.type) {
                                    "appearance" -> {
                                        if (retrievedEvent.id != GameConfig.getMaxSeats(context)) events.add(retrievedEvent)
                                    }
                                    "concert" -> {
                                        concerts.add(retrievedEvent)
                                    }
                                }
                            }
                        }
                        // Both lists are sorted and redrawn here, and each empty label is shown
                        // only when its list is empty.
                        concerts.sort()
                        events.sort()
                        concertsAdapter?.notifyDataSetChanged()
                        eventsAdapter?.notifyDataSetChanged()
                        if (events.size == 0)
                            view?.findViewById<TextView>(R.id.nothingScheduledEvents)?.visibility = View.VISIBLE
                        if (concerts.size == 0)
                            view?.findViewById<TextView>(R.id.nothingScheduledConcerts)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * An inner class, so it can call the fragment's startActivity, requireActivity and resources.
     */
    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var event: Event? = null

        /**
         * Fills the date, title, venue line and tickets link from whichever of the concert or
         * appearance the event holds; url stays empty when neither is present, which hides the
         * tickets row.
         */
        fun bind(mEvent: Event) {
            var url: String = ""
            event = mEvent
            val datetime = mEvent.getDatetime()
            if (mEvent.type == "concert") {
                val mConcert: Concert? = mEvent.getConcert()
                // Concert dates show the day name and then month/day/two-digit year; appearance
                // dates come from formatAppearanceDate instead.
                itemView.findViewById<TextView>(R.id.date).text = SimpleDateFormat("EEE MM/dd/yy").format(datetime)
                if (mConcert != null) {
                    url = mConcert.ticketsUrl
                    itemView.findViewById<TextView>(R.id.textEventMiddle).text = mConcert.title
                    val arrayList = ArrayList<String?>()
                    // For a concert the city and state share one entry joined by a space, so venue
                    // "Hall", city "Springfield" and state "IL" give "Hall, Springfield IL"; the
                    // state is added only when the city is non-empty.
                    if (mConcert.venueName != null && mConcert.venueName != "") {
                        arrayList.add(mConcert.venueName)
                    }
                    if (mConcert.venueCity != null && mConcert.venueCity != "") {
                        arrayList.add(mConcert.venueCity + " " + mConcert.venueState)
                    }
                    itemView.findViewById<TextView>(R.id.textEventBottom).text = TextUtils.join(", ", arrayList)
                }
            } else if (mEvent.type == "appearance") {
                val appearance: Appearance? = mEvent.getAppearance()
                if (appearance != null) {
                    itemView.findViewById<TextView>(R.id.date).text = appearance.formatAppearanceDate(true)
                    url = appearance.ticketsURL
                    itemView.findViewById<TextView>(R.id.textEventMiddle).text = appearance.title
                    // For an appearance each non-empty part is a separate entry, so the same
                    // values give "Hall, Springfield, IL".
                    val arrayList2 = ArrayList<String?>()
                    if (appearance.venueName != "") {
                        arrayList2.add(appearance.venueName)
                    }
                    if (appearance.venueCity != "") {
                        arrayList2.add(appearance.venueCity)
                    }
                    if (appearance.venueState != "") {
                        arrayList2.add(appearance.venueState)
                    }
                    itemView.findViewById<TextView>(R.id.textEventBottom).text =
                        TextUtils.join(", ", arrayList2)
                }
            }
            // The tickets row is shown only for a non-empty url, and a tap opens it with a VIEW
            // intent.
            if (url != "") {
                itemView.findViewById<LinearLayout>(R.id.ticketsLayout).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.ticketsLayout)
                    .setOnClickListener {
                        startActivity(
                            Intent(
                                "android.intent.action.VIEW",
                                Uri.parse(url)
                            )
                        )
                    }
            } else {
                itemView.findViewById<LinearLayout>(R.id.ticketsLayout).visibility = View.GONE
            }
        }

        /**
         * Fonts and the tinted ticket icon are set once per holder here rather than in bind, since
         * they do not depend on the event.
         */
        init {
            val typeface: Typeface =
                Typeface.createFromAsset(
                    requireActivity().assets,
                    "fonts/futurabt-light-opentype.otf"
                )
            // Bold is used for the date and tickets label, light for the title and venue lines.
            val typeface2: Typeface =
                Typeface.createFromAsset(
                    requireActivity().assets,
                    "fonts/futurabt-bold-opentype.otf"
                )
            itemView.findViewById<TextView>(R.id.date).setTypeface(typeface2)
            itemView.findViewById<TextView>(R.id.textEventBottom).setTypeface(typeface)
            itemView.findViewById<TextView>(R.id.textEventMiddle).setTypeface(typeface)
            itemView.findViewById<TextView>(R.id.ticketsText).setTypeface(typeface2)
            itemView.findViewById<ImageView>(R.id.ticketsImg).setImageDrawable(
                DrawableTinter.tint(
                    itemView.findViewById<ImageView>(R.id.ticketsImg).drawable,
                    resources.getColor(R.color.theme_primary)
                )
            )
            // A tap on an appearance opens its page; a concert holds no appearance.
            itemView.setOnClickListener {
                event?.getAppearance()?.let { appearance ->
                    startActivity(
                        Intent(requireActivity(), AppearanceActivity::class.java)
                            .putExtra("appearance", appearance as Parcelable)
                    )
                }
            }
        }
    }

    /**
     * Reads the list it is given by reference, so the fragment's later changes show up after
     * notifyDataSetChanged.
     */
    private inner class EventsAdapter(private val items: List<Event>) :
        RecyclerView.Adapter<EventViewHolder>() {
        override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
            holder.bind(
                items[position]
            )
            // Only the first row shows the top divider; both branches set its visibility because
            // holders are reused for other positions.
            if (position == 0) {
                holder.itemView.findViewById<View>(R.id.concertEventTopLine).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<View>(R.id.concertEventTopLine).visibility = View.GONE
            }
        }

        /**
         * Each row is inflated from concert_event_item, and its EventViewHolder sets fonts and the
         * click handler once.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
            val inflate = requireActivity().layoutInflater.inflate(
                R.layout.concert_event_item,
                parent, false
            )
            return EventViewHolder(inflate)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * The purpose code picks which layout manager to read and is passed on unchanged to
     * loadEvents; only 2 and 3 are passed in.
     */
    private inner class PaginationScrollListener(private var purpose: Int) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val layoutManager: LinearLayoutManager? = when (purpose) {
                2 -> {
                    eventsLayoutManager
                }
                3 -> {
                    concertsLayoutManager
                }
                else -> {
                    null
                }
            }
            // Only downward scrolls can trigger a load.
            if (dy > 0) {
                val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
                val itemCount = layoutManager.itemCount
                // Loads when the visible window reaches the last six items: with 40 items, first
                // visible 30 and 5 on screen, 35 > 34, so the next page is requested.
                if (firstVisibleItemPosition + layoutManager.childCount > itemCount - 6) {
                    loadEvents(purpose)
                }
            }
        }
    }

    companion object
}
