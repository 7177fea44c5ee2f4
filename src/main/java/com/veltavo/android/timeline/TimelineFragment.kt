/*
 * Shows the timeline of home and away team videos, news and sponsored posts, with one post-button
 * row above the items. A receiver registered in onCreate and unregistered in onDestroy reloads the
 * event whenever a login or logout broadcast arrives. The inner adapter maps each TimelineItem's
 * type string to an integer view type, builds the matching holder, and shifts every adapter
 * position by one to make room for the header row. When data is refreshed, mergeItems replaces
 * known items in place, puts unseen ones first, and reports how many are newer than newestSeenId.
 */
package com.veltavo.android.timeline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.veltavo.android.MainActivity
import com.veltavo.android.commentmenu.TimelinePopupListener
import com.veltavo.android.holders.InstagramTimelineHolder
import com.veltavo.android.holders.MemoryCellHolder
import com.veltavo.android.holders.NewsViewHolder
import com.veltavo.android.holders.PredictionViewHolder
import com.veltavo.android.holders.ScoringPlayViewHolder
import com.veltavo.android.holders.SponsoredPostViewHolder
import com.veltavo.android.holders.TimelineItemViewHolder
import com.veltavo.android.holders.TweetViewHolder
import com.veltavo.android.holders.VideoTimelineHolder
import com.veltavo.android.model.Team
import com.veltavo.android.model.TimelineItem
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.twitter.sdk.android.core.identity.g

import java.util.Date

class TimelineFragment : BaseTimelineFragment() {
    /**
     * Listens for the two auth actions registered in onCreate; either one triggers a reload
     * through detachFragment.
     */
    private val authChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            detachFragment()
        }
    }

    /**
     * Calls populateEvent and nothing else, so an auth broadcast reloads the event data.
     */
    override fun detachFragment() {
        populateEvent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginIntentFilter = IntentFilter()
        loginIntentFilter.addAction("com.veltavo.android.logout")
        loginIntentFilter.addAction("com.veltavo.android.login_signup")
        // Registered only when an activity is attached; onDestroy unregisters it from the same
        // activity.
        activity?.registerReceiver(authChangeReceiver, loginIntentFilter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.inflater = inflater
        includeCurated = false
        includeOwn = true
        val fragmentView: View = inflater.inflate(R.layout.fragment_game_social, container, false)
        // The inflated fragment_game_social view is passed as the container to the base
        // onCreateView, and the !! requires the base class to return a view.
        val rootView = super.onCreateView(inflater, fragmentView as ViewGroup, savedInstanceState)!!

        // The Team is built from the version code that GameConfig reads for this context.
        team = Team(GameConfig.getVersionCode(context))

        // removeTimelineItem makes this view visible once the list becomes empty.
        emptyText = rootView.findViewById(R.id.no_results_view)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterReceiver(authChangeReceiver)
    }

    override fun setupAdapter() {
        adapter = TimelineAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * Both filters are returned as fixed strings, with several types separated by commas in the
     * included list.
     */
    override fun buildExcludedTypes(): String {
        return "joins"
    }

    override fun buildIncludedTypes(): String {
        return "home_team_video,away_team_video,news,sponsored_post"
    }

    inner class TimelineAdapter : BaseTimelineFragment.TimelineAdapter() {
        private var twitterSession: g? = null
        private val popupClickListener: TimelinePopupListener
        /**
         * Position 0 holds the post button, so item i sits at position i + 1; with three items
         * getItemCount is 4 and position 2 binds items[1].
         */
        private val nonTimelineItemsOffset = 1

        init {
            popupClickListener = TimelinePopupListener(activity, this@TimelineFragment)
        }

        /**
         * A null argument is treated as empty. An empty batch changes nothing, and lastRefreshTime
         * is only updated after a non-empty append.
         */
        override fun appendItems(items: List<TimelineItem>?) {
            // Creates the backing list on first use so addAll below has a target.
            if (this@TimelineFragment.items == null) {
                this@TimelineFragment.items = ArrayList()
            }
            var mItems = items
            if (mItems == null) {
                mItems = ArrayList()
            }
            if (!mItems.isEmpty()) {
                this@TimelineFragment.items.addAll(mItems)
                notifyDataSetChanged()
                lastRefreshTime = Date().time
            }
        }

        override fun onBindViewHolder(holder: TimelineItemViewHolder, position: Int) {
            val viewType = getItemViewType(position)

            var vhUpload: BaseTimelineFragment.UploadProgressViewHolder
            // Upload rows reset their progress display before anything else is bound.
            if (viewType == 1) {
                vhUpload = holder as BaseTimelineFragment.UploadProgressViewHolder
                vhUpload.resetProgress()
            }
            var timelineItem: TimelineItem? = null
            // Positions from the offset onward bind items[position - 1]. Position 0 has no item
            // and only binds the post button when its holder is a PostButtonViewHolder.
            if (position >= nonTimelineItemsOffset) {
                timelineItem = items[position - nonTimelineItemsOffset]
                holder.bind(timelineItem)
            } else {
                if (getItemViewType(position) == 11 && holder is BaseTimelineFragment.PostButtonViewHolder) {
                    holder.bindPostButton()
                }
            }
            // Memory cells pause their gif each time they are bound; onViewRecycled resumes it.
            if (getItemViewType(position) == 0) {
                val memoryHolder = holder as MemoryCellHolder
                memoryHolder.pauseGif()
            }
            val finalViewType = getItemViewType(position)
            val finalTimelineItem = timelineItem
            val itemView = holder.itemView
            if (itemView != null) {
                // Only media view types get the popup menu; upload, empty and post-button rows are
                // skipped.
                if (isMediaType(finalViewType)) {
                    val popupMenuHolder = itemView.findViewById<View>(R.id.frm_popup_menu)
                    if (popupMenuHolder != null) {
                        val showMedia = finalViewType == 0
                        // The menu shows for memory cells, and for other media types only when the
                        // API client reports the timeline_curation category; for example, a news
                        // row (type 7) stays hidden without that category.
                        val curationAvailable = MySeatApi.getInstance(
                            context
                        ).hasCategory("timeline_curation")
                        if (showMedia || curationAvailable) {
                            popupMenuHolder.visibility = View.VISIBLE
                        } else {
                            popupMenuHolder.visibility = View.GONE
                        }
                        val popupMenuButton = popupMenuHolder.findViewById<ImageButton>(R.id.btn_popup_menu)
                        // The tag carries the bound item, so one shared popupClickListener can
                        // tell which row was tapped.
                        if (finalTimelineItem != null) {
                            popupMenuButton.tag = finalTimelineItem
                            popupMenuButton.setOnClickListener(popupClickListener)
                        }
                    }
                }
            }
        }

        /**
         * Creates a holder for each view type from getItemViewType. Some layouts are inflated with
         * a null root and others with the parent, without being attached to it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineItemViewHolder {
            val itemViewHolder: View?
            var holder: TimelineItemViewHolder? = null
            when (viewType) {
                0 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_memory, null)
                    holder = MemoryCellHolder(
                        context, itemViewHolder, spacing,
                        columnWidth, screenWidth, screenHeight, false, true, activity!!.layoutInflater, this@TimelineFragment, this@TimelineFragment, true
                    )
                }
                1 -> {
                    itemViewHolder = activity!!.layoutInflater
                        .inflate(R.layout.row_timeline_photo_upload, parent, false)
                    holder = UploadProgressViewHolder(itemViewHolder)
                }
                2 -> {
                    itemViewHolder = activity!!.layoutInflater
                        .inflate(R.layout.row_timeline_photo_upload_failed, parent, false)
                    holder = UploadFailedViewHolder(itemViewHolder)
                }
                3 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_tweet, parent, false)
                    // Read from the host on each tweet holder creation, so the activity must be a
                    // MainActivity or this cast throws.
                    twitterSession = (activity as MainActivity).getTwitterIdentity()
                    holder = TweetViewHolder(
                        context,
                        itemViewHolder,
                        false,
                        team,
                        true,
                        0,
                        twitterSession,
                        this@TimelineFragment
                    )
                }
                4 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_scoring_play, null)
                    holder = ScoringPlayViewHolder(
                        context, itemViewHolder, activity!!.layoutInflater,
                        team, true, event, this@TimelineFragment
                    )
                }
                5 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_video, null)
                    holder = VideoTimelineHolder(
                        context,
                        itemViewHolder,
                        activity!!.layoutInflater,
                        team,
                        true,
                        this@TimelineFragment,
                        this@TimelineFragment
                    )
                }
                6 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_sponsored_post, null)
                    holder = SponsoredPostViewHolder(
                        context, itemViewHolder,
                        activity!!.layoutInflater, team, event, screenWidth, screenHeight,
                        true, this@TimelineFragment, this@TimelineFragment, null
                    )
                }
                7 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_news, null)
                    holder = NewsViewHolder(
                        context, itemViewHolder,
                        activity!!.layoutInflater, team, true, this@TimelineFragment
                    )
                }
                8 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_prediction, null)
                    holder = PredictionViewHolder(
                        context, itemViewHolder,
                        activity!!.layoutInflater, true, event, false, this@TimelineFragment
                    )
                }
                9 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(R.layout.row_timeline_instagram, null)
                    holder = InstagramTimelineHolder(
                        context, itemViewHolder,
                        team, true, 0, layoutInflater, screenWidth
                    )
                }
                10 -> View(context)
                11 -> {
                    itemViewHolder = activity!!.layoutInflater.inflate(
                        R.layout.row_timeline_post_button,
                        recyclerView,
                        false
                    )
                    holder = PostButtonViewHolder(itemViewHolder)
                }
            }
            return holder!!
        }

        /**
         * Resumes the gif that onBindViewHolder paused when the memory cell was bound.
         */
        override fun onViewRecycled(holder: TimelineItemViewHolder) {
            super.onViewRecycled(holder)
            if (holder is MemoryCellHolder) {
                holder.resumeGif()
            }
        }

        /**
         * An empty list still gives one row, the post button at position 0.
         */
        override fun getItemCount(): Int {
            return items.size + nonTimelineItemsOffset
        }

        // View types: 0 memory, 1 upload in progress, 2 failed upload, 3 tweet, 4 scoring play,
        // 5 video, 6 sponsored post, 7 news, 8 prediction, 9 instagram, 10 empty, 11 post button
        override fun getItemViewType(position: Int): Int {
            // Item positions map the item's type string, ignoring case, to a view type; a type not
            // listed falls through to -1.
            if (position >= nonTimelineItemsOffset) {
                if (items == null || items.isEmpty()) {
                    return 10
                }
                var tItem: TimelineItem
                try {
                    tItem = items[position - nonTimelineItemsOffset]
                } catch (e: IndexOutOfBoundsException) {
                    return 10
                }
                if (tItem.type.equals("memory", ignoreCase = true)) {
                    val memory = tItem.memory
                    // A memory with no pending media is a normal cell (0). With pending media it
                    // is a failed upload (2) if failedPendingMediaIndex is not -1, otherwise an
                    // upload in progress (1); for example, two pending files with failed index 1
                    // give 2.
                    return if (memory.pendingMediaList == null || memory.pendingMediaList.size == 0) {
                        0
                    } else {
                        if (memory.failedPendingMediaIndex != -1) 2 else 1
                    }
                } else if (tItem.type.equals("away_team_tweet", ignoreCase = true) ||
                    tItem.type.equals("home_team_tweet", ignoreCase = true)
                ) {
                    return 3
                } else if (tItem.type.equals("home_scoring_play", ignoreCase = true) ||
                    tItem.type.equals("away_scoring_play", ignoreCase = true)
                ) {
                    return 4
                } else if (tItem.type.equals("home_team_video", ignoreCase = true) ||
                    tItem.type.equals("away_team_video", ignoreCase = true)
                ) {
                    return 5
                } else if (tItem.type.equals("sponsored_post", ignoreCase = true)) {
                    return 6
                } else if (tItem.type.equals("news", ignoreCase = true)) {
                    return 7
                } else if (tItem.type.equals("prediction", ignoreCase = true)) {
                    return 8
                } else if (tItem.type.equals("home_team_instagram", ignoreCase = true) ||
                    tItem.type.equals("away_team_instagram", ignoreCase = true)
                ) {
                    return 9
                }
            } else {
                // Only position 0 is the post button; any other position before the offset gets
                // -1.
                return if (position == 0) {
                    11
                } else {
                    -1
                }
            }
            return -1
        }

        /**
         * Returns how many truly new items arrived. Example: with old ids [5, 4], newestSeenId 5
         * and new items [6, 4'], 4' replaces 4 in place, addItems is [6], items becomes [6, 5,
         * 4'], the method returns 1 and newestSeenId becomes 6.
         */
        override fun mergeItems(newItems: List<TimelineItem>): Int {
            val oldItems: MutableList<TimelineItem> = ArrayList()
            val addItems: MutableList<TimelineItem> = ArrayList()
            if (items != null) {
                oldItems.addAll(items)
            } else {
                items = ArrayList()
            }
            val newItemCount = newItems.size
            // for each item in the refreshed set
            var item: TimelineItem
            for (i in 0 until newItemCount) {
                item = newItems[i]
                // Every incoming item, and the memory inside a memory item, gets this fragment's
                // event before being compared or stored.
                if (item.type == "memory") {
                    item.memory.event = event
                }
                item.event = event
                // search the existing array for it
                var found = false
                // can't use foreach on it because we need to use an index for set()
                val itemCount = oldItems.size
                // A match is found by equal item id, or, when both are memories, by equal memory
                // id.
                for (j in 0 until itemCount) {
                    // if we find it
                    if (oldItems[j].id == item.id ||
                        (item.type == "memory" && oldItems[j].type == "memory" &&
                                item.memory.id == oldItems[j].memory.id)
                    ) {
                        // replace the new item to the data
                        oldItems[j] = item
                        // The loop stops at the first match, so only one old entry is replaced for
                        // each new item.
                        found = true
                        break
                    }
                }
                if (!found) {
                    // Unmatched items are collected here and later placed ahead of all old items.
                    addItems.add(item)
                }
            }
            // once we're done, replace the data array with the merged array
            items.clear()
            // oldItems is a separate copy, so clearing items does not lose the old entries that
            // are added back below.
            items.addAll(addItems)
            var unreadCount = 0
            for (item in addItems) {
                // Unread items are counted against newestSeenId before it is raised, so this order
                // of steps matters.
                if (item.id > newestSeenId) {
                    unreadCount++
                }
            }
            items.addAll(oldItems)
            // newestSeenId is raised to the largest id across the merged list.
            for (item in items) {
                if (item.id > newestSeenId) {
                    newestSeenId = item.id
                }
            }
            return unreadCount
        }

        /**
         * Removes the item by equality. The empty view is shown whenever the list ends up empty,
         * and the list is only redrawn when something was actually removed.
         */
        override fun removeTimelineItem(item: TimelineItem): Boolean {
            val removed = items.remove(item)
            if (items.size == 0) {
                emptyText?.visibility = View.VISIBLE
            }
            if (removed) {
                notifyDataSetChanged()
            }
            return removed
        }

        /**
         * Memory, tweet, scoring play, video, sponsored post, news, prediction and instagram rows
         * count as media; 1, 2, 10, 11 and unknown types do not.
         */
        private fun isMediaType(viewType: Int): Boolean {
            when (viewType) {
                0, 3, 4, 5, 6, 7, 8, 9 -> return true
                1, 2, 10 -> return false
            }
            return false
        }
    }
}
