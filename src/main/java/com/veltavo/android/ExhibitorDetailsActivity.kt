/*
 * Shows one exhibitor's detail screen: it copies an Exhibitor model into tags, badges, category
 * icons, contact rows and a map, and lets a logged-in user favourite or unfavourite it. The model
 * arrives either as a parcelable "exhibitor" extra or as an id in a view-intent's query string,
 * which LoadExhibitorTask fetches. Every path ends in bindExhibitorViews, which reads the shared
 * exhibitor field. The favourite tasks and the edit screen replace that field with the exhibitor
 * they get back and return it to the caller through setResult. onCreate must set mapFragment
 * before any bind, because the map branch of the bind dereferences it.
 */
package com.veltavo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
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
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.location.LocationHelper
import com.veltavo.android.model.Exhibitor
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.FadeAnimatedOverlay
import com.veltavo.android.ui.TagLayout
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.StringUtils
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.veltavo.ingame.R.id
import com.squareup.picasso.Picasso

/**
 * Implements OnMapReadyCallback so the layout listener in bindExhibitorViews can pass this
 * activity to getMapAsync and receive onMapReady.
 */
class ExhibitorDetailsActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * The model that every view, click listener and task reads. It stays null until the extra or
     * the load arrives, and most readers use !!, so they must run only after it is set.
     */
    private var exhibitor: Exhibitor? = null
    /**
     * The task references are kept so a new favourite request can cancel the previous one of the
     * same kind, and so onDestroy can cancel them.
     */
    private var loadTask: LoadExhibitorTask? = null
    private var addFavouriteTask: AddFavouriteTask? = null
    private var removeFavouriteTask: RemoveFavouriteTask? = null
    private var editMenuItem: MenuItem? = null
    /**
     * Filled in onCreate from the fragment manager and used by the map section of the bind.
     */
    private var mapFragment: SupportMapFragment? = null

    /**
     * Queried from the API singleton on every access, so a login made in another screen is seen on
     * the next click without a restart.
     */
    private val isUserLoggedIn: Boolean
        get() = MySeatApi.getInstance(this).isLoggedIn

    /**
     * Returns true when the caller may go ahead. Otherwise it shows the login dialog and returns
     * false, so the caller drops the action and the user must tap again after logging in.
     */
    private fun showLoginIfNeeded(): Boolean {
        return if (!isUserLoggedIn) {
            showLoginDialog()
            false
        } else {
            true
        }
    }

    /**
     * Each section sets both the visible and the hidden state, so calling this again after an edit
     * result or a load leaves no stale rows. It is called from onCreate, onActivityResult and
     * LoadExhibitorTask.onPostExecute.
     */
    private fun bindExhibitorViews() {

        // First bind our tags
        if (exhibitor!!.tags.size == 0) {
            // With no tags the layout is hidden. invalidate and requestLayout make the change show
            // even if the layout was drawn earlier.
            val tagLayout = findViewById<TagLayout>(id.tagLayout)
            tagLayout.visibility = View.GONE
            tagLayout.invalidate()
            tagLayout.requestLayout()
        } else {
            val tagLayout = findViewById<TagLayout>(id.tagLayout)
            tagLayout.visibility = View.VISIBLE
            tagLayout.selectable = false
            // The list is cleared before the add, so rebinding the same exhibitor does not
            // duplicate its tags.
            tagLayout.items.clear()
            tagLayout.items.addAll(exhibitor!!.tags)
            tagLayout.invalidate()
            tagLayout.requestLayout()
        }

        findViewById<TextView>(id.name).text = exhibitor!!.name

        // A null or empty headline hides the view rather than leaving blank space.
        if (exhibitor!!.headline != null && exhibitor!!.headline != "") {
            findViewById<TextView>(id.headline).visibility = View.VISIBLE
            findViewById<TextView>(id.headline).text = exhibitor!!.headline
        } else {
            findViewById<TextView>(id.headline).visibility = View.GONE
        }

        // Premium is checked first, so an exhibitor flagged both premium and sponsor shows only
        // the premium label with the primary tint.
        if (exhibitor!!.isPremium) {
            findViewById<TextView>(id.premiumTag).text = getString(R.string.premium)
            findViewById<TextView>(id.premiumTag).visibility = View.VISIBLE
            findViewById<TextView>(id.premiumTag).backgroundTintList = ContextCompat.getColorStateList(this, R.color.theme_primary)
        } else if (exhibitor!!.isSponsor) {
            findViewById<TextView>(id.premiumTag).text = getString(R.string.sponsor)
            findViewById<TextView>(id.premiumTag).visibility = View.VISIBLE
            findViewById<TextView>(id.premiumTag).backgroundTintList = ContextCompat.getColorStateList(this, R.color.scme_red1)
        } else {
            findViewById<TextView>(id.premiumTag).visibility = View.GONE
        }

        /*
         * Categories
         */

        findViewById<ImageView>(id.football).visibility = View.GONE
        findViewById<ImageView>(id.basketball).visibility = View.GONE
        findViewById<ImageView>(id.baseball).visibility = View.GONE
        findViewById<ImageView>(id.hockey).visibility = View.GONE
        findViewById<ImageView>(id.soccer).visibility = View.GONE
        findViewById<ImageView>(id.otherSports).visibility = View.GONE
        findViewById<ImageView>(id.other).visibility = View.GONE

        // All seven icons were hidden just above, so a rebind starts clean. This flag then records
        // whether any category matched a known name.
        var atLeastOneIconVisible = false

        // Names are matched exactly and are case-sensitive. Null names and unknown names are
        // skipped, and a repeated name just sets the same icon visible again. For example,
        // ["soccer", "Soccer"] shows only the soccer icon.
        for (category in exhibitor!!.categories) {
            if (category.name == null) continue
            when (category.name) {
                "football" -> {
                    findViewById<ImageView>(id.football).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
                "basketball" -> {
                    findViewById<ImageView>(id.basketball).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
                "baseball" -> {
                    findViewById<ImageView>(id.baseball).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
                "hockey" -> {
                    findViewById<ImageView>(id.hockey).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
                "soccer" -> {
                    findViewById<ImageView>(id.soccer).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
                "other sports" -> {
                    findViewById<ImageView>(id.otherSports).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
                "other" -> {
                    findViewById<ImageView>(id.other).visibility = View.VISIBLE
                    atLeastOneIconVisible = true
                }
            }
        }

        // The container is hidden when no known name matched, even if the categories list itself
        // is not empty.
        if (atLeastOneIconVisible) {
            findViewById<LinearLayout>(id.categoriesContainer).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(id.categoriesContainer).visibility = View.GONE
        }

        // The booth row needs a non-empty booth and GameConfig.isTestServer to be true. The
        // underline flag is ORed onto the existing paint flags, and a booth of "12" shows as
        // "Booth: #12".
        if (exhibitor!!.booth != null && exhibitor!!.booth != "" && GameConfig.isTestServer(this)) {
            findViewById<TextView>(id.booth).visibility = View.VISIBLE
            findViewById<TextView>(id.booth).paintFlags = findViewById<TextView>(id.booth).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            findViewById<TextView>(id.booth).text = "Booth: #" + exhibitor!!.booth
        } else {
            findViewById<TextView>(id.booth).visibility = View.GONE
        }

        if (exhibitor!!.about != null && exhibitor!!.about != "") {
            findViewById<LinearLayout>(id.containerDescription).visibility = View.VISIBLE
            findViewById<TextView>(id.description).text = exhibitor!!.about
        } else {
            findViewById<LinearLayout>(id.containerDescription).visibility = View.GONE
        }

        // With a null picture the logo view is left untouched. getBestImage(400, 400) picks the
        // source variant, and Picasso shows the placeholder until it loads.
        if (exhibitor!!.picture != null) {
            Picasso.get()
                    .load(exhibitor!!.picture!!.getBestImage(400, 400).sourceURL)
                    .placeholder(R.drawable.placeholder)
                    .into(findViewById<ImageView>(id.logo))
        }

        updateFavouriteIcon()

        /**
         * Contact Details
         */

        findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.GONE

        // The contact container was hidden just above. Each non-empty contact field turns it back
        // on, so it shows only when at least one row is visible.
        if (exhibitor!!.contactEmail != null && exhibitor!!.contactEmail != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowEmail).visibility = View.VISIBLE
            // These listeners read exhibitor when clicked, not when bound, so they use whatever
            // model the field holds at that moment.
            findViewById<LinearLayout>(id.rowEmail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("email")
                    val uri = Uri.parse("mailto:" + exhibitor!!.contactEmail)
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    startActivity(intent)
                }
            })
        } else {
            findViewById<LinearLayout>(id.rowEmail).visibility = View.GONE
        }

        // A phone number enables both the call and the message rows. ACTION_DIAL opens the dialer
        // with the number filled in rather than placing the call.
        if (exhibitor!!.phone != null && exhibitor!!.phone != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowCall).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowMessage).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.rowCall).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("phone")
                    val uri = Uri.parse("tel:" + exhibitor!!.phone)
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    startActivity(intent)
                }
            })

            findViewById<LinearLayout>(id.rowMessage).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("text")
                    val uri = Uri.parse("smsto:" + exhibitor!!.phone)
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    startActivity(intent)
                }
            })
        } else {
            findViewById<LinearLayout>(id.rowCall).visibility = View.GONE
            findViewById<LinearLayout>(id.rowMessage).visibility = View.GONE
        }

        // The website string is parsed as it is stored, with no scheme added, so the value itself
        // decides which app handles ACTION_VIEW.
        if (exhibitor!!.website != null && exhibitor!!.website != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowWebsite).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.rowWebsite).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("website")
                    val uri = Uri.parse(exhibitor!!.website)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            })
        } else {
            findViewById<LinearLayout>(id.rowWebsite).visibility = View.GONE
        }

        // Like the website row, this value is opened directly with ACTION_VIEW.
        if (exhibitor!!.eBayStore != null && exhibitor!!.eBayStore != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowEbay).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.rowEbay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("ebay")
                    val uri = Uri.parse(exhibitor!!.eBayStore)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            })
        } else {
            findViewById<LinearLayout>(id.rowEbay).visibility = View.GONE
        }

        // Same pattern as the other link rows, using hopinBooth as the URI.
        if (exhibitor!!.hopinBooth != null && exhibitor!!.hopinBooth != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowVirtualBoth).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.rowVirtualBoth).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("hopin")
                    val uri = Uri.parse(exhibitor!!.hopinBooth)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            })
        } else {
            findViewById<LinearLayout>(id.rowVirtualBoth).visibility = View.GONE
        }

        // The link opened on click is built by appending messengerUsername to a fixed prefix.
        if (exhibitor!!.messengerUsername != null && exhibitor!!.messengerUsername != "") {
            findViewById<LinearLayout>(id.contactRowsContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.rowMessenger).visibility = View.VISIBLE

            findViewById<LinearLayout>(id.rowMessenger).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logDealerContact("messenger")
                    val messengerUrl = "https://m.me/" + exhibitor!!.messengerUsername
                    val openMessenger = Intent(Intent.ACTION_VIEW, Uri.parse(messengerUrl))
                    startActivity(openMessenger)
                }
            })
        } else {
            findViewById<LinearLayout>(id.rowMessenger).visibility = View.GONE
        }

        // The map needs both coordinates. The address text is set only in this branch, so an
        // exhibitor without coordinates never shows its address.
        if (exhibitor!!.latitude != null && exhibitor!!.longitude != null) {
            findViewById<TextView>(id.address).text = exhibitor!!.address
            findViewById<LinearLayout>(id.mapContainer).visibility = View.VISIBLE

            mapFragment!!.view?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // This runs after the map view has been measured, so its width is real. The
                    // height becomes width * 9 / 16 in integer math, for example 1080 gives 9720 /
                    // 16 = 607.
                    val width = mapFragment!!.view?.width

                    // Keep the map at a 16:9 aspect ratio
                    if (width != null) {
                        mapFragment!!.view?.layoutParams?.height = width * 9 / 16
                    }

                    // Setting the height triggers another layout pass. Removing the listener first
                    // keeps the resize and getMapAsync from running on every pass.
                    mapFragment!!.view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                    // getMapAsync is requested only after the resize, so onMapReady sees the final
                    // size. It also runs only when coordinates exist, which onMapReady relies on
                    // for its !!.
                    mapFragment!!.getMapAsync(this@ExhibitorDetailsActivity)

                }
            })
        } else {
            findViewById<LinearLayout>(id.mapContainer).visibility = View.GONE
        }
    }

    /**
     * Sends one analytics event per contact tap with the exhibitor id, its name (empty when null)
     * and the contact type label passed in.
     */
    private fun logDealerContact(contactType: String) {
        val properties = mapOf<String, String>(
                "dealer_id" to exhibitor!!.id.toString(),
                "dealer_name" to (exhibitor!!.name ?: ""),
                "contact_type" to contactType
        )
        Analytics.logEventWithParams("Dealer Contact", properties)
    }

    /**
     * Returns quietly while exhibitor is null. For a screen loaded by id, the onResume call logs
     * nothing, and LoadExhibitorTask logs once the model arrives.
     */
    private fun logDealerDetails() {
        val dealer = exhibitor ?: return
        val properties = mapOf<String, String>(
                "dealer_id" to dealer.id.toString(),
                "dealer_name" to (dealer.name ?: "")
        )
        Analytics.logEventWithParams("Dealer Details", properties)
    }

    /**
     * The star reflects only the current favourited flag. The tasks call this after replacing the
     * model.
     */
    private fun updateFavouriteIcon() {
        if (exhibitor!!.favourited) {
            findViewById<ImageView>(id.iconFavourite).setImageDrawable(getDrawable(R.drawable.star_full))
        } else {
            findViewById<ImageView>(id.iconFavourite).setImageDrawable(getDrawable(R.drawable.star_empty))
        }
    }

    /**
     * The Login button starts LoginSignupActivity with a "requestCode" extra of 1 using plain
     * startActivity, not for result. Cancel only dismisses the dialog.
     */
    private fun showLoginDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Login")
                .setMessage(getString(R.string.login_message))
                .setPositiveButton("Login",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val intent = Intent(this@ExhibitorDetailsActivity, LoginSignupActivity::class.java)
                                intent.putExtra("requestCode", 1)
                                startActivity(intent)
                            }

                        })
                .setNegativeButton("Cancel", null)

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * The my-location layer is enabled only when requestPermission returns true, but the
     * my-location button is enabled either way. The camera moves to the exhibitor at zoom 14 and a
     * marker is placed there.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        val mapType = GoogleMap.MAP_TYPE_NORMAL
        googleMap.mapType = mapType

        if (LocationHelper.getInstance(this).requestPermission()) {
            googleMap.isMyLocationEnabled = true
        }
        googleMap.uiSettings.isMyLocationButtonEnabled = true

        // Zoom into the exhibitor's location
        val latlng = LatLng(exhibitor!!.latitude!!, exhibitor!!.longitude!!)
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14f))

        googleMap.addMarker(MarkerOptions().position(LatLng(exhibitor!!.latitude!!, exhibitor!!.longitude!!)))
    }

    /**
     * Any returned intent that carries an "exhibitor" extra replaces the model, whatever the
     * request or result code. The model is passed on to this screen's caller through setResult and
     * the views are rebound.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (intent != null && intent.hasExtra("exhibitor")) {
            exhibitor = intent.getParcelableExtra("exhibitor")
            val data = Intent()
            data.putExtra("exhibitor", exhibitor as Parcelable)

            setResult(Activity.RESULT_OK, data)
            bindExhibitorViews()
        }
    }

    /**
     * Layout and mapFragment are set up first, then the exhibitor comes from an extra or a load,
     * then the click listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait, while tablets, as chosen by the isTablet resource, may
        // rotate.
        if (!this.resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_exhibitor_details)

        ActionBarStyler.styleTitle(this)

        // The cast assumes the first fragment attached by the layout is the map fragment.
        if (mapFragment == null) {
            mapFragment = supportFragmentManager.fragments[0] as SupportMapFragment
        }

        val data = this.intent
        val extras = data.extras
        // The extra takes priority. The link path is used only when there is no parcelable
        // exhibitor.
        if (extras != null && extras.getParcelable<Exhibitor>("exhibitor") != null) {
            // Extras without an exhibitor fall through to the id-based link path below.
            exhibitor = extras.getParcelable("exhibitor")
            bindExhibitorViews()
        } else {
            val intentAction = this.intent.action
            val intentData = this.intent.dataString
            if (Intent.ACTION_VIEW == intentAction && intentData != null) {
                // The id must be present, non-empty and parse with toLong. A non-numeric value
                // throws NumberFormatException here, on the main thread.
                val queryParams = StringUtils.parseQueryParams(intentData)

                if (queryParams["id"] != null && queryParams["id"] != "") {
                    loadTask = LoadExhibitorTask(queryParams["id"]!!.toLong())
                    loadTask!!.execute()
                }
            }
        }

        // The click first checks login, then toggles based on the current favourited flag. Any
        // earlier task of the same kind is cancelled before a new one starts, so at most one add
        // and one remove run at a time.
        findViewById<ImageView>(id.iconFavourite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (showLoginIfNeeded()) {
                    if (exhibitor!!.favourited) {
                        removeFavouriteTask?.cancel(true)
                        removeFavouriteTask = RemoveFavouriteTask()
                        removeFavouriteTask!!.execute()
                    } else {
                        addFavouriteTask?.cancel(true)
                        addFavouriteTask = AddFavouriteTask()
                        addFavouriteTask!!.execute()
                    }
                }
            }
        })

        // The tap asks for turn-by-turn navigation to the exhibitor's coordinates. setPackage
        // limits the intent to the maps app, so no other handler is offered.
        findViewById<LinearLayout>(id.mapContainer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                logDealerContact("map")
                val gmmIntentUri = Uri.parse("google.navigation:q=" + exhibitor!!.latitude.toString() + "," + exhibitor!!.longitude)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
            }
        })

    }

    /**
     * The cart_details menu holds the edit item, whose visibility onPrepareOptionsMenu decides.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.cart_details, menu)
        return true
    }

    /**
     * The pending favourite requests are cancelled so their onPostExecute does not touch a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        addFavouriteTask?.cancel(true)
        removeFavouriteTask?.cancel(true)
    }

    /**
     * Home behaves like back. The edit item opens EditDealerActivity for result, and its returned
     * exhibitor is handled in onActivityResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        if (item.itemId == R.id.edit) {
            val intent = Intent(this, EditDealerActivity::class.java)
            intent.putExtra("exhibitor", exhibitor as Parcelable)
            startActivityForResult(intent, 0)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Edit is shown only when the user is logged in, a current user exists, the exhibitor is
     * loaded, and the user's email equals the exhibitor's email.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        editMenuItem = menu.findItem(R.id.edit)

        editMenuItem!!.isVisible = MySeatApi.getInstance(this).let {
            it.isLoggedIn && it.currentUser != null && exhibitor != null && it.currentUser.email == exhibitor!!.email
        }

        return true
    }

    /**
     * Logs a details view on every resume, including returns from dialogs or other screens,
     * provided the model is loaded.
     */
    override fun onResume() {
        super.onResume()
        logDealerDetails()
    }

    /**
     * Fetches one exhibitor by id off the main thread. Only MySeatApiException is caught and
     * stored, and it is reported in onPostExecute on the main thread.
     */
    internal inner class LoadExhibitorTask(private val exhibitorId: Long) : AsyncTask<Void, Void, Exhibitor?>() {
        private var lastError: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): Exhibitor? {

            var data: Exhibitor? = null

            try {
                data = MySeatApi.getInstanceWithTask(this@ExhibitorDetailsActivity, this).getExhibitor(exhibitorId)
            } catch (e: MySeatApiException) {
                lastError = e
            }

            return data
        }

        /**
         * An error shows a non-cancelable dialog whose OK button just closes it, leaving the
         * screen unbound. On success the field is set, the view is logged and the views are bound.
         * A null result with no error changes nothing.
         */
        override fun onPostExecute(exhibitor: Exhibitor?) {
            if (lastError != null) {
                val builder = AlertDialog.Builder(this@ExhibitorDetailsActivity)
                builder.setMessage(lastError!!.message)
                        .setCancelable(false)
                        .setPositiveButton("OK", LoadExhibitorErrorListener)
                val alert = builder.create()
                alert.show()
            } else if (exhibitor != null) {
                this@ExhibitorDetailsActivity.exhibitor = exhibitor
                logDealerDetails()
                bindExhibitorViews()
            }
        }
    }

    /**
     * Sends the current exhibitor to the API and takes the returned exhibitor as the new model, so
     * the favourited flag comes from the server rather than being flipped locally.
     */
    internal inner class AddFavouriteTask : AsyncTask<Void, Void, Exhibitor?>() {
        private var lastError: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): Exhibitor? {
            var result: Exhibitor? = null

            try {
                result = MySeatApi.getInstanceWithTask(this@ExhibitorDetailsActivity, this).favoriteExhibitor(exhibitor)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                lastError = e
                result = null
            }

            return result
        }

        /**
         * The reference is cleared first, so the next click does not cancel a finished task. The
         * confirmation overlay appears only when the returned model is favourited, with a fade
         * delay of 4000.
         */
        override fun onPostExecute(favourite: Exhibitor?) {
            addFavouriteTask = null
            if (lastError != null) {
                val builder = AlertDialog.Builder(this@ExhibitorDetailsActivity)
                builder.setMessage(lastError!!.message)
                        .setCancelable(false)
                        .setPositiveButton("OK", AddFavouriteErrorListener)
                val alert = builder.create()
                alert.show()
            } else if (favourite != null) {
                if (favourite!!.favourited) {
                    // The overlay is inflated without a parent and then added on top of the
                    // window's decor view, so it covers the whole screen while it fades.
                    val favouriteLayout = layoutInflater.inflate(R.layout.layout_favourite_confirmation, null) as FadeAnimatedOverlay
                    favouriteLayout.setFadeDelay(4000)

                    val name = favouriteLayout.findViewById<TextView>(id.lblExhibitorName)
                    name.text = exhibitor!!.name

                    this@ExhibitorDetailsActivity.window.decorView.let {
                        (it as ViewGroup).addView(favouriteLayout)
                        favouriteLayout.startFadeAnimation()
                    }
                }

                // The new model is handed back to the caller through setResult, so a list screen
                // can refresh its copy.
                this@ExhibitorDetailsActivity.exhibitor = favourite
                val data = Intent()
                data.putExtra("exhibitor", exhibitor as Parcelable)

                setResult(Activity.RESULT_OK, data)
                updateFavouriteIcon()
            }
        }
    }

    /**
     * Mirrors AddFavouriteTask through unfavoriteExhibitor, without the confirmation overlay.
     */
    internal inner class RemoveFavouriteTask : AsyncTask<Void, Void, Exhibitor?>() {
        private var lastError: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): Exhibitor? {
            var result: Exhibitor? = null

            try {
                result = MySeatApi.getInstanceWithTask(this@ExhibitorDetailsActivity, this).unfavoriteExhibitor(exhibitor)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                lastError = e
                result = null
            }

            return result
        }

        /**
         * Clears its own reference, then on success adopts the returned model, returns it to the
         * caller and refreshes the star. On error the model and icon stay unchanged.
         */
        override fun onPostExecute(favourite: Exhibitor?) {
            removeFavouriteTask = null
            if (lastError != null) {
                val builder = AlertDialog.Builder(this@ExhibitorDetailsActivity)
                builder.setMessage(lastError!!.message)
                        .setCancelable(false)
                        .setPositiveButton("OK", RemoveFavouriteErrorListener)
                val alert = builder.create()
                alert.show()
            } else if (favourite != null) {
                this@ExhibitorDetailsActivity.exhibitor = favourite
                val data = Intent()
                data.putExtra("exhibitor", exhibitor as Parcelable)

                setResult(Activity.RESULT_OK, data)
                updateFavouriteIcon()
            }
        }
    }

    /**
     * The three error listeners are stateless objects that only cancel the dialog. Each keeps the
     * screen as it was.
     */
    private object LoadExhibitorErrorListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object AddFavouriteErrorListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object RemoveFavouriteErrorListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }
}
