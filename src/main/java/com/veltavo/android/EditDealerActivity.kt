/*
 * Edits a dealer profile. onCreate reads the Exhibitor passed as the "exhibitor" extra, starts
 * LoadTagsTask to fetch the full tag and category lists, and wires up an ImageUploader for the
 * picture and the Places picker for the location. When loading succeeds, bindExhibitor copies the
 * exhibitor into the form and sets loaded, which the save menu action checks before doing
 * anything. Saving validates the link, username and email fields, flattens the form into string
 * key-value pairs and hands them to SaveExhibitorTask. On success that task returns the updated
 * Exhibitor to the caller and finishes; latitude, longitude and selectedPicture carry what other
 * screens picked through to that save.
 */
package com.veltavo.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Pair
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.veltavo.android.model.DealerCategory
import com.veltavo.android.model.DealerTag
import com.veltavo.android.model.Exhibitor
import com.veltavo.android.model.Image
import com.veltavo.android.model.Picture
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.ImageUploader
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_edit_exhibitor.*
import java.util.regex.Matcher
import java.util.regex.Pattern

class EditDealerActivity : AppCompatActivity() {

    companion object {}

    /**
     * Kept so onDestroy can cancel it; onPostExecute sets it back to null.
     */
    private var loadTask: LoadTagsTask? = null

    /**
     * Kept so onDestroy, or a newer save, can cancel the one still running; onPostExecute sets it
     * back to null.
     */
    private var saveTask: SaveExhibitorTask? = null

    /**
     * Stays false until bindExhibitor has filled the form, and the save item is ignored while it
     * is false. LoadTagsTask runs only once, from onCreate, so a failed load leaves saving off for
     * the life of this activity.
     */
    private var loaded = false

    /**
     * Taken from the intent extra and dereferenced with !! in onCreate, bindExhibitor and the
     * upload callback, so the activity expects to be started with that extra.
     */
    private var exhibitor: Exhibitor? = null

    private var pictureSelector: ImageUploader? = null

    /**
     * Set only by a successful upload in this session; while it is non-null, its id is sent as
     * picture_id.
     */
    private var selectedPicture: Picture? = null

    /**
     * Seeded from the exhibitor, replaced by the place picker and cleared by the delete button.
     * Both coordinates must be non-null, together with non-empty address text, for them to be
     * sent.
     */
    private var latitude: Double? = null

    private var longitude: Double? = null

    /**
     * Full lists offered for selection. LoadTagsTask refills them on its background thread, and
     * bindExhibitor reads them after it finishes.
     */
    private var tags: ArrayList<DealerTag> = ArrayList()

    private var categories: ArrayList<DealerCategory> = ArrayList()

    /**
     * The chosen item index picks the uploader call: 0 opens the gallery and 1 goes through the
     * camera permission check before capturing. Their results come back through onActivityResult
     * and onRequestPermissionsResult, which forward to pictureSelector.
     */
    private fun onButtonClicked() {
        val items: Array<CharSequence> = arrayOf(getString(R.string.thumbnail_dialog_gallery), getString(R.string.take_new))
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@EditDealerActivity)
        builder.setTitle(getString(R.string.choose_image))
        builder.setItems(items, DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> this@EditDealerActivity.pictureSelector!!.selectImage()
                1 -> this@EditDealerActivity.pictureSelector!!.checkCameraPermissionAndCapture()
            }

        })
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    /**
     * Asks the full-screen autocomplete for address and coordinates only. Request code 100 is what
     * lets onActivityResult tell this result apart from the uploader's.
     */
    private fun onAddressButtonClicked() {
        val fields = listOf(Place.Field.ADDRESS, Place.Field.LAT_LNG)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
            .build(this@EditDealerActivity)
        startActivityForResult(intent, 100)
    }

    /**
     * Clearing the coordinates as well as the text makes the next save send empty address values.
     */
    private fun onDeleteAddressButtonClicked() {
        address.setText(null)
        latitude = null
        longitude = null
    }

    /**
     * Any request code other than 100 is handed to the image uploader. A canceled or empty picker
     * result leaves the previous address and coordinates in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && data != null) {
                val place = Autocomplete.getPlaceFromIntent(data)
                // Also updates the exhibitor object, although save reads the address from the text
                // field.
                exhibitor?.address = place.getAddress()
                address.setText(place.getAddress())
                latitude = place.getLatLng()!!.latitude
                longitude = place.getLatLng()!!.longitude
            }
        } else pictureSelector?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Places must be initialized with the key before onAddressButtonClicked builds the
        // autocomplete intent.
        Places.initialize(applicationContext, GameConfig.getMapsApiKey(this))

        // Create a new Places client instance
        Places.createClient(this@EditDealerActivity)
        // Phones are locked to portrait, while tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        setContentView(R.layout.activity_edit_exhibitor)
        ActionBarStyler.styleTitle(this@EditDealerActivity)
        val extras: Bundle? = getIntent().getExtras()
        if (extras != null) {
            // Copying the stored coordinates means an unchanged address is sent again with its
            // saved position.
            exhibitor = extras.getParcelable("exhibitor")
            latitude = exhibitor!!.latitude
            longitude = exhibitor!!.longitude
        }
        // The form stays empty until this task finishes and calls bindExhibitor.
        loadTask = LoadTagsTask()
        loadTask!!.execute()
        // Upload start shows the progress bar. Transfer failures hide it and show a dialog, and
        // completion either stores the new picture or reports an error.
        pictureSelector = ImageUploader(this, "exhibitor", object : ImageUploader.ActionCallback {
            override fun onUploadStarted() {
                progressBar.setVisibility(View.VISIBLE)
            }
        }, object : ImageUploader.UploadProgressListener {
            override fun onSaving() {
            }

            override fun onProgress(progress: Int) {
            }

            override fun onError(e: MySeatApiException) {
                progressBar.setVisibility(View.GONE)
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@EditDealerActivity)
                builder.setMessage(e.message).setCancelable(
                    false
                )
                    .setPositiveButton("OK", ApiErrorListener)
                val alert: AlertDialog = builder.create()
                alert.show()
            }

            override fun onTransferFailed() {
                progressBar.setVisibility(View.GONE)
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@EditDealerActivity)
                builder.setMessage(getString(R.string.generic_error_message)).setCancelable(
                    false
                )
                    .setPositiveButton("OK", GenericErrorListener)
                val alert: AlertDialog = builder.create()
                alert.show()
            }
        }, object : ImageUploader.CompletionCallbacks {
            override fun onSuccess() {
                progressBar.setVisibility(View.GONE)
                // The uploaded picture becomes both selectedPicture, used for picture_id on save,
                // and the exhibitor's picture. Its largest image is then shown, with the default
                // avatar as placeholder.
                selectedPicture = pictureSelector!!.getPicture()
                exhibitor!!.picture = selectedPicture
                val selectedImage: Image = selectedPicture!!.getLargestImage()
                Picasso.get().load(selectedImage.getSourceURL()).placeholder(R.drawable.default_avatar).into(imgView)
            }

            override fun onError(e: MySeatApiException) {
                progressBar.setVisibility(View.GONE)
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@EditDealerActivity)
                builder.setMessage(e.message).setCancelable(
                    false
                )
                    .setPositiveButton("OK", PictureErrorListener)
                val alert: AlertDialog = builder.create()
                alert.show()
            }
        })
        cameraButton.setOnClickListener { onButtonClicked() }
        address.setOnClickListener { onAddressButtonClicked() }
        addressDelete.setOnClickListener { onDeleteAddressButtonClicked() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.menu_save, menu)
        return true
    }

    /**
     * Cancelling the pending tasks means AsyncTask calls onCancelled instead of onPostExecute, so
     * no dialog or finish runs after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loadTask != null) loadTask!!.cancel(true)
        if (saveTask != null) saveTask!!.cancel(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts like back, and since setResult is only called after a
        // successful save, the caller gets no updated exhibitor.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        // Before bindExhibitor has run, the save item falls through to the default handling.
        if (item.getItemId() == R.id.action_save && loaded) {
            val postSaveName: CharSequence = editName.getText().trim({ it <= ' ' })
            val postSaveAbout: CharSequence = editDescription.getText().trim({ it <= ' ' })
            val postSaveHeadline: CharSequence = editHeadline.getText().trim({ it <= ' ' })
            val postSavePhone: CharSequence = fieldPhone.getText().trim({ it <= ' ' })
            val postSaveEmail: CharSequence = fieldEmail.getText().trim({ it <= ' ' })
            val postSaveWebsite: CharSequence = fieldWebsite.getText().trim({ it <= ' ' })
            val postSaveEbay: CharSequence = fieldEbay.getText().trim({ it <= ' ' })
            val postSaveMessenger: CharSequence = fieldMessenger.getText().trim({ it <= ' ' })
            if (fieldWebsite.getText() != null && !fieldWebsite.getText().toString().equals("")) {
                if (!fieldWebsite.getText().startsWith("http://") && !fieldWebsite.getText()
                        .startsWith("https://")
                ) {
                    val msgAlert: AlertDialog = AlertDialog.Builder(this)
                        .setTitle("Error").setMessage(R.string.error_website_url)
                        .setPositiveButton("OK", null).show()
                    return true
                }
            }
            if (fieldEbay.getText() != null && !fieldEbay.getText().toString().equals("")) {
                if (!fieldEbay.getText().startsWith("http://") && !fieldEbay.getText()
                        .startsWith("https://")
                ) {
                    val msgAlert: AlertDialog = AlertDialog.Builder(this)
                        .setTitle("Error").setMessage(R.string.error_ebay_store)
                        .setPositiveButton("OK", null).show()
                    return true
                }
            }
            if (fieldMessenger.getText() != null && !fieldMessenger.getText().toString()
                    .equals("")
            ) {
                // The field takes a bare username, not a Messenger link
                if (fieldMessenger.getText().startsWith("https://m.me/")) {
                    val msgAlert: AlertDialog = AlertDialog.Builder(this)
                        .setTitle("Error").setMessage(R.string.error_messenger_username)
                        .setPositiveButton("OK", null).show()
                    return true
                }
            }
            if (fieldEmail.getText() != null && !fieldEmail.getText().toString().equals("")) {
                val emailTester: Pattern = Pattern.compile("[^@]+@[^@]+\\.[^@]+")
                val emailMatcher: Matcher = emailTester.matcher(fieldEmail.getText())
                if (!emailMatcher.find()) {
                    val msgAlert: AlertDialog = AlertDialog.Builder(this)
                        .setTitle("Error").setMessage(R.string.error_email_format)
                        .setPositiveButton("OK", null).show()
                    return true
                }
            }
            // Each value is the field text as typed. Every key here is always added, so an empty
            // field sends an empty string rather than being left out.
            val pairs: ArrayList<Pair<String, String>> = ArrayList<Pair<String, String>>()
            val name: String = editName.getText().toString()
            pairs.add(Pair.create("name", name))
            val about: String = editDescription.getText().toString()
            pairs.add(Pair.create("about", about))
            val headline: String = editHeadline.getText().toString()
            pairs.add(Pair.create("headline", headline))
            val phone: String = fieldPhone.getText().toString()
            pairs.add(Pair.create("phone", phone))
            val email: String = fieldEmail.getText().toString()
            pairs.add(Pair.create("contact_email", email))
            val website: String = fieldWebsite.getText().toString()
            pairs.add(Pair.create("website", website))
            val ebayStore: String = fieldEbay.getText().toString()
            pairs.add(Pair.create("ebay_store", ebayStore))
            val messenger: String = fieldMessenger.getText().toString()
            pairs.add(Pair.create("messenger_username", messenger))
            // Selected ids are joined with commas: ids 3 and 7 give "3,7", and no selection gives
            // an empty string.
            val tagIds: ArrayList<String?> = ArrayList()
            for (tag in tagLayout.itemsSelected) {
                tagIds.add(tag.id.toString())
            }
            val joinedTags: String = TextUtils.join(",", tagIds)
            pairs.add(Pair.create("tags", joinedTags))
            val categoryIds: ArrayList<String?> = java.util.ArrayList()
            for (tag in categoryLayout.itemsSelected) {
                categoryIds.add(tag.id.toString())
            }
            val joinedCategories: String = TextUtils.join(",", categoryIds)
            pairs.add(Pair.create("categories", joinedCategories))
            // The picture_id key is present only when a picture was uploaded in this session.
            if (selectedPicture != null) pairs.add(Pair.create("picture_id", selectedPicture!!.getId().toString()))
            // The address is sent only as a complete set of three. If either coordinate or the
            // text is missing, all three keys go out as empty strings, for example after the
            // delete button was pressed.
            if (latitude != null && longitude != null && address.getText() != null && !address.getText()
                    .toString().equals("")
            ) {
                pairs.add(Pair.create("address_latitude", latitude.toString()))
                pairs.add(Pair.create("address_longitude", longitude.toString()))
                pairs.add(Pair.create("address", address.getText().toString()))
            } else {
                pairs.add(Pair.create("address_latitude", ""))
                pairs.add(Pair.create("address_longitude", ""))
                pairs.add(Pair.create("address", ""))
            }
            // A save still running is cancelled, so only the newest task can report a result or
            // finish the activity.
            if (saveTask != null) saveTask!!.cancel(true)
            saveTask = SaveExhibitorTask(pairs)
            saveTask!!.execute()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Permission results go to the uploader, just as activity results other than the place
     * picker's do.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        pictureSelector?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * This and the other error listeners only cancel their dialog; nothing is retried or reset,
     * and the form stays as it was.
     */
    private object GenericErrorListener : DialogInterface.OnClickListener {
        public override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object ApiErrorListener : DialogInterface.OnClickListener {
        public override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object PictureErrorListener : DialogInterface.OnClickListener {
        public override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Fetches tags and then categories, each through a client instance obtained with this task. An
     * exception from either call is returned instead of thrown, and the lists may then be only
     * partly filled, for example tags loaded and categories empty.
     */
    private inner class LoadTagsTask : AsyncTask<Void?, Void?, MySeatApiException?>() {
        protected override fun doInBackground(vararg params: Void?): MySeatApiException? {
            try {
                categories.clear()
                tags.clear()
                var client: MySeatApiClient = MySeatApiClient.getInstanceWithTask(
                    this@EditDealerActivity, this
                )
                tags.addAll(client.getDealerTags())
                client = MySeatApiClient.getInstanceWithTask(
                    this@EditDealerActivity, this
                )
                categories.addAll(client.getDealerCategories())
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                return e
            }
            return null
        }

        /**
         * On error only a dialog is shown and bindExhibitor never runs, so loaded stays false and
         * the save item keeps doing nothing.
         */
        protected override fun onPostExecute(result: MySeatApiException?) {
            loadTask = null
            if (result != null) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@EditDealerActivity)
                builder.setMessage(result.message).setCancelable(
                    false
                )
                    .setPositiveButton("OK", LoadTagsErrorListener)
                val alert: AlertDialog = builder.create()
                alert.show()
            } else {
                bindExhibitor()
            }
        }
    }

    private object LoadTagsErrorListener : DialogInterface.OnClickListener {
        public override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * The exception is kept in error because doInBackground can return only the Exhibitor, and
     * onPostExecute needs both to decide what to show.
     */
    private inner class SaveExhibitorTask(private val pairs: List<Pair<String, String>>) :
        AsyncTask<Void?, Void?, Exhibitor?>() {
        private var error: MySeatApiException? = null

        protected override fun doInBackground(vararg params: Void?): Exhibitor? {
            val client: MySeatApiClient
            try {
                client = MySeatApiClient.getInstanceWithTask(
                    this@EditDealerActivity,
                    this
                )
                return client.updateExhibitor(exhibitor, pairs)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                error = e
            }
            return null
        }

        /**
         * Success returns the updated exhibitor to the starting activity under the same
         * "exhibitor" key it arrived with. A null result without an error does nothing and leaves
         * the form open.
         */
        protected override fun onPostExecute(exhibitor: Exhibitor?) {
            saveTask = null
            if (error != null) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@EditDealerActivity)
                builder.setMessage(error!!.message).setCancelable(
                    false
                )
                    .setPositiveButton("OK", SaveErrorListener)
                val alert: AlertDialog = builder.create()
                alert.show()
            } else if (exhibitor != null) {
                val intent = Intent()
                intent.putExtra("exhibitor", exhibitor as Parcelable)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private object SaveErrorListener : DialogInterface.OnClickListener {
        public override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Copies the exhibitor into the form. Empty or null strings are skipped, so those fields keep
     * what the layout gave them, while the name is set in every case.
     */
    private fun bindExhibitor() {
        editName.setText(exhibitor!!.name)
        if (exhibitor!!.headline != null && !exhibitor!!.headline
                .equals("")
        ) editHeadline.setText(
            exhibitor!!.headline
        )
        if (exhibitor!!.about != null && !exhibitor!!.about
                .equals("")
        ) editDescription.setText(exhibitor!!.about)
        val picture: Picture? = exhibitor!!.picture
        if (picture != null) {
            val image: Image = picture.getLargestImage()
            Picasso.get().load(image.getSourceURL()).into(imgView)
        } else Picasso.get().load(R.drawable.default_avatar).into(imgView)
        if (exhibitor!!.address != null && !exhibitor!!.address
                .equals("")
        ) address.setText(
            exhibitor!!.address
        )
        if (exhibitor!!.phone != null && !exhibitor!!.phone
                .equals("")
        ) fieldPhone.setText(
            exhibitor!!.phone
        )
        if (exhibitor!!.contactEmail != null && !exhibitor!!.contactEmail
                .equals("")
        ) fieldEmail.setText(
            exhibitor!!.contactEmail
        )
        if (exhibitor!!.website != null && !exhibitor!!.website
                .equals("")
        ) fieldWebsite.setText(
            exhibitor!!.website
        )
        if (exhibitor!!.eBayStore != null && !exhibitor!!.eBayStore
                .equals("")
        ) fieldEbay.setText(
            exhibitor!!.eBayStore
        )
        if (exhibitor!!.messengerUsername != null && !exhibitor!!.messengerUsername
                .equals("")
        ) fieldMessenger.setText(
            exhibitor!!.messengerUsername
        )
        // Each chip layout gets the full list as items and the exhibitor's own entries as
        // selected. Clearing first keeps a repeated bind from duplicating entries, and invalidate
        // plus requestLayout make the view redraw and remeasure after the lists were changed
        // directly.
        tagLayout.selectable = true
        tagLayout.items.clear()
        tagLayout.itemsSelected.clear()
        tagLayout.items.addAll(tags)
        tagLayout.itemsSelected.addAll(exhibitor!!.tags)
        tagLayout.invalidate()
        tagLayout.requestLayout()
        categoryLayout.selectable = true
        categoryLayout.items.clear()
        categoryLayout.itemsSelected.clear()
        categoryLayout.items.addAll(categories)
        categoryLayout.itemsSelected.addAll(exhibitor!!.categories)
        categoryLayout.invalidate()
        categoryLayout.requestLayout()
        // Set last, so save only becomes active once every field and both chip layouts are filled.
        loaded = true
    }
}
