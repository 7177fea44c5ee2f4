/*
 * Lets an admin create a new promotion or edit one passed in the launching intent. The form covers
 * name, SKU, description, category, two prices in cents, banner text, a publish switch,
 * fulfillment methods, add-on options and pictures. onCreate reads the intent, wires listeners and
 * the picture pager, then starts LoadFulfillmentsTask, whose result builds the fulfillment rows
 * and, when editing, fills the form through populateViews. The save menu item validates input and
 * then runs SavePromotionTask when there is no promotion or UpdatePromotionTask when there is one.
 * These tasks make API calls in the background, then finish the activity or show the error,
 * reading the same index-aligned view lists and the pictures list that the UI maintains.
 */
package com.veltavo.android.admin

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.kyleduo.switchbutton.SwitchButton
import com.veltavo.android.model.DefaultFulfillment
import com.veltavo.android.model.Picture
import com.veltavo.android.model.Promotion
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.ImageUploader
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.squareup.picasso.Picasso

class AddEditPromotionActivity : AppCompatActivity() {
    /**
     * Reassigned every time onPrepareOptionsMenu rebuilds the menu.
     */
    private var saveMenuItem: MenuItem? = null
    /**
     * Value of the "type" extra, which is also used as the key under which the promotion
     * parcelable is read.
     */
    private var promotionType: String? = null
    /**
     * Null means create mode and non-null means edit mode; in edit mode this stays the server
     * snapshot that UpdatePromotionTask diffs the form against.
     */
    private var promotion: Promotion? = null
    /**
     * Default fulfillment methods from the server; entry i corresponds to fulfillmentSwitches[i]
     * and fulfillmentInstructions[i], because populateViews appends all three in the same loop.
     */
    private val fulfillments = ArrayList<DefaultFulfillment>()
    private val fulfillmentSwitches = ArrayList<SwitchButton>()
    private val fulfillmentInstructions = ArrayList<EditText>()
    /**
     * Index-aligned with addOnQuantities: every option row adds its name and quantity fields
     * together and its delete button removes both together.
     */
    private val addOnNames = ArrayList<EditText>()
    private val addOnQuantities = ArrayList<EditText>()
    /**
     * Pictures currently attached in the form; the pager shows picture i at page i + 1 because
     * page 0 is the add-picture slot.
     */
    private val pictures = ArrayList<Picture>()
    private var pictureUploader: ImageUploader? = null
    /**
     * Null while no upload is running; otherwise the progress text the add-picture page shows in
     * place of its button.
     */
    private var uploadStatus: String? = null
    /**
     * API category value; written only by the spinner's selection listener from the selected
     * position.
     */
    private var category: String? = null

    /**
     * Held so that onDestroy can cancel them; each task clears its own field in onPostExecute.
     */
    private var saveTask: SavePromotionTask? = null
    private var updateTask: UpdatePromotionTask? = null
    private var fulfillmentsTask: LoadFulfillmentsTask? = null
    /**
     * Written by LoadFulfillmentsTask in doInBackground and read by populateViews, which runs from
     * that task's onPostExecute.
     */
    private var published = false

    /**
     * Create path: the promotion must exist first because every later call needs the id it
     * returns. Targeting, checked fulfillments, add-ons and pictures are then attached in that
     * order. The first MySeatApiException stops the sequence, and calls already made stay in
     * effect.
     */
    private inner class SavePromotionTask : AsyncTask<Void, Void, Unit>() {
        private var error: MySeatApiException? = null

        override fun doInBackground(vararg voids: Void) {
            try {
                val client = MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this)
                // Id -1 is sent; all later calls use the id of the promotion returned here. Prices
                // are entered in currency units and converted to cents by rounding value * 100, so
                // "12.5" becomes 1250 and "0.015" becomes 2.
                val promotion = client.createPromotion(
                    Promotion(
                        -1,
                        findViewById<EditText>(R.id.editName).text.toString(),
                        findViewById<EditText>(R.id.editSku).text.toString(),
                        findViewById<EditText>(R.id.editDescription).text.toString(),
                        category,
                        null,
                        null,
                        Math.round(findViewById<EditText>(R.id.editPriceRegular).text.toString().toFloat() * 100f),
                        Math.round(findViewById<EditText>(R.id.editPriceIngame).text.toString().toFloat() * 100f),
                        null,
                        null,
                        findViewById<EditText>(R.id.editBanner).text.toString(),
                        null
                    ),
                    GameConfig.getVersionCode(this@AddEditPromotionActivity)
                )
                // getCurrentEvents returns a pair, and its first element is the event the
                // promotion is targeted at.
                val event = MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this)
                    .getCurrentEvents(GameConfig.getVersionCode(this@AddEditPromotionActivity)).first
                // The publish switch is sent as the targeting flag for that event.
                MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).updatePromotionTargeting(promotion.id, event.id,
                    this@AddEditPromotionActivity.findViewById<SwitchButton>(R.id.switchIsPublished).isChecked)
                // Only rows whose switch is checked are attached, each with the instructions typed
                // in the same row index.
                for (i in fulfillments.indices) {
                    val switch = fulfillmentSwitches[i]
                    if (switch.isChecked) {
                        MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).fulfillPromotion(
                            fulfillments[i].id,
                            promotion.id,
                            fulfillmentInstructions[i].text.toString()
                        )
                    }
                }
                // Quantities parse here because the save handler has already rejected any row
                // whose quantity is not an integer.
                for (i in addOnNames.indices) {
                    MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).addPromotionAddon(
                        promotion.id,
                        addOnNames[i].text.toString(),
                        addOnQuantities[i].text.toString().toInt()
                    )
                }
                // Pictures were already uploaded by ImageUploader, so here they are only linked by
                // id.
                for (picture in pictures) {
                    MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).addPromotionPicture(
                        promotion.id, picture.id
                    )
                }
            } catch (e: MySeatApiException) {
                // The error is kept for onPostExecute instead of thrown, so the UI thread decides
                // between finishing and showing a dialog.
                this.error = e
            }

        }

        /**
         * On success the screen closes. On error a non-cancelable dialog shows the message, and
         * the user stays on the form with their input intact so they can retry.
         */
        override fun onPostExecute(ignored: Unit) {
            super.onPostExecute(ignored)
            saveTask = null
            if (error == null) {
                this@AddEditPromotionActivity.finish()
            } else {
                val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                builder.setMessage(error!!.message)
                    .setCancelable(false)
                    .setPositiveButton("OK", SaveErrorListener)
                builder.create().show()
            }
        }
    }

    /**
     * Edit path: only what differs from the promotion snapshot is sent. Scalar fields go in one
     * updatePromotion call, then targeting, then fulfillments, add-ons and pictures are reconciled
     * one by one. Stops at the first MySeatApiException.
     */
    private inner class UpdatePromotionTask : AsyncTask<Void, Void, Unit>() {
        private var error: MySeatApiException? = null

        override fun doInBackground(vararg arg0: Void) {
            try {
                // Holds only changed fields as (API key, new value) pairs. For example, if only
                // the name was edited, the list is [("name", newName)]. updatePromotion is called
                // even when the list is empty.
                val updateMap = ArrayList<Pair<String, String>>()
                if (promotion!!.name != findViewById<EditText>(R.id.editName).text.toString()) {
                    updateMap.add(
                        Pair<String, String>(
                            "name",
                            findViewById<EditText>(R.id.editName).text.toString()
                        )
                    )
                }
                if (promotion!!.description != findViewById<EditText>(R.id.editDescription).text.toString()) {
                    updateMap.add(
                        Pair<String, String>(
                            "description",
                            findViewById<EditText>(R.id.editDescription).text.toString()
                        )
                    )
                }
                if (promotion!!.sku != findViewById<EditText>(R.id.editSku).text.toString()) {
                    updateMap.add(
                        Pair<String, String>(
                            "sku",
                            findViewById<EditText>(R.id.editSku).text.toString()
                        )
                    )
                }
                if (promotion!!.category != category) {
                    updateMap.add(Pair<String, String>("category", category))
                }
                // Compared in cents. A stored 1250 with "12.50" in the field gives 1250 and adds
                // nothing, while "12.49" adds ("regular_price", "1249").
                if (promotion!!.regularPrice != Math.round(findViewById<EditText>(R.id.editPriceRegular).text.toString().toFloat() * 100)) {
                    updateMap.add(
                        Pair<String, String>(
                            "regular_price",
                            Math.round(findViewById<EditText>(R.id.editPriceRegular).text.toString().toFloat() * 100).toString()
                        )
                    )
                }
                if (promotion!!.promotionalPrice != Math.round(findViewById<EditText>(R.id.editPriceIngame).text.toString().toFloat() * 100)) {
                    updateMap.add(
                        Pair<String, String>(
                            "promotional_price",
                            Math.round(findViewById<EditText>(R.id.editPriceIngame).text.toString().toFloat() * 100).toString()
                        )
                    )
                }
                if (promotion!!.bannerText != findViewById<EditText>(R.id.editBanner).text.toString()) {
                    updateMap.add(
                        Pair<String, String>(
                            "banner_text",
                            findViewById<EditText>(R.id.editBanner).text.toString()
                        )
                    )
                }
                MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).updatePromotion(
                    updateMap,
                    promotion!!.id
                )

                // Targeting is re-sent on every update, whether or not the publish switch changed.
                val event = MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this)
                    .getCurrentEvents(GameConfig.getVersionCode(this@AddEditPromotionActivity)).first
                MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).updatePromotionTargeting(
                    promotion!!.id,
                    event.id,
                    this@AddEditPromotionActivity.findViewById<SwitchButton>(R.id.switchIsPublished).isChecked
                )
                // Fulfillments are matched by type. A checked row with no match is attached. A
                // checked row with a match only updates instructions that differ. An unchecked row
                // deletes the first matching existing fulfillment.
                for (i in fulfillments.indices) {
                    val switch = fulfillmentSwitches[i]
                    if (switch.isChecked) {
                        val existingFulfillment = promotion!!.fulfillments.find { f ->
                            f.type == fulfillments[i].type
                        }

                        if (existingFulfillment == null) {
                            MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).fulfillPromotion(
                                fulfillments[i].id,
                                promotion!!.id,
                                fulfillmentInstructions[i].text.toString()
                            )
                        } else {
                            if (existingFulfillment.getInstructions() != fulfillmentInstructions[i].text.toString()) {
                                MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).updateFulfillmentInstructions(
                                    existingFulfillment.id,
                                    promotion!!.id,
                                    fulfillmentInstructions[i].text.toString()
                                )
                            }
                        }
                    } else {
                        for (f in promotion!!.fulfillments) {
                            if (f.type == fulfillments[i].type) {
                                MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).deleteFulfillment(
                                    f.id,
                                    promotion!!.id
                                )
                                break
                            }
                        }
                    }
                }
                // Add-ons are matched by name; populateViews disables the name field of existing
                // add-ons, so their names stay comparable. A matched add-on gets a quantity update
                // only when the number differs, and a row with no match is created.
                for (i in addOnNames.indices) {
                    var added = false
                    for (addon in promotion!!.addons) {
                        if (addon.name == addOnNames[i].text.toString()) {
                            added = true
                            if (addOnQuantities[i].text.toString().toInt() != addon.quantity) {
                                MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).setPromotionAddonQuantity(
                                    promotion!!.id,
                                    addon.id,
                                    addOnQuantities[i].text.toString().toInt()
                                )
                            }
                        }
                    }
                    if (!added) {
                        MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).addPromotionAddon(
                            promotion!!.id,
                            addOnNames[i].text.toString(),
                            addOnQuantities[i].text.toString().toInt()
                        )
                    }
                }
                // Any existing add-on whose name no longer appears in any row, because its row was
                // deleted, is removed on the server.
                for (addon in promotion!!.addons) {
                    var removed = true
                    for (i in addOnNames.indices) {
                        if (addon.name == addOnNames[i].text.toString()) {
                            removed = false
                            break
                        }
                    }
                    if (removed) {
                        MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).removePromotionAddon(
                            promotion!!.id,
                            addon.id
                        )
                    }
                }
                // Pictures are diffed with contains, which relies on Picture equality. Pictures
                // new in the form are linked, and pictures dropped from the form are deleted.
                for (picture in pictures) {
                    if (!promotion!!.pictures.contains(picture)) {
                        MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).addPromotionPicture(
                            promotion!!.id,
                            picture.id
                        )
                    }
                }
                for (picture in promotion!!.pictures) {
                    if (!pictures.contains(picture)) {
                        MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).deletePromotionPicture(
                            promotion!!.id,
                            picture.id
                        )
                    }
                }
            } catch (e: MySeatApiException) {
                this.error = e
            }

        }

        /**
         * Same outcome as the save task: finish on success, otherwise keep the form open under an
         * error dialog.
         */
        override fun onPostExecute(ignored: Unit) {
            super.onPostExecute(ignored)
            updateTask = null
            if (error == null) {
                this@AddEditPromotionActivity.finish()
            } else {
                val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                builder.setMessage(error!!.message)
                    .setCancelable(false)
                    .setPositiveButton("OK", UpdateErrorListener)
                builder.create().show()
            }
        }
    }

    /**
     * Loads the default fulfillment list. In edit mode it also works out whether the promotion is
     * published for the current event before the form is filled.
     */
    private inner class LoadFulfillmentsTask : AsyncTask<Void, Void, List<DefaultFulfillment>?>() {
        private var error: MySeatApiException? = null

        override fun doInBackground(vararg arg0: Void): List<DefaultFulfillment>? {
            try {
                if (promotion != null) {
                    val promotionEvent = MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).fetchPromotionEvent(promotion!!.id)
                    val currentEvent = MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this)
                        .getCurrentEvents(GameConfig.getVersionCode(this@AddEditPromotionActivity)).first
                    // Published only when targeted at the current event
                    published = promotionEvent.second && promotionEvent.first.id == currentEvent.id
                }
                // Returned for both modes; create mode needs it for the fulfillment rows too.
                return MySeatApiClient.getInstanceWithTask(this@AddEditPromotionActivity, this).getFulfillments(GameConfig.getVersionCode(this@AddEditPromotionActivity))
            } catch (e: MySeatApiException) {
                this.error = e
            }

            // Null reaches onPostExecute only when a MySeatApiException was caught.
            return null
        }

        /**
         * On success the fulfillments are replaced and the form is built. On failure populateViews
         * is not called, so no fulfillment rows appear, the edit fields are not prefilled, and
         * only the error dialog is shown.
         */
        override fun onPostExecute(result: List<DefaultFulfillment>?) {
            super.onPostExecute(result)
            fulfillmentsTask = null
            if (result != null) {
                fulfillments.clear()
                fulfillments.addAll(result)
                populateViews()
            }
            if (error != null) {
                val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                builder.setMessage(error!!.message)
                    .setCancelable(false)
                    .setPositiveButton("OK", LoadErrorListener)
                builder.create().show()
            }
        }
    }

    /**
     * Forwards gallery and camera results to the uploader, which started those activities.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pictureUploader!!.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait; tablets keep free rotation.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_admin_add_edit_promotion)

        val extras = intent.extras
        // Requires extras with a "type" entry; that value is then used as the key for the
        // promotion parcelable.
        promotionType = extras!!.getString("type")
        promotion = intent.getParcelableExtra(promotionType)

        title = if (promotion == null) getString(R.string.title_add_promotion) else getString(R.string.title_edit_promotion)

        ActionBarStyler.styleTitle(this)

        // Counter starts at 90 and the listener below shows 90 minus the current length, so 12
        // typed characters show 78.
        findViewById<TextView>(R.id.nameCharactersRemaining).text = getString(R.string.characters_remaining_title) + " " + 90

        findViewById<EditText>(R.id.editName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.nameCharactersRemaining).text = getString(R.string.characters_remaining_title) + " " + (90 - findViewById<EditText>(R.id.editName).text.length)
            }
        })

        // Same counter scheme as the name, starting from 3000.
        findViewById<TextView>(R.id.descriptionCharactersRemaining).text = getString(R.string.characters_remaining_title) + " " + 3000

        findViewById<EditText>(R.id.editDescription).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.descriptionCharactersRemaining).text = getString(R.string.characters_remaining_title) + " " + (3000 - findViewById<EditText>(R.id.editDescription).text.length)
            }
        })

        // Appends an option row named "Default" and registers its two fields in the aligned lists.
        // The row's delete button removes those same field instances from both lists and the row
        // from the layout, keeping the lists aligned.
        findViewById<LinearLayout>(R.id.rowAddOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val addOnView = layoutInflater.inflate(R.layout.row_promotion_option, null)
                addOnView.findViewById<EditText>(R.id.editName).setText("Default")
                findViewById<LinearLayout>(R.id.optionsView).addView(addOnView)
                addOnNames.add(addOnView.findViewById<EditText>(R.id.editName))
                addOnQuantities.add(addOnView.findViewById<EditText>(R.id.editQuantity))

                addOnView.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                    addOnNames.remove(addOnView.findViewById<EditText>(R.id.editName))
                    addOnQuantities.remove(addOnView.findViewById<EditText>(R.id.editQuantity))
                    findViewById<LinearLayout>(R.id.optionsView).removeView(addOnView)
                }
            }
        })

        // Every progress and error callback updates uploadStatus and refreshes the pager, so the
        // add-picture page switches between its button and the status text.
        pictureUploader = ImageUploader(
                this,
                "promotion",
                object : ImageUploader.ActionCallback {
                    override fun onUploadStarted() {

                    }
                },
                object : ImageUploader.UploadProgressListener {
                    override fun onSaving() {
                        uploadStatus = getString(R.string.processing)
                        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
                        updateTabVisibility()
                    }

                    override fun onProgress(percentage: Int) {
                        // Shows the percentage reported by the uploader, for example 40 gives the
                        // uploading text with 40.
                        uploadStatus = getString(R.string.uploading_percent, percentage)
                        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
                        updateTabVisibility()
                    }

                    override fun onTransferFailed() {
                        val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                        builder.setMessage("Error uploading picture. Please try again.")
                            .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            })
                        builder.create().show()

                        uploadStatus = null
                        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
                        updateTabVisibility()
                    }

                    override fun onError(e: MySeatApiException?) {
                        val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                        builder.setMessage(e?.message)
                            .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            })
                        builder.create().show()

                        uploadStatus = null
                        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
                        updateTabVisibility()
                    }
                },
                object : ImageUploader.CompletionCallbacks {
                    // The uploaded picture is added to the form's list; it is linked to the
                    // promotion only when a save or update runs.
                    override fun onSuccess() {
                        pictures.add(pictureUploader!!.picture)
                        uploadStatus = null
                        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()

                        updateTabVisibility()
                    }

                    override fun onError(e: MySeatApiException?) {
                        val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                        builder.setMessage(e?.message)
                            .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            })
                        builder.create().show()

                        uploadStatus = null
                        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
                        updateTabVisibility()
                    }
                }
        )

        // Set here, before any uploader callback or populateViews can call notifyDataSetChanged on
        // this adapter.
        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter = PictureAdapter()
        // The configuration strategy leaves tabs unlabeled, so the strip only marks one tab per
        // page; updateTabVisibility hides it when there are no pictures.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabLayout),
            findViewById<ViewPager2>(R.id.addEditPicturePager),
            TabLayoutMediator.TabConfigurationStrategy { _, _ ->
            }
        ).attach()

        // Four fixed entries. Their order must match the position-to-category mapping in the
        // listener below and the category-to-position mapping in populateViews.
        findViewById<Spinner>(R.id.categoryDropdown).adapter = object : ArrayAdapter<String>(this, R.layout.row_spinner_simple) {
            override fun getCount(): Int {
                return 4
            }

            override fun getItem(position: Int): String? {
                when (position) {
                    0 -> return getString(R.string.tab_shop)
                    1 -> return getString(R.string.memorabilia)
                    2 -> return getString(R.string.meet_and_greet)
                    3 -> return getString(R.string.food)
                }

                return super.getItem(position)
            }
        }
        findViewById<Spinner>(R.id.categoryDropdown).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                when (position) {
                    0 -> category = "merchandise"
                    1 -> category = "memorabilia"
                    2 -> category = "meet_and_greet"
                    3 -> category = "food"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Started last because its onPostExecute calls populateViews, which needs every view and
        // listener wired above.
        fulfillmentsTask = LoadFulfillmentsTask()
        fulfillmentsTask!!.execute()
    }

    /**
     * Cancels any running task; a cancelled AsyncTask does not run onPostExecute, so no finish or
     * dialog happens after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateTask?.cancel(true)
        saveTask?.cancel(true)
        fulfillmentsTask?.cancel(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.save -> {
                // Runs before both paths: the first quantity that does not parse as an integer,
                // including an empty one, opens a dialog naming that row's option (found by its
                // index in addOnQuantities) and stops the save.
                for (addOnQuantity in addOnQuantities) {
                    try {
                        addOnQuantity.text.toString().toInt()
                    } catch (ex: NumberFormatException) {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(String.format(getString(R.string.store_admin_missing_quantity), addOnNames[addOnQuantities.indexOf(addOnQuantity)].text.toString()))
                            .setCancelable(false)
                            .setPositiveButton("OK", QuantityErrorListener)
                        builder.create().show()
                        return true
                    }

                }

                // Edit mode skips the required-field checks below and goes straight to the update
                // task.
                if (promotion != null) {
                    updateTask?.cancel(true)
                    updateTask = UpdatePromotionTask()
                    updateTask!!.execute()
                } else {
                    // Create mode collects every missing required field before showing anything.
                    // For example, an empty name and an empty regular price give two messages
                    // separated by one newline.
                    var good = true
                    var errorMessage = ""
                    if (findViewById<EditText>(R.id.editName).text == null || findViewById<EditText>(R.id.editName).text.toString() == "") {
                        errorMessage += getString(R.string.store_admin_missing_name)
                        good = false
                    }
                    if (findViewById<EditText>(R.id.editDescription).text == null || findViewById<EditText>(R.id.editDescription).text.toString() == "") {
                        if (errorMessage.isNotEmpty()) {
                            errorMessage += "\n"
                        }
                        errorMessage += getString(R.string.store_admin_missing_description)
                        good = false
                    }
                    if (findViewById<EditText>(R.id.editPriceRegular).text == null || findViewById<EditText>(R.id.editPriceRegular).text.toString() == "") {
                        if (errorMessage.isNotEmpty()) {
                            errorMessage += "\n"
                        }
                        errorMessage += getString(R.string.store_admin_missing_regular_price)
                        good = false
                    }
                    if (findViewById<EditText>(R.id.editPriceIngame).text == null || findViewById<EditText>(R.id.editPriceIngame).text.toString() == "") {
                        if (errorMessage.isNotEmpty()) {
                            errorMessage += "\n"
                        }
                        errorMessage += getString(R.string.store_admin_missing_promotional_price)
                        good = false
                    }
                    if (!good) {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton("OK", MissingFieldsListener)
                        builder.create().show()
                        return true
                    }
                    // Any earlier save task is cancelled so only one create runs from this screen.
                    saveTask?.cancel(true)
                    saveTask = SavePromotionTask()
                    saveTask!!.execute()
                }
            }
        }


        // Also reached after a save was started, since that branch does not return.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The menu is cleared and re-inflated on every prepare, so items are not duplicated.
        menu!!.clear()
        menuInflater.inflate(R.menu.admin_events_add, menu)
        saveMenuItem = menu!!.findItem(R.id.save)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Lets the uploader continue a capture once camera permission is answered.
        pictureUploader!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Builds one row per default fulfillment, prefilled with its default instructions and
     * registered in the aligned lists. In edit mode, rows whose type the promotion already has are
     * switched on and show the promotion's instructions. The promotion's own fields are then
     * copied into the form. The pager is refreshed at the end.
     */
    private fun populateViews() {
        for (fulfillment in this.fulfillments) {
            val row = layoutInflater.inflate(R.layout.row_fulfillment_admin, null)
            row.findViewById<TextView>(R.id.txtName).text = fulfillment.name
            row.findViewById<EditText>(R.id.editInstructions).setText(fulfillment.defaultInstructions)
            findViewById<LinearLayout>(R.id.fulfillmentsView).addView(row)
            fulfillmentSwitches.add(row.findViewById(R.id.switchButton))
            fulfillmentInstructions.add(row.findViewById(R.id.editInstructions))
            if (promotion == null) {
                continue
            }
            for (f in promotion!!.fulfillments) {
                if (fulfillment.type == f.type) {
                    row.findViewById<SwitchButton>(R.id.switchButton).isChecked = true
                    row.findViewById<EditText>(R.id.editInstructions).setText(f.instructions)
                }
            }
        }
        if (promotion != null) {
            findViewById<EditText>(R.id.editName).setText(promotion!!.name)
            findViewById<EditText>(R.id.editDescription).setText(promotion!!.description)
            findViewById<EditText>(R.id.editSku).setText(promotion!!.sku)
            // Prices are stored in cents
            findViewById<EditText>(R.id.editPriceRegular).setText((promotion!!.regularPrice / 100f).toString())
            findViewById<EditText>(R.id.editPriceIngame).setText((promotion!!.promotionalPrice / 100f).toString())
            findViewById<EditText>(R.id.editBanner).setText(promotion!!.bannerText)

            // Value computed by LoadFulfillmentsTask just before this method runs.
            findViewById<SwitchButton>(R.id.switchIsPublished).isChecked = published

            // Each existing add-on gets a row with its name field disabled, because
            // UpdatePromotionTask identifies existing add-ons by name.
            for (addon in promotion!!.addons) {
                val addOnView = layoutInflater.inflate(R.layout.row_promotion_option, null)
                addOnView.findViewById<EditText>(R.id.editQuantity).setText(addon.quantity.toString())
                addOnView.findViewById<EditText>(R.id.editName).setText(addon.name)
                addOnView.findViewById<EditText>(R.id.editName).isEnabled = false
                addOnNames.add(addOnView.findViewById<EditText>(R.id.editName))
                addOnQuantities.add(addOnView.findViewById<EditText>(R.id.editQuantity))
                findViewById<LinearLayout>(R.id.optionsView).addView(addOnView)

                addOnView.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                    addOnNames.remove(addOnView.findViewById<EditText>(R.id.editName))
                    addOnQuantities.remove(addOnView.findViewById<EditText>(R.id.editQuantity))
                    findViewById<LinearLayout>(R.id.optionsView).removeView(addOnView)
                }
            }

            // Selecting the spinner position lets its listener set the category field. An
            // unrecognised value leaves the spinner where it is.
            if (promotion!!.category !== null) {
                val category = promotion!!.category
                when (category) {
                    "merchandise" -> findViewById<Spinner>(R.id.categoryDropdown).setSelection(0)
                    "memorabilia" -> findViewById<Spinner>(R.id.categoryDropdown).setSelection(1)
                    "meet_and_greet" -> findViewById<Spinner>(R.id.categoryDropdown).setSelection(2)
                    "food" -> findViewById<Spinner>(R.id.categoryDropdown).setSelection(3)
                }
            }

            // The form's picture list starts as a copy of the promotion's, so UpdatePromotionTask
            // can diff the two.
            pictures.clear()
            pictures.addAll(promotion!!.pictures)
        }

        findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
        updateTabVisibility()
    }

    /**
     * With no pictures the pager has only the add page, so the tab strip is hidden.
     */
    private fun updateTabVisibility() {
        findViewById<TabLayout>(R.id.tabLayout).visibility = if (pictures.isEmpty()) View.GONE else View.VISIBLE
    }

    private abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Page 0 of the pager. Its button offers a choice between the gallery and the camera, both
     * handled by the uploader.
     */
    private inner class AddPictureViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            itemView.findViewById<Button>(R.id.btnTakeNew).setOnClickListener { view ->
                val options = arrayOf(
                    this@AddEditPromotionActivity.getString(R.string.use_gallery),
                    this@AddEditPromotionActivity.getString(R.string.take_new)
                )
                val builder = AlertDialog.Builder(this@AddEditPromotionActivity)
                builder.setTitle(this@AddEditPromotionActivity.getString(R.string.choose_video))
                builder.setItems(options, DialogInterface.OnClickListener { _, position ->
                    if (position == 0) {
                        pictureUploader!!.selectImage()
                    } else if (position == 1) {
                        pictureUploader!!.checkCameraPermissionAndCapture()
                    }
                })
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }
        }

        /**
         * Shows either the upload status or the add button, and a picture count only when the list
         * is not empty.
         */
        fun bindUploadState() {
            if (uploadStatus == null) {
                itemView.findViewById<TextView>(R.id.textUploadStatus).visibility = View.GONE
                itemView.findViewById<Button>(R.id.btnTakeNew).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.textUploadStatus).text = uploadStatus
                itemView.findViewById<TextView>(R.id.textUploadStatus).visibility = View.VISIBLE
                itemView.findViewById<Button>(R.id.btnTakeNew).visibility = View.GONE
            }

            if (pictures.isEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.containerPictureCount).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.containerPictureCount).visibility = View.VISIBLE
                // The count is passed both as plural selector and as format argument, so 3
                // pictures choose the plural form and show 3.
                itemView.findViewById<TextView>(R.id.txtPictureCount).text = this@AddEditPromotionActivity.resources.getQuantityString(R.plurals.pictures, pictures.size, pictures.size)
            }
        }
    }

    private inner class PictureViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bind(picture: Picture) {
            // Measures with unspecified specs so getBestImage gets a size hint even before layout.
            itemView.measure(0, 0)

            Picasso.get()
                .load(picture.getBestImage(itemView.measuredWidth, itemView.measuredHeight).sourceURL)
                .placeholder(R.drawable.promo_placeholder)
                .into(itemView.findViewById<ImageView>(R.id.itemPicture))

            // Removes the picture from the form only; the update task later deletes it on the
            // server.
            itemView.findViewById<Button>(R.id.btnRemove).setOnClickListener {
                pictures.remove(picture)
                findViewById<ViewPager2>(R.id.addEditPicturePager).adapter!!.notifyDataSetChanged()
                updateTabVisibility()
            }
        }
    }

    /**
     * Page 0 is the add slot and picture pages are shifted by one, so with 2 pictures there are 3
     * pages and page 2 shows pictures[1].
     */
    private inner class PictureAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val addPictureViewType = 0
        private val pictureViewType = 1

        override fun getItemCount(): Int {
            return pictures.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) addPictureViewType else pictureViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return if (viewType == addPictureViewType) {
                AddPictureViewHolder(layoutInflater.inflate(R.layout.row_admin_promotion_add_picture, parent, false))
            } else {
                PictureViewHolder(layoutInflater.inflate(R.layout.row_admin_promotion_picture_item, parent, false))
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            if (getItemViewType(position) == addPictureViewType) {
                (holder as AddPictureViewHolder).bindUploadState()
            } else {
                (holder as PictureViewHolder).bind(pictures[position - 1])
            }
        }
    }

    /**
     * This and the four listeners below only cancel their dialog, leaving the user on the form.
     */
    private object SaveErrorListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object UpdateErrorListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object LoadErrorListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object QuantityErrorListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object MissingFieldsListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    companion object
}
