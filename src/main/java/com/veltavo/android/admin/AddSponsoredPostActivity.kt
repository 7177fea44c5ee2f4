/*
 * Screen for creating or editing a sponsored post, built on BaseTargetActivity's target rows and
 * save flow. onCreate binds the inherited target views and wires listeners that write each change
 * straight into the shared sponsoredPost. It then picks edit mode or add mode, depending on
 * whether the intent holds a SponsoredPost under the key named by the "type" extra. Picking an
 * image goes through ImageUploader, and picking an event returns through onActivityResult. save()
 * checks the form before handing on to the base class, and SavePostTask sends the post in the
 * background, then shows any error or closes the screen.
 */
package com.veltavo.android.admin

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Comment
import com.veltavo.android.model.Event
import com.veltavo.android.model.SponsoredPost
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.ImageUploader
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class AddSponsoredPostActivity : BaseTargetActivity() {
    /**
     * Created once in setupUploader during onCreate, which must run before onActivityResult or the
     * image dialog can use it.
     */
    private var uploader: ImageUploader? = null
    /**
     * Non-null only while a save is running: set in saveTarget, cleared in onPostExecute and
     * cancelled in onDestroy.
     */
    private var saveTask: SavePostTask? = null
    private val stubTask: StubPostTask? = null
    /**
     * Event chosen in SetTargetItemActivity; it is sent back to that screen when it is reopened,
     * so the current choice goes with it.
     */
    private var event: Event? = null

    private fun setupUploader() {
        uploader = ImageUploader(this, "gallery", object : ImageUploader.ActionCallback {
            override fun onUploadStarted() {
                // Save stays disabled from the start of an upload until onSuccess, so the post
                // cannot be sent before its picture is attached.
                saveMenuItem!!.isEnabled = false
            }
        }, object : ImageUploader.UploadProgressListener {
            override fun onTransferFailed() {

            }

            override fun onSaving() {
                findViewById<TextView>(R.id.mTxtAddReplaceImage).setText(getString(R.string.processing))
            }

            override fun onError(e: MySeatApiException) {
                // upload errors are not reported here
            }

            override fun onProgress(percent: Int) {
                // Progress is shown in the same label as the add/replace text, so 40 becomes the
                // formatted uploading string for 40 percent.
                findViewById<TextView>(R.id.mTxtAddReplaceImage).setText(getString(R.string.uploading_percent, percent))
            }
        }, object : ImageUploader.CompletionCallbacks {
            override fun onSuccess() {
                findViewById<TextView>(R.id.mTxtAddReplaceImage).setText(getString(R.string.upload_complete))
                saveMenuItem!!.isEnabled = true
                // The post only gets the uploader's picture after the upload has finished.
                sponsoredPost!!.setPicture(uploader!!.picture)
            }

            override fun onError(e: MySeatApiException) {
                // upload errors are not reported here
            }
        })
    }

    override fun saveTarget() {
        // A new task is built on each call, because an AsyncTask instance can be executed only
        // once.
        saveTask = SavePostTask()
        saveTask!!.execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Every result goes to the uploader, whatever its request code, so gallery and camera
        // results reach it.
        uploader?.onActivityResult(requestCode, resultCode, intent)

        // The event picker is started with request code 0, and its result is recognised by this
        // extra rather than by the code.
        if (intent != null && intent.hasExtra("sponsored_post_event")) {
            event = intent.getParcelableExtra<Event>("sponsored_post_event")
            sponsoredPost!!.setEventId(event!!.id)
            findViewById<TextView>(R.id.mTxtEvent).setText(event!!.title)
            // The date is appended only when it is non-empty, so a title "Final" with date "12
            // Mar" shows as "Final - 12 Mar".
            if (event!!.shortDateString != "") {
                findViewById<TextView>(R.id.mTxtEvent).setText(
                    findViewById<TextView>(R.id.mTxtEvent).getText().toString() + " - " + event!!.shortDateString
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_sponsored_post)

        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Non-tablet devices are locked to portrait.
        if (!isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Analytics.trackScreen("Add New Sponsored Post")
        targetSource = "sponsored_post"

        val extras = intent.extras
        // actionType is the extras key that onCreate later uses to look up an existing post;
        // extras are required, or this throws.
        val actionType = extras!!.getString("type")

        // These inherited target views must be assigned before applyTarget runs in edit mode.
        urlEditText = findViewById<EditText>(R.id.mTxtTargetUrl)
        titleView = findViewById<TextView>(R.id.mTxtTargetItem)
        typeView = findViewById<TextView>(R.id.mTxtTargetType)
        labelView = findViewById<TextView>(R.id.mTxtTargetLabel)
        typeGroup = findViewById<RelativeLayout>(R.id.mContainerTargetType)
        itemGroup = findViewById<RelativeLayout>(R.id.mContainerTargetItem)
        labelGroup = findViewById<RelativeLayout>(R.id.mContainerTargetLabel)
        urlGroup = findViewById<RelativeLayout>(R.id.mContainerTextField)
        itemDivider = findViewById<View>(R.id.mSeparatorTargetItem)
        labelDivider = findViewById<View>(R.id.mSeparatorTargetLabel)
        urlDivider = findViewById<View>(R.id.mSeparatorTextField)
        urlLabelView = findViewById<TextView>(R.id.mLblTextField)
        eventView = findViewById<TextView>(R.id.mTxtTargetItemLabel)

        labelGroup!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onLabelRowClick()
            }
        })

        itemGroup!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemRowClick()
            }
        })

        typeGroup!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onTypeRowClick()
            }
        })

        findViewById<View>(R.id.mContainerExpiry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The picked date is written into the post, and the post's current expiry is
                // passed to the picker as its starting date.
                val callback = { date: Date ->
                    sponsoredPost!!.setExpiry(date)
                }
                showDatePicker(
                    findViewById<TextView>(R.id.expiry),
                    callback,
                    sponsoredPost!!.getExpiry()
                )
            }
        })

        findViewById<View>(R.id.mContainerEvent).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val setTargetIntent = Intent(this@AddSponsoredPostActivity, SetTargetItemActivity::class.java)
                setTargetIntent.putExtra("action_type", "sponsored_post_event")
                if (event != null) setTargetIntent.putExtra("sponsored_post_event", event as Parcelable)
                startActivityForResult(setTargetIntent, 0)
            }
        })


        setupUploader()

        val choices = arrayOf<CharSequence>(
            getString(R.string.thumbnail_dialog_gallery),
            getString(R.string.take_new)
        )
        findViewById<View>(R.id.mContainerAddReplaceImage).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                val dialog = AlertDialog.Builder(this@AddSponsoredPostActivity)
                dialog.setTitle(getString(R.string.choose_image))
                dialog.setItems(
                    choices,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            // The index follows the order of choices: 0 opens the gallery, 1
                            // checks camera permission and then captures.
                            when (i) {
                                0 -> uploader!!.selectImage()
                                1 -> uploader!!.checkCameraPermissionAndCapture()
                            }
                        }
                    })

                dialog.setNegativeButton(R.string.cancel, null)
                dialog.show()
            }
        })

        // When isSoundOn is false the members-only row is hidden, and the post keeps whatever
        // membersOnly value it already had.
        if (!GameConfig.isSoundOn(this)) {
            findViewById<View>(R.id.mContainerMembersOnly).setVisibility(View.GONE)
            findViewById<View>(R.id.mSeparatorMembersOnly).setVisibility(View.GONE)
        }

        // The switch listeners are registered before the edit-mode setChecked calls. Those calls
        // fire them once sponsoredPost is already assigned, so they write the same values back.
        findViewById<SwitchButton>(R.id.isCommentingEnabledSwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(switchButton: CompoundButton, isChecked: Boolean) {
                sponsoredPost!!.setCommentsEnabled(isChecked)
            }
        })

        findViewById<SwitchButton>(R.id.isMembersOnlySwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(switchButton: CompoundButton, isChecked: Boolean) {
                sponsoredPost!!.setMembersOnly(isChecked)
            }
        })

        // A post found under the actionType key means edit mode; otherwise a new post is built.
        if (getIntent().getParcelableExtra<SponsoredPost>(actionType) != null) {
            // Edit mode
            title = getString(R.string.title_edit_sponsored_post)
            sponsoredPost = getIntent().getParcelableExtra<SponsoredPost>(actionType)
            showDateText(findViewById<TextView>(R.id.expiry), sponsoredPost!!.getExpiry())
            findViewById<SwitchButton>(R.id.isCommentingEnabledSwitch).setChecked(sponsoredPost!!.getCommentsEnabled())
            findViewById<SwitchButton>(R.id.isMembersOnlySwitch).setChecked(sponsoredPost!!.isMembersOnly())
            findViewById<EditText>(R.id.message).setText(sponsoredPost!!.getMessage())

            // A stored target is applied only when it is non-empty.
            if (sponsoredPost!!.getTarget() != null && sponsoredPost!!.getTarget().length > 0) {
                applyTarget(sponsoredPost!!.getTarget())
            }
            // In edit mode the event row is always hidden, so an event can be picked only when a
            // post is created.
            findViewById<View>(R.id.mSeparatorEvent).setVisibility(View.GONE)
            findViewById<View>(R.id.mContainerEvent).setVisibility(View.GONE)
        } else {
            // Add mode
            title = getString(R.string.title_add_sponsored_post)
            // The default expiry is the current time with minutes zeroed, so 14:37 becomes 14:00
            // today; seconds are left as they are.
            val cal = Calendar.getInstance()
            cal.set(Calendar.MINUTE, 0)
            val showTime = cal.time
            showDateText(findViewById<TextView>(R.id.expiry), showTime)

            // The event row is shown only when push is enabled, which matches the event check in
            // save().
            if (GameConfig.isPushEnabled(this)) {
                findViewById<View>(R.id.mSeparatorEvent).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.mContainerEvent).setVisibility(View.VISIBLE)
            } else {
                findViewById<View>(R.id.mSeparatorEvent).setVisibility(View.GONE)
                findViewById<View>(R.id.mContainerEvent).setVisibility(View.GONE)
            }

            // The id of 0 marks the post as unsaved; save() and SavePostTask both branch on id.
            // showTime is passed in so the post and the expiry label start with the same date.
            sponsoredPost = SponsoredPost(
                0, ArrayList<Comment>(),
                java.lang.Boolean.FALSE,
                Date(),
                "",
                "",
                0,
                GameConfig.getVersionCode(this),
                null,
                "",
                0,
                MySeatApi.getInstance(this).getCurrentUser(),
                showTime, "", 0, false, false
            )
        }

        // The image label reflects whether the post already has a picture, which only an edited
        // post can have at this point.
        if (sponsoredPost!!.getPicture() == null) {
            findViewById<TextView>(R.id.mTxtAddReplaceImage).setText(getString(R.string.add_image))
        } else {
            findViewById<TextView>(R.id.mTxtAddReplaceImage).setText(getString(R.string.replace_image))
        }

        ActionBarStyler.styleTitle(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled AsyncTask skips onPostExecute, so a late result neither shows a dialog nor
        // finishes a destroyed activity.
        if (saveTask != null) saveTask!!.cancel(true)
        if (stubTask != null) throw NullPointerException()
    }

    override fun save() {
        val messageCheck = findViewById<View>(R.id.message) as EditText
        // A message that is empty or only whitespace is rejected, and nothing is written to the
        // post.
        if (messageCheck.getText() == null || messageCheck.getText().isBlank()) {
            org.jetbrains.anko.a.a(this, R.string.message_required)
        } else if (sponsoredPost!!.getId() <= 0 && sponsoredPost!!.getEventId()!! <= 0 &&
            GameConfig.isPushEnabled(this)
        ) {
            // A new post (id ≤ 0) with no event (event id ≤ 0) is blocked only while push is
            // enabled, since that is when the event row is visible.
            org.jetbrains.anko.a.a(this, R.string.please_select_event_sponsored)
        } else {
            // The message is copied into the post only after both checks pass.
            sponsoredPost!!.setMessage(
                findViewById<EditText>(R.id.message).getText()
                    .toString()
            )
            super.save()
        }
    }

    inner class StubPostTask : AsyncTask<Long, Void, MySeatApiException>() {
        override fun doInBackground(vararg messageIds: Long?): MySeatApiException {
            throw AbstractMethodError()
        }
    }

    inner class SavePostTask : AsyncTask<Void, Void, MySeatApiException>() {

        override fun doInBackground(vararg params: Void?): MySeatApiException? {
            // The client is obtained together with this task.
            val client = MySeatApi.getInstanceWithTask(this@AddSponsoredPostActivity, this)
            try {
                // A post with an id above zero goes to fetchSponsoredPost along with the target
                // type and value. A new post goes to saveSponsoredPost, which also gets the app's
                // version code.
                if (sponsoredPost!!.getId() > 0) client.fetchSponsoredPost(sponsoredPost, targetType, targetValue)
                else client.saveSponsoredPost(
                    sponsoredPost,
                    GameConfig.getVersionCode(this@AddSponsoredPostActivity),
                    targetType,
                    targetValue
                )
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                // The exception is returned instead of thrown, so onPostExecute can show it on the
                // main thread; null means success.
                return e
            }

            return null
        }

        override fun onPostExecute(result: MySeatApiException?) {
            // Cleared first so that onDestroy does not cancel a task that has already finished.
            saveTask = null
            if (result != null) {
                // On failure the API message appears in a dialog that can only be closed with OK,
                // and the activity stays open so the user can save again.
                val builder = AlertDialog.Builder(this@AddSponsoredPostActivity)
                builder.setMessage(result.message)
                    .setCancelable(false)
                    .setPositiveButton("OK", DialogInterface.OnClickListener { di, _ -> di.cancel() })
                val alert = builder.create()
                alert.show()
            } else {
                // A successful save closes the screen.
                finish()
            }
        }
    }
}
