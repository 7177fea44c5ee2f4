/*
 * Shows one marketplace listing and lets the viewer contact its poster, browse its pictures and
 * add it to or remove it from a watchlist. The listing comes either as a parcel in the launching
 * intent or as an id in a view link, which FetchItemTask loads in the background. Both paths end
 * in sendAdDetailsAnalytics and populateItemViews, which redraw every section from the item field.
 * The watch button runs AddWatchTask or RemoveWatchTask, whose results replace item and refresh
 * the button. Edits or profile changes returned through onActivityResult patch item and redraw it,
 * and both watch changes and returned edits set RESULT_OK for this screen's caller.
 */
package com.veltavo.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.media.ImageActivity
import com.veltavo.android.media.ImageItemFragment
import com.veltavo.android.model.MarketplaceItem
import com.veltavo.android.model.Picture
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.FadeAnimatedOverlay
import com.veltavo.android.user.UserProfileActivity
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.DateUtils
import com.veltavo.android.util.StringUtils
import com.veltavo.android.util.prefs.LogoImageLoader
import com.veltavo.gherbo.R
import com.veltavo.ingame.R.id
import com.veltavo.ingame.R.drawable
import com.squareup.picasso.Picasso

class MarketplaceItemDetailsActivity : AppCompatActivity() {
    /**
     * The listing on screen, null until the intent parcel or the fetch supplies it; watch results
     * and returned extras replace it later.
     */
    private var item: MarketplaceItem? = null
    /**
     * The edit entry found during the latest menu preparation.
     */
    private var menuItem: MenuItem? = null
    private var fetchTask: FetchItemTask? = null
    /**
     * Running watch requests. Each task clears its own field in onPostExecute, and a new click
     * cancels the previous task of the same kind before starting another.
     */
    private var addWatchTask: AddWatchTask? = null
    private var removeWatchTask: RemoveWatchTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Phones are locked to portrait, while tablets (the isTablet resource) keep rotating.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_buy_sell_details)
        ActionBarStyler.styleTitle(this)

        // There are two ways in. A parcel that already holds the listing is shown at once, while a
        // view link carries only an id, which must be fetched.
        if (intent.hasExtra("marketplace_item")) {
            item = intent.getParcelableExtra("marketplace_item")
            sendAdDetailsAnalytics()
            populateItemViews()
        } else {
            val action = intent.action
            val data = intent.dataString

            // Only an ACTION_VIEW intent with data is read. For example, a link whose query has
            // id=42 fetches item 42, while a missing or empty id leaves the screen unfilled.
            if (Intent.ACTION_VIEW == action && data != null) {
                val params = StringUtils.parseQueryParams(data)
                if (params["id"] != null && params["id"] != "") {
                    // toLongOrNull yields null on a non-numeric id, so only digits in the link
                    // reach the fetch.
                    val adId = params["id"]!!.toLongOrNull()
                    if (adId != null) {
                        fetchTask = FetchItemTask(adId)
                        fetchTask!!.execute()
                    }
                }
            }
        }

        // Watching needs a login, and checkLoggedIn shows the login dialog otherwise. It also
        // needs a loaded item.
        findViewById<ImageView>(id.btnWatch).setOnClickListener(View.OnClickListener {
            if (!checkLoggedIn()) {
                return@OnClickListener
            }

            if (item == null) {
                return@OnClickListener
            }

            // The current isWatched flag picks the call: a watched item is unwatched, and any
            // other item is watched. Cancelling the earlier task of the same kind means only the
            // newest one reaches onPostExecute.
            if (item!!.isWatched) {
                removeWatchTask?.cancel(true)
                removeWatchTask = RemoveWatchTask(item!!)
                removeWatchTask?.execute()
            } else {
                addWatchTask?.cancel(true)
                addWatchTask = AddWatchTask(item!!)
                addWatchTask?.execute()
            }
        });

        // The adapter reads item on demand, so it can be attached before the item exists; it
        // reports zero pages until then.
        val pager = findViewById<ViewPager>(id.pager)
        val fragmentManager = supportFragmentManager
        pager.adapter = ItemPagerAdapter(fragmentManager)
        findViewById<ViewPager>(id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageScrollStateChanged(i: Int) {}

            // Keeps the counter one-based: selecting index 2 of 5 pictures shows "3 / 5".
            override fun onPageSelected(i: Int) {
                val imageCount = item!!.pictures.size
                val pagerImageCount = findViewById<TextView>(id.pagerImageCount)
                pagerImageCount.text = (i + 1).toString() + " / " + imageCount
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Edit opens PostAdActivity for a result with the current item; a returned
            // marketplace_item extra is picked up in onActivityResult.
            R.id.edit -> {
                val intent = Intent(this, PostAdActivity::class.java)
                intent.putExtra("marketplace_item", this.item as Parcelable)
                startActivityForResult(intent, 0)

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.cart_details, menu)
        return true
    }

    /**
     * The edit entry is shown only to the logged-in poster. Login, a current user, a loaded item
     * with a user, and matching user ids must all hold; otherwise the entry is hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menuItem = menu.findItem(R.id.edit)
        var visible = MySeatApiClient.getInstance(this).isLoggedIn && MySeatApiClient.getInstance(this).currentUser != null && item != null && item!!.user != null && MySeatApiClient.getInstance(this).currentUser.id == item!!.user!!.id
        menuItem!!.isVisible = visible
        return true
    }

    /**
     * Returns true when logged in. Otherwise it shows the login dialog and returns false so the
     * caller stops.
     */
    private fun checkLoggedIn(): Boolean {
        val apiClient = MySeatApiClient.getInstance(this)
        return if (!apiClient.isLoggedIn) {
            showLoginDialog()
            false
        } else {
            true
        }
    }

    /**
     * Redraws every section from item and may run again on the same views after onActivityResult.
     * For that reason most sections set visibility both ways instead of relying on the layout
     * defaults. Requires item to be non-null.
     */
    private fun populateItemViews() {
        findViewById<TextView>(id.itemTitle).text = item!!.title

        // Only "buy" listings show the looking-for label.
        if (item!!.type == "buy") {
            findViewById<TextView>(id.lblLookingFor).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(id.lblLookingFor).visibility = View.GONE
        }

        // A "contact" price shows the please-contact text, and a "fixed" price is formatted into
        // the price_CAD string. Any other priceType leaves the field as it was.
        if (item!!.priceType == "contact") {
            findViewById<TextView>(id.price).text = getString(R.string.please_contact)
        } else if (item!!.priceType == "fixed") {
            findViewById<TextView>(id.price).text = String.format(getString(R.string.price_CAD), item!!.price)
        }

        findViewById<TextView>(id.ago).text = DateUtils.shortTimeAgo(item!!.created)
        findViewById<TextView>(id.description).text = item!!.description

        // Hides every contact row first, so the phone and email checks below reveal only what this
        // item offers. This keeps rows from an earlier item from lingering.
        findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.GONE
        findViewById<LinearLayout>(id.rowMessage).visibility = View.GONE
        findViewById<LinearLayout>(id.rowCall).visibility = View.GONE
        findViewById<LinearLayout>(id.rowEmail).visibility = View.GONE

        // If there's an phone
        if (item!!.phone != null && item!!.phone != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.rowCall).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    sendContactAnalytics("phone")

                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    val uri = Uri.parse("tel:" + item!!.phone)
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    startActivity(intent)
                }
            })

            findViewById<LinearLayout>(id.rowMessage).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    sendContactAnalytics("text")

                    // The smsto URI with ACTION_SENDTO opens a messaging app addressed to the
                    // listing's phone.
                    val uri = Uri.parse("smsto:" + item!!.phone)
                    val intent = Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(intent)
                }
            })

            // phoneContactMethod chooses the rows: both, text only or call only. Any other value
            // leaves both rows hidden from the reset above, while the container stays visible.
            when(item!!.phoneContactMethod) {
                MarketplaceItem.CONTACT_BOTH -> {
                    findViewById<LinearLayout>(id.rowCall).visibility = View.VISIBLE
                    findViewById<LinearLayout>(id.rowMessage).visibility = View.VISIBLE
                }
                MarketplaceItem.CONTACT_TEXT -> {
                    findViewById<LinearLayout>(id.rowCall).visibility = View.GONE
                    findViewById<LinearLayout>(id.rowMessage).visibility = View.VISIBLE
                }
                MarketplaceItem.CONTACT_CALL -> {
                    findViewById<LinearLayout>(id.rowCall).visibility = View.VISIBLE
                    findViewById<LinearLayout>(id.rowMessage).visibility = View.GONE
                }
            }
        }

        // Email is handled apart from phone, and either one alone makes the contact container
        // visible.
        if (item!!.email != null && item!!.email != "") {
            findViewById<LinearLayout>(id.rowEmail).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowEmail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    sendContactAnalytics("email")

                    val uri = Uri.parse("mailto:" + item!!.email)
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    startActivity(intent)
                }
            })
        }

        // With pictures, the pager replaces the placeholder image and its counter starts at the
        // first page.
        if (item!!.pictures.isNotEmpty()) {
            findViewById<ImageView>(id.placeholder).visibility = View.GONE

            findViewById<LinearLayout>(id.pagerContainer).visibility = View.VISIBLE
            val imageCount = item!!.pictures.size
            findViewById<TextView>(id.pagerImageCount).text = "1 / " + imageCount

            val viewTreeObserver = findViewById<ViewPager>(id.pager).viewTreeObserver
            if (viewTreeObserver != null) {
                // The pager's width is known only after layout, so its height is set on the first
                // global layout. For example, a pager 1000 px wide becomes 690 px tall. The
                // listener removes itself, so it runs once per populateItemViews call.
                viewTreeObserver!!.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<ViewPager>(id.pager).layoutParams.height = (0.69 * findViewById<ViewPager>(id.pager).width).toInt()
                        findViewById<ViewPager>(id.pager).invalidate()
                        findViewById<ViewPager>(id.pager).requestLayout()

                        findViewById<ViewPager>(id.pager).viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        } else {
            findViewById<LinearLayout>(id.pagerContainer).visibility = View.GONE
            findViewById<ImageView>(id.placeholder).visibility = View.VISIBLE
        }

        (findViewById<ViewPager>(id.pager).adapter)?.notifyDataSetChanged()

        // Dealer listings show the exhibitor, and other listings show the posting user. With
        // neither, the whole poster block is hidden.
        if (item!!.exhibitor != null) {
            if (item!!.exhibitor!!.picture != null) {
                // Picasso loads the image getBestImage picks for the poster dimension in both
                // directions, showing a placeholder until it arrives.
                Picasso.get()
                    .load(item!!.exhibitor!!.picture!!.getBestImage(
                            resources.getDimension(R.dimen.buy_sell_details_poster_size).toInt(),
                            resources.getDimension(R.dimen.buy_sell_details_poster_size).toInt()
                    ).sourceURL)
                    .placeholder(drawable.placeholder_scme)
                    .into(findViewById<ImageView>(id.logo))
            }

            findViewById<TextView>(id.exhibitorName).text = item!!.exhibitor!!.name

            if (item!!.exhibitor!!.address != null && item!!.exhibitor!!.address != "") {
                findViewById<TextView>(id.location).visibility = View.VISIBLE
                findViewById<TextView>(id.location).text = item!!.exhibitor!!.address
            } else {
                findViewById<TextView>(id.location).visibility = View.GONE
            }

            // The premium badge appears only for premium exhibitors; the user branch always hides
            // it.
            if (item!!.exhibitor!!.isPremium) {
                findViewById<TextView>(id.premium).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(id.premium).visibility = View.GONE
            }

            // Opens the exhibitor details for a result, so an exhibitor returned under "exhibitor"
            // patches item in onActivityResult.
            findViewById<LinearLayout>(id.exhibitorDetails).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@MarketplaceItemDetailsActivity, ExhibitorDetailsActivity::class.java)
                    intent.putExtra("exhibitor", item!!.exhibitor as Parcelable)
                    startActivityForResult(intent, 0)
                }
            })
        } else if (item!!.user != null) {
            // Users without a picture get the default avatar.
            val logoLoader = if (item!!.user!!.picture != null) {
                LogoImageLoader.withUrl(
                        this,
                        item!!.user!!.picture!!.getBestImage(
                                resources.getDimension(R.dimen.buy_sell_details_poster_size).toInt(),
                                resources.getDimension(R.dimen.buy_sell_details_poster_size).toInt()
                        ).sourceURL
                )
            } else {
                LogoImageLoader.withResource(this, R.drawable.default_avatar)
            }

            logoLoader.loadInto(findViewById<ImageView>(id.logo))

            findViewById<TextView>(id.exhibitorName).text = item!!.user!!.name

            if (item!!.user!!.city != null && item!!.user!!.city != "") {
                findViewById<TextView>(id.location).visibility = View.VISIBLE
                findViewById<TextView>(id.location).text = item!!.user!!.city
            } else {
                findViewById<TextView>(id.location).visibility = View.GONE
            }

            findViewById<TextView>(id.premium).visibility = View.GONE

            // Opens the user profile for a result, so a user returned under "user" patches item in
            // onActivityResult.
            findViewById<LinearLayout>(id.exhibitorDetails).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(this@MarketplaceItemDetailsActivity, UserProfileActivity::class.java)
                    intent.putExtra("user", item!!.user as Parcelable)
                    startActivityForResult(intent, 0)
                }
            })
        } else {
            findViewById<LinearLayout>(id.exhibitorDetails).visibility = View.GONE
        }

        // The watch button is updated last, so it reflects the isWatched flag of the item just
        // drawn.
        updateWatchButton()
    }

    /**
     * Logs "Ad Contact" with the chosen channel: "phone", "text" or "email". Missing ids become
     * the text "null" through Kotlin's nullable toString, and missing titles or dealer names
     * become empty strings.
     */
    private fun sendContactAnalytics(contactType: String) {
        val tracker = Analytics.tracker
        tracker.logEventWithParams("Ad Contact", mapOf(
            "item_id" to item?.id.toString(),
            "item_title" to (item?.title ?: ""),
            "user_id" to (item?.user?.id).toString(),
            "dealer_id" to (item?.exhibitor?.id).toString(),
            "dealer_name" to (item?.exhibitor?.name ?: ""),
            "contact_type" to contactType
        ))
    }

    /**
     * Logs "Ad Details" once per load, from the intent path or the fetch, with the same null
     * handling as the contact event.
     */
    private fun sendAdDetailsAnalytics() {
        val tracker = Analytics.tracker
        tracker.logEventWithParams("Ad Details", mapOf(
            "item_id" to (item?.id).toString(),
            "item_title" to (item?.title ?: ""),
            "user_id" to (item?.user?.id).toString(),
            "dealer_id" to (item?.exhibitor?.id).toString(),
            "dealer_name" to (item?.exhibitor?.name ?: "")
        ))
    }

    /**
     * A watched item shows a checkmark with the remove label, and any other item shows a plus with
     * the add label. With no item, the button keeps its layout look.
     */
    private fun updateWatchButton() {
        if (item != null) {
            if (item!!.isWatched) {
                findViewById<ImageView>(id.btnWatch).setImageDrawable(resources.getDrawable(drawable.icon_checkmark_white))
                findViewById<TextView>(id.lblIsWatched).text = getString(R.string.remove_from_watchlist)
            } else {
                findViewById<ImageView>(id.btnWatch).setImageDrawable(resources.getDrawable(drawable.icon_plus_white))
                findViewById<TextView>(id.lblIsWatched).text = getString(R.string.add_to_watchlist)
            }
        }
    }

    /**
     * Login starts LoginSignupActivity with requestCode 1 as an extra, without asking for a
     * result, so onActivityResult is not called on return. Cancel just closes the dialog.
     */
    private fun showLoginDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Login")
                .setMessage(getString(R.string.login_message))
                .setPositiveButton("Login") { di: DialogInterface, i: Int ->
                    val intent = Intent(this@MarketplaceItemDetailsActivity, LoginSignupActivity::class.java)
                    intent.putExtra("requestCode", 1)
                    startActivity(intent)
                }
                .setNegativeButton("Cancel", null)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Every request code is handled the same way. With RESULT_OK and data, a returned user or
     * exhibitor patches item, and a returned marketplace_item replaces it whole. That check comes
     * last, so it wins over the patches. The patches need item to be non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("user")) {
                item!!.user = data.getParcelableExtra("user")
            }

            if (data.hasExtra("exhibitor")) {
                item!!.exhibitor = data.getParcelableExtra("exhibitor")
            }

            if (data.hasExtra("marketplace_item")) {
                item = data.getParcelableExtra("marketplace_item")
            }

            // Marks this screen as changed for its own caller before redrawing.
            setResult(RESULT_OK, Intent())
            populateItemViews()
        }
    }

    /**
     * populateItemViews notifies this adapter after each redraw, and getItemPosition then rebuilds
     * every page, so a replaced item shows its own pictures.
     */
    private inner class ItemPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm, 1) {
        override fun getCount(): Int {
            // No item means no pages, so the pager stays empty until a fetch finishes.
            return item?.pictures?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            // Each page loads the picture variant chosen for 600 by 600. A tap opens ImageActivity
            // with this picture and the whole list, and the list cast needs the pictures to be an
            // ArrayList at runtime or it throws.
            val bestImage = item!!.pictures[position].getBestImage(600, 600)
            val fragment = ImageItemFragment.newInstance(bestImage!!.sourceURL, false)
            fragment.setSingleTapListener(object : ImageItemFragment.SingleTapListener {
                override fun onSingleTap() {
                    val intent = Intent(this@MarketplaceItemDetailsActivity, ImageActivity::class.java)
                    intent.putExtra("picture", item!!.pictures[position] as Parcelable)
                    intent.putParcelableArrayListExtra("image_list", item!!.pictures as ArrayList<Picture>)
                    startActivity(intent)
                }
            })

            return fragment
        }

        override fun getItemPosition(`object`: Any): Int {
            // Recreate every page whenever the data set changes.
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Watches one item in the background. On success it adopts the server's copy, whose isWatched
     * flag then drives the button.
     */
    private inner class AddWatchTask(
            private val watchedItem: MarketplaceItem
    ) : AsyncTask<Void, Void, MarketplaceItem>() {
        private var watchError: MySeatApiException? = null

        /**
         * Runs off the main thread. An API failure is printed, kept in watchError, and null is
         * returned.
         */
        override fun doInBackground(vararg arg: Void?): MarketplaceItem? {
            val apiClient = MySeatApiClient.getInstanceWithTask(this@MarketplaceItemDetailsActivity, this)
            var returnData: MarketplaceItem? = null

            try {
                returnData = apiClient.watchMarketplaceItem(watchedItem)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                watchError = e
            }

            return returnData
        }

        /**
         * The parameter is the server result and shadows the constructor property of the same
         * name. An error shows a dialog that only OK closes. A result replaces item, sets
         * RESULT_OK and adds a fading confirmation overlay to the window's decor view. A null
         * result with no error changes nothing.
         */
        override fun onPostExecute(watchedItem: MarketplaceItem?) {
            addWatchTask = null

            if (watchError != null) {
                val builder = AlertDialog.Builder(this@MarketplaceItemDetailsActivity)
                builder.setMessage(watchError!!.message)
                        .setCancelable(false)
                        .setPositiveButton("OK") { di, _ -> di.cancel() }
                val alert = builder.create()
                alert.show()
            } else if (watchedItem != null) {
                item = watchedItem
                updateWatchButton()
                this@MarketplaceItemDetailsActivity.setResult(RESULT_OK, Intent())
                val overlay = layoutInflater.inflate(R.layout.layout_watching_confirmation, null) as FadeAnimatedOverlay
                val message = overlay.findViewById<TextView>(id.caption)
                message.text = getString(R.string.added_watch)
                (window?.decorView as ViewGroup).addView(overlay)
                overlay.startFadeAnimation()
            }
        }
    }

    /**
     * Mirrors AddWatchTask but calls removeWatcher and keeps its failure in unwatchError.
     */
    private inner class RemoveWatchTask(
            private val unwatchedItem: MarketplaceItem
    ) : AsyncTask<Void, Void, MarketplaceItem>() {
        private var unwatchError: MySeatApiException? = null

        override fun doInBackground(vararg arg: Void?): MarketplaceItem? {
            val apiClient = MySeatApiClient.getInstanceWithTask(this@MarketplaceItemDetailsActivity, this)
            var returnData: MarketplaceItem? = null

            try {
                returnData = apiClient.removeWatcher(unwatchedItem)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                unwatchError = e
            }

            return returnData
        }

        /**
         * The parameter shadows the constructor property. The flow matches
         * AddWatchTask.onPostExecute, but the overlay shows the removed message.
         */
        override fun onPostExecute(unwatchedItem: MarketplaceItem?) {
            removeWatchTask = null

            if (unwatchError != null) {
                val builder = AlertDialog.Builder(this@MarketplaceItemDetailsActivity)
                builder.setMessage(unwatchError!!.message)
                        .setCancelable(false)
                        .setPositiveButton("OK") { di, _ -> di.cancel() }
                val alert = builder.create()
                alert.show()
            } else if (unwatchedItem != null) {
                item = unwatchedItem
                updateWatchButton()
                this@MarketplaceItemDetailsActivity.setResult(RESULT_OK, Intent())
                val overlay = layoutInflater.inflate(R.layout.layout_watching_confirmation, null) as FadeAnimatedOverlay
                val message = overlay.findViewById<TextView>(id.caption)
                message.text = getString(R.string.removed_watch)
                (window?.decorView as ViewGroup).addView(overlay)
                overlay.startFadeAnimation()
            }
        }
    }

    /**
     * Loads the listing for the id taken from a view link.
     */
    private inner class FetchItemTask(private val itemId: Long) : AsyncTask<Void, Void, MarketplaceItem>() {
        private var loadError: MySeatApiException? = null

        override fun doInBackground(vararg arg: Void?): MarketplaceItem? {
            val apiClient = MySeatApiClient.getInstanceWithTask(this@MarketplaceItemDetailsActivity, this)
            var returnData: MarketplaceItem?

            try {
                returnData = apiClient.getMarketplaceItem(itemId)
            } catch (e: MySeatApiException) {
                // A failed fetch yields null and keeps the error, which onPostExecute shows in a
                // dialog.
                returnData = null
                loadError = e
            }

            return returnData
        }

        /**
         * A result fills item, logs the details event and draws the screen, the same steps the
         * intent path takes in onCreate.
         */
        override fun onPostExecute(result: MarketplaceItem?) {
            // No dialog on an activity that a tablet rotation destroyed; the new one fetches again.
            if (loadError != null && !isFinishing && !isDestroyed) { // handle error condition
                val builder = AlertDialog.Builder(this@MarketplaceItemDetailsActivity)
                builder.setMessage(loadError!!.message)
                        .setCancelable(false)
                        .setPositiveButton("OK") { di, _ -> di.cancel() }
                val alert = builder.create()
                alert.show()
            } else if (result != null) {
                item = result
                sendAdDetailsAnalytics()
                populateItemViews()
            }
        }
    }
}
