/*
 * Runs a form for posting a new marketplace ad or editing an existing one, then hands the saved
 * item back to the caller through setResult and finishes. onCreate wires the two ad-type buttons,
 * the price and phone-contact dropdowns, the image picker and the post button, then starts
 * LoadExhibitorsTask. Only when that load succeeds is the exhibitor popup built, the scroll view
 * shown and populateForm run, which fills the fields either from the "marketplace_item" extra or
 * from the current user. The post button validates the fields and starts CreateAdTask or
 * UpdateAdTask depending on editItem. Both tasks read the shared adType, pictureIds and
 * selectedExhibitor state into one list of form pairs.
 */
package com.veltavo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.ImageUploader
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.android.util.prefs.LogoImageLoader
import com.veltavo.android.model.Exhibitor
import com.veltavo.android.model.MarketplaceItem
import com.veltavo.android.model.Picture
import com.veltavo.android.model.User
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import com.veltavo.android.ui.SquareImageView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_post_ad.*
import kotlinx.android.synthetic.main.column_post_ad_image.view.*
import java.util.Locale
import java.util.regex.Pattern

class PostAdActivity : AppCompatActivity() {
    companion object {
    }

    /**
     * Null until selectAdType runs from a type button or from populateForm; afterwards holds "buy"
     * or "sell". The post button refuses to start a task while it is null, which the tasks'
     * adType!! depends on.
     */
    private var adType: String? = null

    /**
     * At most one create task and one update task are tracked; a new post click cancels the
     * previous one before replacing it, and onPostExecute resets the field to null.
     */
    private var createTask: CreateAdTask? = null
    private var updateTask: UpdateAdTask? = null

    /**
     * Built once in onCreate; the activity forwards activity results and permission results to it
     * so the gallery and camera flows can finish.
     */
    private var imageUploader: ImageUploader? = null
    /**
     * Ids, as strings, of the pictures currently shown as rows in imgFrameGroup. Entries are added
     * when an upload succeeds or when an edited item is prefilled, and removed by each row's
     * delete button. They are sent comma-joined as "picture_ids".
     */
    private val pictureIds = mutableListOf<String>()

    /**
     * Read only after a successful create, to decide whether to open the marketplace deep link
     * before finishing.
     */
    private var fromDeepLink = false
    /**
     * Set only inside populateForm when the intent carries "marketplace_item"; a non-null value
     * routes the post button to UpdateAdTask instead of CreateAdTask.
     */
    private var editItem: MarketplaceItem? = null

    /**
     * True from onUploadStarted until onSuccess or showError; while true, posting and adding
     * another picture both show a please-wait message instead.
     */
    private var uploadingImage = false

    private var loadTask: LoadExhibitorsTask? = null
    /**
     * Null means the ad is posted under the user, and the tasks then send an empty "exhibitor_id".
     */
    private var selectedExhibitor: Exhibitor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets keep free rotation; other devices are locked to portrait.
        if (!resources.getBoolean(R.bool.isTablet)) {
            // Lock to portrait
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The title is chosen from the extra's presence alone; editItem itself is not read until
        // populateForm runs after the exhibitor load.
        if (intent.hasExtra("marketplace_item")) {
            setTitle(R.string.title_edit_ad)
        } else {
            setTitle(R.string.title_create_ad)
        }

        setContentView(R.layout.activity_post_ad)
        ActionBarStyler.styleTitle(this)

        if (intent.hasExtra("from_deep_link")) {
            fromDeepLink = intent.getBooleanExtra("from_deep_link", false)
        }

        // 4 dp converted to pixels and truncated to an Int, the same width selectAdType uses, so
        // the stroke does not change thickness when a type is picked.
        val strokeWidth = ScreenMetrics.dipToPixels(this, 4f).toInt()

        val lookingButton = findViewById<RelativeLayout>(IngameR.id.btnLookingFor)
        // Each background must be a GradientDrawable, otherwise this cast throws a
        // ClassCastException. Both start with a grey stroke, meaning no type is chosen yet.
        val lookingBg = lookingButton.background as GradientDrawable
        lookingBg.setStroke(strokeWidth, getColor(R.color.scme_grey4))

        val sellingButton = findViewById<RelativeLayout>(IngameR.id.btnSelling)
        val sellingBg = sellingButton.background as GradientDrawable
        sellingBg.setStroke(strokeWidth, getColor(R.color.scme_grey4))

        lookingButton.setOnClickListener {
            selectAdType("buy")
        }
        sellingButton.setOnClickListener {
            selectAdType("sell")
        }

        val btnPostAd = findViewById<TextView>(IngameR.id.btnPostAd)
        // The else-if chain keeps only the first failing check, but the contact and email checks
        // below run afterwards and can overwrite it, so the message shown is the last one that
        // fails. Example: empty title plus email "abc" shows the email-format error, not the title
        // error.
        btnPostAd.setOnClickListener {
            var validationError: String? = null

            if (adType == null) {
                validationError = getString(R.string.error_choose_ad_type)
            } else if (fieldTitle.text.toString() == "") {
                validationError = getString(R.string.error_enter_title)
            } else if (fieldDescription.text.toString() == "") {
                validationError = getString(R.string.error_enter_description)
            } else if (priceTypeDropdown.selectedItemPosition == 0 && fieldPriceAmount.text.toString() == "") {
                validationError = getString(R.string.error_enter_price)
            } else if (uploadingImage) {
                validationError = getString(R.string.please_wait_picture_posting_ad)
            }

            // At least one contact option is required: an empty email is accepted only when a
            // phone number is present.
            var haveEmail = false
            if (fieldEmail.getText() != null && fieldEmail.getText().toString() != "") {
                haveEmail = true
            }

            if (!haveEmail) {
                if (fieldPhone.getText() == null || fieldPhone.getText().toString() == "") {
                    validationError = getString(R.string.please_enter_one_option)
                }
            }

            if (fieldEmail.getText() != null && fieldEmail.getText().toString() != "") {
                var pattern = Pattern.compile("[^@]+@[^@]+\\.[^@]+")
                if (!pattern.matcher(fieldEmail.getText()).find()) {
                    validationError = getString(R.string.error_email_format)
                }
            }

            if (validationError != null) {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage(validationError).setCancelable(false)
                    .setPositiveButton("OK", ValidationErrorDismissListener())

                val alert = dialogBuilder.create()
                alert.show()
            } else {
                // The same button both creates and updates; any task of the same kind still
                // running is cancelled first, so only the latest request reaches onPostExecute.
                if (editItem == null) {
                    if (createTask != null) {
                        createTask!!.cancel(true)
                    }
                    createTask = CreateAdTask()
                    createTask!!.execute()
                } else {
                    if (updateTask != null) {
                        updateTask!!.cancel(true)
                    }
                    updateTask = UpdateAdTask()
                    updateTask!!.execute()
                }
            }
        }

        // A fixed two-entry list built in code: position 0 is a fixed price and position 1 is
        // "please contact". The tasks and populateForm rely on these positions. super.getItem is
        // only reached for positions outside getCount.
        priceTypeDropdown.setAdapter(object : ArrayAdapter<String>(this, R.layout.row_spinner_scme) {
            override fun getCount(): Int {
                return 2
            }

            override fun getItem(position: Int): String? {
                if (position == 0) {
                    return getString(R.string.fixed_price)
                } else if (position == 1) {
                    return getString(R.string.dropdown_item_please_contact)
                }

                return super.getItem(position)
            }
        })
        // INVISIBLE rather than GONE keeps the price field's space in the layout, so the row does
        // not shift when switching to "please contact".
        priceTypeDropdown.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 1) {
                    fieldPriceAmount.setVisibility(View.INVISIBLE)
                    separatorFixedPrice.setVisibility(View.INVISIBLE)
                } else {
                    fieldPriceAmount.setVisibility(View.VISIBLE)
                    separatorFixedPrice.setVisibility(View.VISIBLE)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        // Its three callbacks drive the picture rows: UploadCallback adds a pending row,
        // UploadProgressListener reports failures and UploadCompletionCallbacks fills or removes
        // the row.
        imageUploader = ImageUploader(this, "marketplace", UploadCallback(),
                UploadProgressListener(), UploadCompletionCallbacks())

        val btnAddImage = findViewById<SquareImageView>(IngameR.id.btnAddImage)
        // The keyboard is hidden first so the chooser dialog is not covered. Only one upload may
        // run at a time; otherwise item 0 opens the gallery and item 1 checks camera permission
        // and captures.
        btnAddImage.setOnClickListener {
            hideKeyboard()
            if (uploadingImage) {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage(R.string.please_wait_picture_adding_another).setCancelable(false)
                    .setPositiveButton("OK", PleaseWaitDismissListener())

                val alert = dialogBuilder.create()
                alert.show()
            } else {
                val modes = arrayOf(getString(R.string.thumbnail_dialog_gallery),
                    getString(R.string.take_new))

                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.choose_image))
                builder.setItems(modes, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        when (which) {
                            0 -> {
                                imageUploader!!.selectImage()
                            }
                            1 -> {
                                imageUploader!!.checkCameraPermissionAndCapture()
                            }
                        }
                    }
                })
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }
        }

        // Three fixed entries. Their position (0 call or text, 1 text only, 2 call only) is sent
        // unchanged as "phone_contact_method", and populateForm restores the selection from the
        // same number.
        phoneContactDropdown.setAdapter(object : ArrayAdapter<String>(this, R.layout.row_spinner_scme) {
            override fun getCount(): Int {
                return 3
            }

            override fun getItem(position: Int): String? {
                if (position == 0) {
                    return getString(R.string.call_or_text)
                } else if (position == 1) {
                    return getString(R.string.text_only)
                } else if (position == 2) {
                    return getString(R.string.call_only)
                }

                return super.getItem(position);
            }
        })

        // The form is not filled or shown until this load finishes, because onPostExecute is what
        // calls populateForm and makes the scroll view visible.
        loadTask = LoadExhibitorsTask()
        loadTask!!.execute()
    }

    /**
     * Cancelling stops pending tasks from delivering results to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (createTask != null) {
            createTask!!.cancel(true)
        }
        if (updateTask != null) {
            updateTask!!.cancel(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Image picks and camera captures return here and must reach the uploader for the upload to
     * start.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imageUploader?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Permission results are handed only to the uploader, which needs them for the camera path.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        imageUploader?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Cancelling the dialog only closes it; the form keeps its contents so the user can correct
     * them.
     */
    internal class ValidationErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Does nothing when no view has focus, since a window token is needed to hide the keyboard.
     */
    private fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Adds a pending picture row before the upload result is known. The row is inserted just
     * before the group's last child, so that child stays last and the newest row always sits at
     * childCount - 2, the position onSuccess and showError look at.
     */
    private inner class UploadCallback : ImageUploader.ActionCallback {
        override fun onUploadStarted() {
            val row = layoutInflater.inflate(R.layout.column_post_ad_image, imgFrameGroup, false)
            imgFrameGroup.addView(row, imgFrameGroup.childCount - 1)
            row.loader.visibility = View.VISIBLE

            uploadingImage = true

            // pictureIds counts finished uploads only, so a size of 3 means this upload is the
            // fourth picture and the add button is hidden.
            if (pictureIds.size == 3) {
                btnAddImage.visibility = View.GONE
            }
        }
    }

    /**
     * Progress and the saving stage are ignored; a failed transfer shows the generic message and
     * an API error shows its own message.
     */
    private inner class UploadProgressListener : ImageUploader.UploadProgressListener {
        override fun onProgress(percent: Int) {

        }
        override fun onTransferFailed() {
            showError(null)
        }
        override fun onError(e: MySeatApiException) {
            showError(e.message)
        }
        override fun onSaving() {

        }
    }

    private inner class UploadCompletionCallbacks : ImageUploader.CompletionCallbacks {
        /**
         * Finishes the pending row at childCount - 2: the loader is hidden, the delete button is
         * enabled and the picture is loaded at the 400 by 400 size. The id is recorded only when
         * such a row exists.
         */
        override fun onSuccess() {
            val uploadedPicture: Picture? = imageUploader!!.picture
            uploadingImage = false

            if (imgFrameGroup.childCount > 1) {
                val row: View = imgFrameGroup.getChildAt(imgFrameGroup.childCount - 2)
                row.loader.visibility = View.GONE
                row.btnDelete.visibility = View.VISIBLE
                // Deleting removes both the id and the row and shows the add button again, so
                // another picture can take the freed slot.
                row.btnDelete.setOnClickListener {
                    pictureIds.remove(uploadedPicture!!.id.toString())

                    btnAddImage.visibility = View.VISIBLE
                    imgFrameGroup.removeView(row)
                }
                row.img.clipToOutline = true

                Picasso.get().load(uploadedPicture!!.getBestImage(400, 400).sourceURL)
                    .placeholder(R.drawable.placeholder).into(row.img)

                pictureIds.add(uploadedPicture.id.toString())
            }
        }

        override fun onError(e: MySeatApiException) {
            showError(e.message)
        }
    }

    /**
     * Clears the uploading flag and removes the pending row added by onUploadStarted. The message
     * falls back to the generic text when none is given, as on a failed transfer.
     */
    private fun showError(errorMessage: String?) {
        uploadingImage = false

        if (imgFrameGroup.childCount > 1) {
            val row = imgFrameGroup.getChildAt(imgFrameGroup.childCount - 2)
            imgFrameGroup.removeView(row)
        }

        val builder = AlertDialog.Builder(this)
        if (errorMessage == null) {
            builder.setMessage(getString(R.string.generic_error_message))
        } else {
            builder.setMessage(errorMessage)
        }
        builder.setCancelable(false).setPositiveButton("OK", GenericErrorDismissListener())

        val alert = builder.create()
        alert.show()
    }

    internal class PleaseWaitDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    internal class GenericErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Sends the form to the API as a new item. Any MySeatApiException is stored in error and
     * handled on the UI thread in onPostExecute.
     */
    private inner class CreateAdTask : AsyncTask<Void, Void, MarketplaceItem?>() {

        private var error: MySeatApiException? = null

        protected override fun doInBackground(vararg params: Void): MarketplaceItem? {
            var item: MarketplaceItem? = null

            val data = mutableListOf<Pair<String, String>>()

            // The form is sent as ordered key/value pairs; the spinner position goes out as a
            // digit string.
            data.add(Pair("phone_contact_method", phoneContactDropdown.selectedItemPosition.toString()))
            data.add(Pair("type", adType!!))
            data.add(Pair("title", fieldTitle.text.toString()))
            data.add(Pair("description", fieldDescription.text.toString()))
            data.add(Pair("email", fieldEmail.text.toString()))
            data.add(Pair("phone", fieldPhone.text.toString()))
            // The key is always present: either the chosen exhibitor's id or an empty string when
            // posting as the user.
            if (selectedExhibitor != null) {
                data.add(Pair("exhibitor_id", selectedExhibitor!!.id.toString()))
            } else {
                data.add(Pair("exhibitor_id", ""))
            }
            if (priceTypeDropdown.selectedItemPosition == 0) {
                data.add(Pair("price_type", "fixed"))
                // Locale.US forces a dot decimal separator and two decimals: "12.5" becomes
                // "12.50". Validation only checks that the field is non-empty, so the text must
                // parse as a Double.
                data.add(Pair("price", String.format(Locale.US, "%.2f", fieldPriceAmount.text.toString().toDouble())))
            } else if (priceTypeDropdown.selectedItemPosition == 1) {
                data.add(Pair("price_type", "contact"))
            }

            // If we have pictures, add them to the request
            if (pictureIds.isNotEmpty()) {
                // Example: pictureIds ["5", "9"] gives "5,9"; the key is left out entirely when
                // there are no pictures.
                data.add(Pair("picture_ids", TextUtils.join(",", pictureIds)))
            }

            try {
                val apiClient = MySeatApi.getInstanceWithTask(this@PostAdActivity, this)
                item = apiClient.createMarketplaceItem(data)
            } catch (e: MySeatApiException) {
                error = e
            }

            return item
        }

        /**
         * On error the dialog keeps the activity open with the form intact. On success the created
         * item goes back to the caller as the "marketplace_item" extra. A deep-link launch first
         * opens the marketplace URI built from the deep_link_domain string plus "://marketplace".
         */
        override fun onPostExecute(item: MarketplaceItem?) {
            createTask = null

            if (error != null) {
                val dialogBuilder = AlertDialog.Builder(this@PostAdActivity)
                dialogBuilder.setMessage(error!!.message).setCancelable(false)
                    .setPositiveButton("OK", CreateErrorDismissListener())

                val alert = dialogBuilder.create()
                alert.show()
            } else {
                val data = Intent()
                data.putExtra("marketplace_item", item as Parcelable)
                setResult(Activity.RESULT_OK, data)

                if (fromDeepLink) {
                    val deepLinkHomeIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.deep_link_domain) + "://marketplace"));
                    startActivity(deepLinkHomeIntent)
                }

                finish()
            }
        }

    }

    /**
     * Builds the same pairs as CreateAdTask but updates the item whose id comes from editItem,
     * which is non-null whenever this task is started from the post button.
     */
    private inner class UpdateAdTask : AsyncTask<Void, Void, MarketplaceItem?>() {

        private var error: MySeatApiException? = null

        protected override fun doInBackground(vararg params: Void): MarketplaceItem? {
            var item: MarketplaceItem? = null

            val data = mutableListOf<Pair<String, String>>()

            data.add(Pair("phone_contact_method", phoneContactDropdown.selectedItemPosition.toString()))
            data.add(Pair("type", adType!!))
            data.add(Pair("title", fieldTitle.text.toString()))
            data.add(Pair("description", fieldDescription.text.toString()))
            data.add(Pair("email", fieldEmail.text.toString()))
            data.add(Pair("phone", fieldPhone.text.toString()))
            if (selectedExhibitor != null) {
                data.add(Pair("exhibitor_id", selectedExhibitor!!.id.toString()))
            } else {
                data.add(Pair("exhibitor_id", ""))
            }
            if (priceTypeDropdown.selectedItemPosition == 0) {
                data.add(Pair("price_type", "fixed"))
                data.add(Pair("price", String.format(Locale.US, "%.2f", fieldPriceAmount.text.toString().toDouble())))
            } else if (priceTypeDropdown.selectedItemPosition == 1) {
                data.add(Pair("price_type", "contact"))
            }

            // If we have pictures, add them to the request
            if (pictureIds.isNotEmpty()) {
                data.add(Pair("picture_ids", TextUtils.join(",", pictureIds)))
            }

            try {
                val apiClient = MySeatApi.getInstanceWithTask(this@PostAdActivity, this)
                item = apiClient.updateMarketplaceItem(data, editItem!!.id)
            } catch (e: MySeatApiException) {
                error = e
            }

            return item
        }

        /**
         * Unlike the create path, success never opens the deep link; it returns the updated item
         * and finishes.
         */
        override fun onPostExecute(item: MarketplaceItem?) {
            updateTask = null

            if (error != null) {
                val dialogBuilder = AlertDialog.Builder(this@PostAdActivity)
                dialogBuilder.setMessage(error!!.message).setCancelable(false)
                    .setPositiveButton("OK", UpdateErrorDismissListener())

                val alert = dialogBuilder.create()
                alert.show()
            } else {
                val data = Intent()
                data.putExtra("marketplace_item", item as Parcelable)
                setResult(Activity.RESULT_OK, data)

                finish()
            }
        }

    }

    internal class CreateErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    internal class LoadErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    internal class UpdateErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Highlights the chosen button's stroke, label and icon in the theme colour and greys the
     * other one. Any value other than "buy" is treated as "sell", including the type of an edited
     * item.
     */
    private fun selectAdType(type: String) {
        // Adjustments for density
        val strokeWidth = ScreenMetrics.dipToPixels(this, 4f).toInt()

        if (type == "buy") {
            val lookingBg = btnLookingFor.background as GradientDrawable
            lookingBg.setStroke(strokeWidth, getColor(R.color.theme_primary))
            lblLookingFor.setTextColor(getColor(R.color.theme_primary))
            imgLookingFor.setColorFilter(getColor(R.color.theme_primary))

            val sellingBg = btnSelling.background as GradientDrawable
            sellingBg.setStroke(strokeWidth, getColor(R.color.scme_grey4))
            lblSelling.setTextColor(getColor(R.color.scme_grey4))
            imgSelling.setColorFilter(getColor(R.color.scme_grey4))

            adType = "buy"
        } else {
            val lookingBg = btnLookingFor.background as GradientDrawable
            lookingBg.setStroke(strokeWidth, getColor(R.color.scme_grey4))
            lblLookingFor.setTextColor(getColor(R.color.scme_grey4))
            imgLookingFor.setColorFilter(getColor(R.color.scme_grey4))

            val sellingBg = btnSelling.background as GradientDrawable
            sellingBg.setStroke(strokeWidth, getColor(R.color.theme_primary))
            lblSelling.setTextColor(getColor(R.color.theme_primary))
            imgSelling.setColorFilter(getColor(R.color.theme_primary))

            adType = "sell"
        }
    }

    /**
     * Runs only from LoadExhibitorsTask after a successful load. In edit mode it copies the item
     * into the fields and picture rows; otherwise it fills the contact fields from the current
     * user.
     */
    private fun populateForm() {
        if (intent.hasExtra("marketplace_item")) {
            editItem = intent.getParcelableExtra("marketplace_item")

            fieldTitle.setText(editItem!!.title)
            fieldDescription.setText(editItem!!.description)
            if (editItem!!.email != null && editItem!!.email != "") {
                fieldEmail.setText(editItem!!.email)
            }
            if (editItem!!.phone != null && editItem!!.phone != "") {
                fieldPhone.setText(editItem!!.phone)
            }
            // The item's phoneContactMethod is used directly as a spinner position, matching the
            // positions the tasks send.
            phoneContactDropdown.setSelection(editItem!!.phoneContactMethod)
            // Any price type other than "contact" selects the fixed-price entry and fills the
            // amount.
            if (editItem!!.priceType == "contact") {
                priceTypeDropdown.setSelection(1)
            } else {
                priceTypeDropdown.setSelection(0)
                fieldPriceAmount.setText(editItem!!.price)
            }

            selectAdType(editItem!!.type)

            // Existing pictures get rows with working delete buttons and their ids are added to
            // pictureIds, so saving without changes sends the same pictures back.
            for (picture in editItem!!.pictures) {
                val row = layoutInflater.inflate(R.layout.column_post_ad_image, imgFrameGroup, false)
                imgFrameGroup.addView(row, imgFrameGroup.childCount - 1)
                row.btnDelete.visibility = View.VISIBLE
                row.btnDelete.setOnClickListener {
                    pictureIds.remove(picture.id.toString())

                    btnAddImage.visibility = View.VISIBLE
                    imgFrameGroup.removeView(row)
                }
                row.img.clipToOutline = true

                Picasso.get().load(picture.getBestImage(400, 400).sourceURL)
                    .placeholder(R.drawable.placeholder).into(row.img)

                pictureIds.add(picture.id.toString())
            }

            // The add button is hidden only when there are more than 3 pictures: 4 hides it, 3
            // keeps it visible.
            if (editItem!!.pictures.size > 3) {
                btnAddImage.visibility = View.GONE
            }

            btnPostAd.text = getString(R.string.save)

            // An item with an exhibitor shows that exhibitor; one with only a user is shown as
            // that user with no exhibitor. If it has neither, selectedExhibitor keeps whatever the
            // load task chose.
            if (editItem!!.exhibitor != null) {
                selectedExhibitor = editItem!!.exhibitor

                showExhibitor(editItem!!.exhibitor!!)
            } else if (editItem!!.user != null) {
                selectedExhibitor = null
                showUser(editItem!!.user!!)
            }
        } else {
            // Use the user's email address and phone number
            fieldEmail.setText(MySeatApi.getInstance(this).currentUser.email)
            if (MySeatApi.getInstance(this).currentUser.phone != null &&
                    MySeatApi.getInstance(this).currentUser.phone != "") {
                fieldPhone.setText(MySeatApi.getInstance(this).currentUser.phone)
            }

            btnPostAd.text = getString(R.string.post_ad)

            // Do we have an exhibitor already?
            if (selectedExhibitor != null) {
                showExhibitor(selectedExhibitor!!)
            } else {
                showUser(MySeatApi.getInstance(this).currentUser)
            }
        }
    }

    /**
     * The logo is requested at the logo view's layout size; a missing picture shows the
     * placeholder. The address line is hidden when empty, and the premium badge follows isPremium.
     */
    private fun showExhibitor(exhibitor: Exhibitor) {
        if (exhibitor.picture != null) {
            Picasso.get()
                .load(exhibitor.picture!!.getBestImage(logo.layoutParams.width, logo.layoutParams.height).sourceURL)
                .placeholder(R.drawable.placeholder).into(logo)
        } else {
            logo.setImageDrawable(getDrawable(R.drawable.placeholder))
        }

        exhibitorName.text = exhibitor.name
        if (exhibitor.address != null && exhibitor.address != "") {
            location.visibility = View.VISIBLE
            location.text = exhibitor.address
        } else {
            location.visibility = View.GONE
        }

        if (exhibitor.isPremium) {
            premium.visibility = View.VISIBLE
        } else {
            premium.visibility = View.GONE
        }
    }

    /**
     * Both requested dimensions use the logo width, so a square image is asked for. The premium
     * badge is always hidden for a user.
     */
    private fun showUser(user: User) {
        if (user.picture != null) {
            LogoImageLoader.withUrl(this, user.picture!!.getBestImage(logo.layoutParams.width, logo.layoutParams.width).sourceURL)
                .loadInto(logo)
        } else {
            LogoImageLoader.withResource(this, R.drawable.default_avatar)
                .loadInto(logo)
        }

        exhibitorName.text = user.name
        if (user.city != null && user.city != "") {
            location.visibility = View.VISIBLE
            location.text = user.city
        } else {
            location.visibility = View.GONE
        }

        premium.visibility = View.GONE
    }

    /**
     * Fetches the exhibitors of the current event in two API calls: the event is taken from first
     * of the current-events result, then its id is used to request exhibitors.
     */
    private inner class LoadExhibitorsTask : AsyncTask<Void, Void, List<Exhibitor>?>() {
        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): List<Exhibitor>? {
            var exhibitors: List<Exhibitor>? = null

            try {
                val apiClient = MySeatApi.getInstanceWithTask(this@PostAdActivity, this)
                val event = apiClient.getCurrentEvents(GameConfig.getVersionCode(this@PostAdActivity)).first

                exhibitors = MySeatApi.getInstanceWithTask(this@PostAdActivity, this).getExhibitors(event.id)
            } catch (e: MySeatApiException) {
                error = e
            }

            return exhibitors
        }

        /**
         * The progress bar is hidden in every case. An error or a null list leaves the form hidden
         * and populateForm uncalled; only a non-null list goes on to build the picker and show the
         * form.
         */
        override fun onPostExecute(results: List<Exhibitor>?) {
            loadTask = null

            progressBar?.visibility = View.GONE

            if (error != null) {
                val dialogBuilder = AlertDialog.Builder(this@PostAdActivity)
                dialogBuilder.setMessage(error!!.message).setCancelable(false)
                    .setPositiveButton("OK", LoadErrorDismissListener())

                val alert = dialogBuilder.create()
                alert.show()
            } else if (results != null) {
                val user = MySeatApi.getInstance(this@PostAdActivity).currentUser

                val popupMenu = PopupMenu(this@PostAdActivity, findViewById<TextView>(IngameR.id.btnChange))
                var index = 0
                // Only exhibitors whose email equals the user's email are offered. index counts
                // just those added entries, so getItem(index) always finds the item added last.
                // Example: 3 exhibitors with 2 matches give items 0 and 1 for exhibitors and item
                // 2 for the user.
                for (exhibitor in results) {
                    if (exhibitor.email == user.email) {
                        // The first matching exhibitor becomes the default, unless one is already
                        // chosen.
                        if (selectedExhibitor == null) {
                            selectedExhibitor = exhibitor
                        }

                        popupMenu.menu.add(exhibitor.name)
                        popupMenu.menu.getItem(index).setOnMenuItemClickListener(
                            object: MenuItem.OnMenuItemClickListener {
                                override fun onMenuItemClick(item: MenuItem): Boolean {
                                    selectedExhibitor = exhibitor

                                    showExhibitor(exhibitor)

                                    // Returning false lets the menu carry on with its default item
                                    // handling after the selection is applied.
                                    return false
                                }
                            })

                        index = index + 1
                    }
                }

                // The user's own name is always the last entry, letting the ad be posted without
                // an exhibitor.
                popupMenu.menu.add(user.name)
                popupMenu.menu.getItem(index).setOnMenuItemClickListener(
                    object: MenuItem.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            selectedExhibitor = null

                            showUser(user)

                            return false
                        }
                    })

                findViewById<TextView>(IngameR.id.btnChange)?.setOnClickListener {
                    popupMenu.show()
                }

                scrollView?.visibility = View.VISIBLE

                // Called last, so an edited item's exhibitor or user replaces the default chosen
                // in the loop above.
                populateForm()
            }
        }
    }

}
