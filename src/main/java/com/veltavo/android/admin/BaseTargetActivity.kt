/*
 * Base screen for admin forms that choose where a link points: a target type, an optional item or
 * raw data value, a label, and for some types a typed URL. An existing target string enters
 * through applyTarget, which parses it and then loads the item in the background (TargetLoader) or
 * fetches a shop product's title (loadProduct). The row click handlers open picker activities with
 * request code 0, onActivityResult merges the returned extras into the shared fields, and onResume
 * then shows or hides rows from that state. The save menu item runs validateInput and, only when
 * it passes, the abstract saveTarget.
 */
package com.veltavo.android.admin

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.veltavo.android.model.Album
import com.veltavo.android.model.Auction
import com.veltavo.android.model.Event
import com.veltavo.android.model.MarketplaceItem
import com.veltavo.android.model.Memory
import com.veltavo.android.model.Promotion
import com.veltavo.android.model.PushNotification
import com.veltavo.android.model.ShopCollection
import com.veltavo.android.model.SponsoredPost
import com.veltavo.android.model.Team
import com.veltavo.android.model.Track
import com.veltavo.android.model.Video
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.shop.CartManager
import com.veltavo.android.util.CarouselTargetUtils
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Subclasses supply saveTarget and assign the protected view fields; most view uses here check for
 * null, so an unassigned view is simply left alone.
 */
abstract class BaseTargetActivity : AppCompatActivity() {

    /**
     * Loaded model object for the target; onActivityResult keeps it and targetData mutually
     * exclusive by clearing one whenever the other arrives.
     */
    protected var targetItem: Parcelable? = null
    /**
     * Raw string used when there is no model object: a Shopify global id for shop_item, the whole
     * link for url, the image URL for save_image.
     */
    private var targetData: String? = null
    /**
     * Set by TargetLoader when the loaded event's year is before the current year, and forwarded
     * to the item picker as "old_event".
     */
    private var oldEvent: Event? = null
    /**
     * Whether the current type needs a concrete item; drives the item row's visibility and the
     * item check in validateInput.
     */
    private var hasItem = false
    /**
     * Held so onDestroy can cancel a running load; onPostExecute clears it.
     */
    private var loadTask: TargetLoader? = null
    /**
     * Compared against "sponsored_post" and "push_notification"; nothing in this class assigns it.
     */
    protected var targetSource: String? = null
    protected var sponsoredPost: SponsoredPost? = null
    protected var pushNotification: PushNotification? = null
    private var team: Team? = null
    protected var saveMenuItem: MenuItem? = null
        private set
    /**
     * When false, onPrepareOptionsMenu disables the save item and greys its title.
     */
    protected var saveEnabled = true
    /**
     * Type key, "none" by default; only applyTarget and onActivityResult change it.
     */
    protected var targetType = "none"
        private set

    /**
     * Returns the id as text for the nine model types listed, and null for any other Parcelable.
     */
    fun getItemId(item: Parcelable): String? {
        if (item is Event) {
            return item.id.toString()
        } else if (item is ShopCollection) {
            return item.id.toString()
        } else if (item is Promotion) {
            return item.id.toString()
        } else if (item is Auction) {
            return item.id.toString()
        } else if (item is Video) {
            return item.id.toString()
        } else if (item is Track) {
            return item.id.toString()
        } else if (item is Album) {
            return item.id.toString()
        } else if (item is MarketplaceItem) {
            return item.id.toString()
        } else if (item is Memory) {
            return item.id.toString()
        }
        return null
    }

    /**
     * Resolves in priority order: the item's id, else targetData, else null; shop_item data is
     * turned back into a numeric product id, the inverse of applyTarget, which turned product id
     * 123 into a global id via productGlobalId.
     */
    protected val targetValue: String?
        get() {
            var target: String? = null
            if (targetItem != null) {
                target = getItemId(targetItem!!)
            } else if (targetData != null) {
                target = if (targetType == "shop_item") {
                    CartManager.productIdFromGlobalId(targetData!!).toString()
                } else {
                    targetData
                }
            }
            // For url and save_image the text field wins over any stored item or data, and the
            // value is kept exactly as typed.
            if (targetType == "url" || targetType == "save_image") {
                target = urlEditText!!.getText().toString()
            }
            return target
        }

    protected var titleView: TextView? = null
    protected var typeView: TextView? = null
    protected var labelView: TextView? = null
    protected var eventView: TextView? = null
    protected var itemGroup: ViewGroup? = null
        protected set
    protected var labelGroup: ViewGroup? = null
        protected set
    protected var typeGroup: ViewGroup? = null

    /**
     * Queries the Shopify Storefront API for one product node and shows its title; a failure is
     * only logged, so the title keeps whatever text it had.
     */
    private fun loadProduct(productId: String) {
        val callback = object : GraphCall.Callback<Storefront.QueryRoot> {
            override fun onResponse(response: GraphResponse<Storefront.QueryRoot>) {
                val result = response.data()
                if (result != null) {
                    if (result.node != null) {
                        val p = result.node as Storefront.Product
                        val title = p.title
                        // The view is updated through runOnUiThread so it is touched on the main
                        // thread whatever thread the callback runs on.
                        runOnUiThread(Runnable {
                            if (titleView != null) {
                                titleView!!.setText(title)
                            }
                        })
                    }
                }
            }

            override fun onFailure(error: GraphError) {
                Log.e("Product Fetch", "Failed! $error")
            }
        }
        val client = CartManager.createClient(
            GameConfig.getDownloadUrl(this),
            GameConfig.getWebsiteUrl(this)
        )
        client.queryGraph(CartManager.productQuery(productId)).enqueue(callback)
    }

    /**
     * Builds the display title from the item's type, defaulting to R.string.none when there is no
     * item; shop items get their title from loadProduct instead, which is why onResume skips this
     * for shop_item.
     */
    private fun updateTitle() {
        var mainTitle = this.resources.getString(R.string.none)
        if (targetItem != null) {
            if (targetItem is Auction) {
                mainTitle = (targetItem as Auction).name
            } else if (targetItem is Promotion) {
                mainTitle = (targetItem as Promotion).name
            } else if (targetItem is ShopCollection) {
                mainTitle = (targetItem as ShopCollection).name
            } else if (targetItem is Event) {
                mainTitle = (targetItem as Event).title
                // An event dated with short date "Mar 5" titled "Finals" shows "Finals - Mar 5";
                // an empty date string leaves the bare title.
                if ((targetItem as Event).shortDateString != "") {
                    mainTitle = mainTitle + " - " + (targetItem as Event).shortDateString
                }
            } else if (targetItem is Video) {
                mainTitle = (targetItem as Video).title
            } else if (targetItem is Track) {
                mainTitle = (targetItem as Track).title
            } else if (targetItem is Album) {
                mainTitle = (targetItem as Album).title
            } else if (targetItem is Memory) {
                // A memory from March 5 with message "Great game" becomes "Mar. 5: Great game",
                // using the default locale's month names.
                val postTimeFormat = SimpleDateFormat(
                    "MMM. d"
                )
                val time = postTimeFormat.format((targetItem as Memory).datetime)
                mainTitle = "$time: " + (targetItem as Memory).message
            } else if (targetItem is MarketplaceItem) {
                mainTitle = (targetItem as MarketplaceItem).title!!
            }
        }
        if (titleView != null) {
            titleView!!.text = mainTitle
        }
    }

    /**
     * Seeds the dialog with the timestamp's hour and minute in 12-hour mode; picking a time
     * changes only those fields, keeps the date, and reports the full Date again.
     */
    private fun showTimePicker(view: View, timestamp: Date, callback: (Date) -> Unit) {
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(timestamp)
        val hour: Int = calendar.get(Calendar.HOUR_OF_DAY)
        val minute: Int = calendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(this, { timePicker, hourOfDay, minuteOfHour ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minuteOfHour)
            callback(calendar.time)
            showDateText(view as TextView, calendar.time)
        }, hour, minute, false)
        timePickerDialog.show()
    }

    /**
     * Note the argument order differs from showTimePicker; when the user completes both dialogs
     * the callback runs twice, once with the date and once with the final time.
     */
    fun showDatePicker(view: View, callback: (Date) -> Unit, timestamp: Date) {
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(timestamp)
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            callback(calendar.time)
            showDateText(view as TextView, calendar.time)
            // after the date, let the user pick the time of day
            showTimePicker(view, calendar.time, callback)
        }, year, month, day)
        datePickerDialog.show()
    }

    protected fun showDateText(textView: TextView, date: Date) {
        // Gives text such as "Saturday, Mar 5 7:30 PM" in the default locale.
        val dateFormat = SimpleDateFormat("EEEE, MMM d h:mm a")
        textView.text = dateFormat.format(date)
    }

    /**
     * The label lives only on the sponsored post; for any other source the getter yields null and
     * the setter discards the value.
     */
    protected var targetText: String?
        get() {
            if (targetSource == "sponsored_post" && sponsoredPost != null) {
                return sponsoredPost!!.targetText
            } else return null
        }
        protected set(targetText) {
            if (targetSource == "sponsored_post" && sponsoredPost != null) {
                sponsoredPost!!.targetText = targetText
            }
        }
    protected var urlLabelView: TextView? = null
    protected var urlGroup: ViewGroup? = null
    protected var itemDivider: View? = null
    protected var labelDivider: View? = null
    protected var urlDivider: View? = null
    protected var urlEditText: EditText? = null
    /**
     * resolveLink returns a (type, data) pair or null; null leaves all state untouched, and a pair
     * with null data sets the type without marking an item.
     */
    protected fun applyTarget(target: String) {
        val typeAndData = CarouselTargetUtils.resolveLink(target, this)
        if (typeAndData != null) {
            targetType = typeAndData!!.first
            if (typeAndData!!.second != null) {
                hasItem = true
                when (targetType) {
                    "shop_item" -> {
                        // The data must be a numeric product id, e.g. "123"; a non-numeric value
                        // throws NumberFormatException here.
                        val productId: Long = java.lang.Long.valueOf(typeAndData.second)
                        val globalId = CartManager.productGlobalId(productId)
                        targetData = globalId
                        loadProduct(globalId!!)
                    }

                    "save_image" -> {
                        targetData = typeAndData.second
                        urlEditText?.setText(targetData)
                    }

                    else -> {
                        // Other types with an id load their model object in the background and
                        // fill targetItem when done.
                        loadTask = TargetLoader()
                        loadTask!!.execute(typeAndData.second)
                    }
                }
            }
            // For url the stored data is the original full target string, not the pair's second
            // part.
            if (targetType == "url") {
                targetData = target
                urlEditText?.setText(targetData)
            }
        }
    }

    abstract fun saveTarget()
    /**
     * All pickers share request code 0, so request and result codes are ignored and each known
     * extra is applied if present; the order matters because a type change clears item and data
     * before any item in the same result is stored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        if (data.hasExtra("action_type")) {
            val tempType = data.getStringExtra("action_type")
            // Clearing and refreshing the title before storing the new type makes the title read
            // R.string.none until a new item arrives.
            if (targetType != tempType) {
                targetItem = null
                targetData = null
                updateTitle()
                targetType = tempType!!
            }
            if (targetType == "none") {
                // Leaving no target also clears the label, which only has an effect for sponsored
                // posts.
                targetText = ""
            }
        }
        if (data.hasExtra("has_item")) {
            hasItem = data.getBooleanExtra("has_item", hasItem)
            if (!hasItem) {
                targetItem = null
                targetData = null
            }
        }
        if (data.hasExtra("action_item")) {
            targetItem = data.getParcelableExtra<Parcelable>("action_item")
            targetData = null
            hasItem = true
        }
        if (data.hasExtra("target_data")) {
            // If a result carries both action_item and target_data, this block runs last, so the
            // data wins and the item is cleared.
            targetData = data.getStringExtra("target_data")
            if (targetType == "shop_item") {
                // Here the data is used directly as the Storefront node id, so the picker must
                // return a global id, unlike applyTarget, which receives a numeric one.
                loadProduct(targetData!!)
            }
            targetItem = null
            hasItem = true
        }
        if (data.hasExtra("action_label")) {
            targetText = data.getStringExtra("action_label")!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        // The launching intent must carry extras; the team read here is forwarded to the item and
        // type pickers.
        team = bundle!!.getParcelable<Team>("team")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no title update runs against a
            // destroyed activity.
            loadTask?.cancel(true)
        }
    }

    /**
     * Passes the current selection so the picker can start from it; the choice comes back through
     * onActivityResult.
     */
    fun onItemRowClick() {
        val selectItemActionIntent = Intent(this, SetTargetItemActivity::class.java)
        selectItemActionIntent.putExtra("action_type", targetType)
        if (targetItem != null) {
            selectItemActionIntent.putExtra("action_item", targetItem)
        }
        if (oldEvent != null) {
            selectItemActionIntent.putExtra("old_event", oldEvent as Parcelable)
        }
        if (targetData != null) {
            selectItemActionIntent.putExtra("target_data", targetData)
        }
        selectItemActionIntent.putExtra("team", team as Parcelable)
        startActivityForResult(selectItemActionIntent, 0)
    }

    fun onLabelRowClick() {
        val selectLabelActionIntent = Intent(this, SetTargetTextActivity::class.java)
        // Passes the current label, which is null unless the source is a sponsored post.
        selectLabelActionIntent.putExtra("action_label", targetText)
        startActivityForResult(selectLabelActionIntent, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.save -> {
                // Routed through save so validation always runs before saveTarget.
                save()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The menu is inflated only once; the save item is greyed by hand because a disabled
     * item alone may not look different.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (menu.findItem(R.id.save) == null) {
            menuInflater.inflate(R.menu.admin_events_add, menu)
        }
        saveMenuItem = menu.findItem(R.id.save)
        if (!saveEnabled) {
            saveMenuItem!!.setEnabled(false)
            var title = saveMenuItem!!.getTitle()
            // The colour span covers the whole title, from index 0 to its length, with no span
            // flags.
            title = SpannableString(title)
            title.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.grey60)),
                0,
                title.length,
                0
            )
            saveMenuItem!!.setTitle(title)
        }
        return true
    }

    /**
     * Runs after onActivityResult when a picker closes, so every return rebuilds the rows from
     * current state; the URL section runs after the item section and hides the item row again for
     * url and save_image.
     */
    override fun onResume() {
        super.onResume()
        var typeLabel = ""
        if (hasItem) {
            typeLabel = CarouselTargetUtils.getTargetLabel(targetType, this)
            if (itemGroup != null) {
                itemGroup!!.visibility = View.VISIBLE
            }
            if (itemDivider != null) {
                itemDivider!!.visibility = View.VISIBLE
            }
            if (targetType != "shop_item") {
                updateTitle()
            }
            // An item type with nothing chosen yet shows the "tap to select" prompt instead of a
            // title.
            if (targetItem == null && targetData == null) {
                if (titleView != null) {
                    titleView!!.text = resources.getString(R.string.tap_to_select)
                }
            }
        } else {
            typeLabel = CarouselTargetUtils.getPageLabel(targetType, this)
            if (itemGroup != null) {
                itemGroup!!.visibility = View.GONE
            }
            if (itemDivider != null) {
                itemDivider!!.visibility = View.GONE
            }
        }
        if (targetType != "none" && targetSource != "push_notification") {
            if (labelGroup != null) {
                labelGroup!!.visibility = View.VISIBLE
            }
            if (labelDivider != null) {
                labelDivider!!.visibility = View.VISIBLE
            }
            // An empty label leaves the label view's previous text in place.
            if (targetText != "") {
                if (labelView != null) {
                    labelView!!.text = targetText
                }
            }
        } else {
            if (labelGroup != null) {
                labelGroup!!.visibility = View.GONE
            }
            if (labelDivider != null) {
                labelDivider!!.visibility = View.GONE
            }
        }
        if (targetType == "url" || targetType == "save_image") {
            if (itemGroup != null) {
                itemGroup!!.visibility = View.GONE
            }
            if (itemDivider != null) {
                itemDivider!!.visibility = View.GONE
            }
            if (urlDivider != null) {
                urlDivider!!.visibility = View.VISIBLE
            }
            if (urlGroup != null) {
                urlGroup!!.visibility = View.VISIBLE
            }
            if (targetType == "url") {
                if (urlLabelView != null) {
                    urlLabelView!!.text = resources.getString(R.string.url)
                }
            }
            if (targetType == "save_image") {
                if (urlLabelView != null) {
                    urlLabelView!!.text = resources.getString(R.string.image_url)
                }
            }
        } else {
            if (urlDivider != null) {
                urlDivider!!.visibility = View.GONE
            }
            if (urlGroup != null) {
                urlGroup!!.visibility = View.GONE
            }
        }
        // typeView gets the label before the remap below; eventView shows R.string.event for the
        // three event-backed types and the same label otherwise.
        typeView?.setText(typeLabel)
        if (targetType == "event_promotion" || targetType == "post" || targetType == "event_timeline") {
            typeLabel = getString(R.string.event)
        }
        eventView?.setText(typeLabel)
    }

    fun onTypeRowClick() {
        val selectTypeActionIntent = Intent(this, SetTargetTypeActivity::class.java)
        selectTypeActionIntent.putExtra("action_type", targetType)
        selectTypeActionIntent.putExtra("has_item", hasItem)
        selectTypeActionIntent.putExtra("team", team as Parcelable)
        startActivityForResult(selectTypeActionIntent, 0)
    }

    /**
     * Checks run in order and the first failure shows a message and returns false; subclasses can
     * override to add checks.
     */
    open fun validateInput(): Boolean {
        if (targetType == "url") {
            if (!urlEditText?.getText().toString().lowercase(Locale.getDefault()).startsWith("http://")
                && !urlEditText?.getText().toString().lowercase(Locale.getDefault()).startsWith("https://")
                && !urlEditText?.getText().toString().lowercase(Locale.getDefault()).startsWith(
                    resources.getString(R.string.deep_link_domain) + "://"
                )
            ) {
                val urlInvalid = getString(
                    R.string.invalid_url,
                    getString(R.string.deep_link_domain)
                )
                org.jetbrains.anko.a.b(this, urlInvalid)
                return false
            }
        }
        // A type that needs an item must have either a loaded item or raw data.
        if (hasItem && targetItem == null && targetData == null) {
            org.jetbrains.anko.a.a(this, R.string.please_select_item)
            return false
        }
        // A label is required unless the target is for a push notification or the type is none;
        // since targetText is null outside sponsored posts, other sources fail here.
        if (targetSource != "push_notification" && targetType != "none" && (targetText == null || targetText == "")) {
            org.jetbrains.anko.a.a(this, R.string.please_select_label)
            return false
        }
        return true
    }

    open fun save() {
        if (validateInput()) {
            saveTarget()
        }
    }

    /**
     * Loads the model object for targetType by numeric id on a background thread; the three
     * event-backed types share fetchEvent, and an unlisted type leaves targetItem unchanged.
     */
    inner class TargetLoader : AsyncTask<String, Void?, MySeatApiException?>() {
        protected override fun doInBackground(vararg params: String): MySeatApiException? {
            val id = params[0]
            val client = MySeatApiClient.getInstanceWithTask(
                this@BaseTargetActivity,
                this
            )
            try {
                if (targetType == "shop_collection") {
                    targetItem = client.getShopCollection(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "event_promotion" || targetType == "post" || targetType == "event_timeline") {
                    targetItem = client.fetchEvent(java.lang.Long.valueOf(id))
                } else if (targetType == "promotion") {
                    targetItem = client.getPromotion(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "auction") {
                    targetItem = client.getAuction(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "video_details") {
                    targetItem = client.getVideo(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "tracks") {
                    targetItem = client.getTrack(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "albums") {
                    targetItem = client.getAlbum(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "marketplace_item") {
                    targetItem = client.getMarketplaceItem(
                        java.lang.Long.valueOf(
                            id
                        )
                    )
                } else if (targetType == "user_post") {
                    targetItem = client.getMemory(java.lang.Long.valueOf(id), false)
                }
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                return e
            }
            return null
        }

        /**
         * Only a successful load with an item refreshes the title; on error the exception is just
         * printed, with no message to the user.
         */
        override fun onPostExecute(e: MySeatApiException?) {
            loadTask = null
            val item = targetItem
            if (e == null && item != null) {
                if (item is Event) {
                    val event = item as Event
                    val eventDate: Calendar = Calendar.getInstance()
                    eventDate.setTime(event.datetime)
                    val eventYear: Int = eventDate.get(Calendar.YEAR)
                    eventDate.setTime(Date())
                    val currentYear: Int = eventDate.get(Calendar.YEAR)
                    // Only calendar years are compared: an event on Dec 31 of last year counts as
                    // old, one from January of this year does not.
                    if (eventYear < currentYear) {
                        oldEvent = item
                    }
                }
                updateTitle()
            }
        }
    }

    companion object
}
