/*
 * Lets an admin create or edit a push notification with a message of up to 130 characters, a
 * target, an audience tab and an optional scheduled time, then save or send it. onCreate hands
 * this layout's views to fields inherited from BaseTargetActivity and registers listeners. It then
 * fills the shared pushNotification from the intent, or builds a new one. Tab changes, event picks
 * and the date picker all write straight into pushNotification. Both dialog send paths run
 * validateInput before starting an AsyncTask that calls the API client off the main thread and
 * reports failures in a dialog. Each task is kept in a field until onPostExecute clears it, so
 * onDestroy can cancel whatever is still running.
 */
package com.veltavo.android.admin

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TabHost
import android.widget.TextView
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Event
import com.veltavo.android.model.PushNotification
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import kotlinx.android.synthetic.main.activity_add_edit_push_notification.*
import org.jetbrains.anko.toast
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

class AddPushNotificationActivity : BaseTargetActivity(), TabHost.OnTabChangeListener {

    /**
     * Set while the event named by an existing event_subscribers notification is fetched. It is
     * cleared in onPostExecute and cancelled in onDestroy.
     */
    var loadEventTask: LoadSubscribedEventTask? = null
    /**
     * Runs for saveTarget. Like the other task fields, it is nulled when the task completes.
     */
    var audienceTask: SendAudiencePushTask? = null
    /**
     * Shared by the test-send and audience-send dialogs, so starting one replaces the reference to
     * any earlier task.
     */
    var testTask: SendTestPushTask? = null

    var testDialog: AlertDialog? = null
    var audienceDialog: AlertDialog? = null

    /**
     * Filled either by the SetTargetItemActivity result or by LoadSubscribedEventTask. It is
     * passed back to the picker as the subscribed_event extra.
     */
    var selectedEvent: Event? = null

    /**
     * Rebuilt on every validateEmails call. A non-empty value means at least one address failed
     * the pattern.
     */
    private var invalidEmails: String = ""
    /**
     * Holds the trimmed, non-empty addresses from the latest validateEmails call. It is cleared at
     * the start of each call.
     */
    private var emails: ArrayList<String> = arrayListOf()

    /**
     * States are matched in order, so the empty state array must stay last to act as the fallback
     * for unselected tabs.
     */
    private fun tabTextColors(): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        val colors = intArrayOf(resources.getColor(R.color.white), resources.getColor(R.color.tab_text_unselected))
        return ColorStateList(states, colors)
    }

    /**
     * Adds exactly two tabs, and both show mContainerAudienceExtra. Index 0 is always tagged
     * "all", which the audience button's label relies on. onTabChanged and validateInput compare
     * against these tag strings.
     */
    private fun setupAudienceTabs() {
        // All
        val aTag1 = "all"
        val allUserSpec = tabhost.newTabSpec(aTag1)
        allUserSpec.setContent(R.id.mContainerAudienceExtra)
        val allUserLabel = layoutInflater.inflate(R.layout.tab_left, null) as TextView
        allUserLabel.setText(R.string.video_push_all_users)
        allUserLabel.setTextColor(tabTextColors())
        allUserSpec.setIndicator(allUserLabel)
        tabhost.addTab(allUserSpec)

        // Event subscribers or members
        val aTag4: String
        val aTitle4: String
        // The second tab's tag decides whether an event must be picked: only "event_subscribers"
        // reveals the event row and triggers the event check in validateInput.
        if (isEventAudience()) {
            aTag4 = "event_subscribers"
            aTitle4 = getString(R.string.push_event_subscribers)
        } else {
            aTag4 = "members"
            aTitle4 = getString(R.string.video_push_members_only)
        }
        val eventSubscriberSpec = tabhost.newTabSpec(aTag4)
        eventSubscriberSpec.setContent(R.id.mContainerAudienceExtra)
        val eventSubscriberLabel = layoutInflater.inflate(R.layout.tab_right, null) as TextView
        eventSubscriberLabel.text = aTitle4
        eventSubscriberLabel.setTextColor(tabTextColors())
        eventSubscriberSpec.setIndicator(eventSubscriberLabel)
        tabhost.addTab(eventSubscriberSpec)
    }

    private fun validateEmails(emailString: String): Boolean {
        invalidEmails = ""

        val emailList = emailString.split(",").dropLastWhile({ it.isEmpty() })
        emails.clear()
        emailList.forEach {
            val email = it.trim { c -> c <= ' ' }
            if (email.isNotEmpty()) {
                emails.add(email)
            }
        }
        if (emails.isEmpty()) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
                .setMessage(getString(R.string.enter_at_least_one_email))
                .setPositiveButton("OK", null)
                .show()
            return false
        }

        (0..(emails.size - 1)).forEach {
            val matcher = Pattern.compile("[^@]+@[^@]+\\.[^@]+").matcher((emails.get(it)))
            if (!matcher.find()) {
                invalidEmails += " " + emails[it]
                if (it < (emails.size - 1)) {
                    invalidEmails += ", "
                }
            }
        }

        if (invalidEmails.isNotEmpty()) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.video_push_dialog_invalid_emails)
                .setMessage(invalidEmails)
                .setPositiveButton("OK", null)
                .show()
            return false
        }

        return true
    }

    /**
     * Sends whether scheduled delivery is on. SendAudiencePushTask updates or saves, then finishes
     * the activity if that succeeds.
     */
    override fun saveTarget() {
        audienceTask = SendAudiencePushTask()
        audienceTask!!.execute(mScheduledDeliverySwitch.isChecked)
    }

    /**
     * Only results carrying subscribed_event are handled; request and result codes are ignored.
     * The event id becomes audienceExtra, and the row shows the title, plus " - " and the short
     * date when that is non-empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (data.hasExtra("subscribed_event")) {
                selectedEvent = data.getParcelableExtra("subscribed_event")
                pushNotification!!.audienceExtra = selectedEvent!!.id
                mTxtAudienceExtra.text = selectedEvent!!.title
                if (selectedEvent!!.shortDateString != "") {
                    mTxtAudienceExtra.text = mTxtAudienceExtra.text.toString() + " - " + selectedEvent!!.shortDateString
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_push_notification)

        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        Analytics.tracker.trackScreen("Admin Add/Edit General Push Notification")

        targetSource = "push_notification"

        // The "type" extra holds the key under which the PushNotification parcelable is stored. A
        // missing extras bundle throws here.
        val id = intent.extras!!.getString("type")

        // These assignments fill inherited fields so the base class's target handling can drive
        // this layout's views.
        urlEditText = mTxtTargetUrl
        titleView = mTxtTargetItem
        typeView = mTxtTargetType
        labelView = mTxtTargetLabel

        typeGroup = mContainerTargetType
        itemGroup = mContainerTargetItem
        labelGroup = mContainerTargetLabel
        urlGroup = mContainerTextField

        itemDivider = mSeparatorTargetItem
        labelDivider = mSeparatorTargetLabel
        urlDivider = mSeparatorTextField

        urlLabelView = mLblTextField
        eventView = mTxtTargetItemLabel

        labelGroup!!.setOnClickListener { v -> onLabelRowClick() }
        itemGroup!!.setOnClickListener { v -> onItemRowClick() }
        typeGroup!!.setOnClickListener { v -> onTypeRowClick() }

        // The picker starts from scheduledDate. onCreate always sets that field below, before the
        // user can tap, and the callback stores the chosen date back on the notification.
        mTxtScheduledDate.setOnClickListener {
            showDatePicker(mTxtScheduledDate, { date: Date ->
                pushNotification!!.scheduledDate = date
            }, pushNotification!!.scheduledDate!!)
        }

        // Request code 0. The result comes back through onActivityResult.
        mContainerAudienceExtra.setOnClickListener {
            val i = Intent(this, SetTargetItemActivity::class.java)
            i.putExtra("action_type", "subscribed_event")
            if (selectedEvent != null) {
                i.putExtra("subscribed_event", selectedEvent as Parcelable)
            }
            startActivityForResult(i, 0)
        }

        // Builds a one-line field prefilled with the current user's email, with side margins,
        // inside a FrameLayout.
        mBtnSendPushTest.setOnClickListener {
            val emailEditText = EditText(this)
            emailEditText.setSingleLine()

            val container = FrameLayout(this)
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            var leftMargin: Int = ScreenMetrics.dipToPixels(this, resources.getDimension(R.dimen.twitter_reply_margin)).toInt()
            params.setMargins(leftMargin, 0, leftMargin, 0)

            emailEditText.layoutParams = params
            val client = MySeatApi.getInstance(this)
            val currentUser = client.currentUser
            emailEditText.setText(currentUser.email)
            container.addView(emailEditText)

            // OK runs validateEmails first, which shows its own dialogs, and then validateInput.
            // The task gets the raw field text, not the parsed emails list, with testMode true.
            testDialog = AlertDialog.Builder(this)
                .setTitle(R.string.send_test_notification).setMessage(R.string.enter_emails_separated_commas).setNegativeButton(android.R.string.cancel, null).setView(container).setPositiveButton(R.string.ok, { dialog, id ->
                if (validateEmails(emailEditText.text.toString()) && validateInput()) {
                    testTask = SendTestPushTask(emailEditText.text.toString(), true, mScheduledDeliverySwitch.isChecked)
                    testTask!!.execute()
                }
            }).create()
            testDialog!!.show()

        }

        mBtnSendPushAudience.setOnClickListener {
            var audience = ""

            // Index 1 uses the same isEventAudience check as setupAudienceTabs, so the
            // confirmation text matches the second tab's title.
            when (tabhost.currentTab) {
                0 -> {
                    audience = getString(R.string.video_push_all_users)
                }
                else -> {
                    audience = if (isEventAudience()) {
                        getString(R.string.push_event_subscribers)
                    } else {
                        getString(R.string.video_push_members_only)
                    }
                }
            }

            audienceDialog = AlertDialog.Builder(this).setTitle(R.string.send_push_notification)
                .setMessage(getString(R.string.send_push_notification_message) + " " + audience + "?")
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, { dialog, id ->
                    if (validateInput()) {
                        // Uses the test task with no users and testMode false, so it saves and
                        // then sends the campaign. Unlike saveTarget, success shows a dialog
                        // instead of finishing.
                        testTask = SendTestPushTask("", false, mScheduledDeliverySwitch.isChecked)
                        testTask!!.execute()
                    }
                }).create()
            audienceDialog!!.show()
        }

        message.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Computed as 130 minus the length, so 135 characters shows -5. validateInput
                // rejects anything over 130.
                mCharactersRemaining.text = getString(R.string.characters_remaining_title) + " " + (130 - message.text.length)
            }
        })

        // setup() must come before addTab. The listener is attached only after both tabs exist.
        // Adding the first tab selects it, and with a listener already set that would reach
        // onTabChanged, which dereferences pushNotification before it is assigned below.
        tabhost.setup()
        setupAudienceTabs()
        tabhost.setOnTabChangedListener(this)
        // With scheduling on, the date row appears and the immediate audience-send button is
        // hidden.
        mScheduledDeliverySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            mSeparatorScheduledDate.visibility = if (isChecked) View.VISIBLE else View.GONE
            mTxtScheduledDate.visibility = if (isChecked) View.VISIBLE else View.GONE
            mBtnSendPushAudience.visibility = if (isChecked) View.GONE else View.VISIBLE
        }

        // Edit mode applies when a notification is stored under the key read from "type";
        // otherwise a new one is created.
        if (intent.getParcelableExtra<Parcelable>(id) != null) {
            title = getString(R.string.title_edit_push_notification)

            pushNotification = intent.getParcelableExtra<PushNotification>(id)
            if (pushNotification!!.target != null) {
                if (pushNotification!!.target!!.length > 0) {
                    applyTarget(pushNotification!!.target!!)
                }
            }
            message.setText(pushNotification!!.message)
            // Selecting the stored tag fires onTabChanged only when it differs from the tab
            // already selected. That callback updates the send button text and the event row.
            tabhost.setCurrentTabByTag(pushNotification!!.audience)

            // The fetched event only fills in the row's text; audienceExtra already holds the id.
            if (pushNotification!!.audience == "event_subscribers") {
                loadEventTask = LoadSubscribedEventTask()
                loadEventTask!!.execute(pushNotification!!.audienceExtra)
            }

            // An executed campaign disables both send buttons and saving, and explains why in
            // mTxtCannotResend.
            if (pushNotification!!.pushCampaign != null && pushNotification!!.pushCampaign!!.executedDatetime != null) {
                val df = SimpleDateFormat("MMM d h:mm a, yyyy")
                val date = df.format(pushNotification!!.pushCampaign!!.executedDatetime)

                mTxtCannotResend.text = getString(R.string.notification_pushed_on) + "\n" + date + "\n" + getString(R.string.cannot_be_resent)
                mTxtCannotResend.visibility = View.VISIBLE
                mBtnSendPushAudience.isEnabled = false
                mBtnSendPushTest.isEnabled = false
                saveEnabled = false
            }
        } else {
            title = getString(R.string.title_add_push_notification)
            // The audience string "all" matches the tab selected first.
            pushNotification = PushNotification(0, "", "all", "", -1, null, null, "")
        }

        // Switching the switch on here also fires its listener, revealing the date row. Otherwise
        // the default is one hour ahead with minutes kept: 14:25 becomes 15:25, and 23:10 becomes
        // 00:10 the next day because Calendar is lenient. Either way, scheduledDate is non-null
        // afterwards.
        if (pushNotification!!.scheduledDate != null) {
            mScheduledDeliverySwitch.isChecked = true
            showDateText(mTxtScheduledDate, pushNotification!!.scheduledDate!!)
        } else {
            val nextHour = Calendar.getInstance()
            nextHour.set(Calendar.HOUR_OF_DAY, nextHour.get(Calendar.HOUR_OF_DAY) + 1)
            val scheduledDate = nextHour.time
            pushNotification!!.scheduledDate = scheduledDate
            showDateText(mTxtScheduledDate, scheduledDate)
        }

        ActionBarStyler.styleTitle(this)
    }

    /**
     * cancel(true) may interrupt a running call. A cancelled AsyncTask runs onCancelled instead of
     * onPostExecute, so no result dialog is shown after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (loadEventTask != null) {
            loadEventTask!!.cancel(true)
        }

        if (audienceTask != null) {
            audienceTask!!.cancel(true)
        }

        if (testTask != null) {
            testTask!!.cancel(true)
        }
    }

    /**
     * The tab tag becomes the notification's audience.
     */
    override fun onTabChanged(tabId: String?) {
        pushNotification!!.audience = tabId
        when (tabId) {
            "all" -> {
                mContainerAudienceExtra.visibility = View.GONE
                mBtnSendPushAudience.setText(R.string.send_all_users)
            }
            "members" -> {
                mContainerAudienceExtra.visibility = View.GONE
                mBtnSendPushAudience.setText(R.string.send_all_members)
            }
            "event_subscribers" -> {
                mContainerAudienceExtra.visibility = View.VISIBLE
                mBtnSendPushAudience.setText(R.string.send_event_subscribers)
            }
        }
    }

    /**
     * Checks run in order: the message is not blank, is at most 130 characters, and has an event
     * picked when the event_subscribers tab is active. The message is copied into pushNotification
     * only after these pass, and then the base class has the last word.
     */
    override fun validateInput(): Boolean {
        if (message.text.isNullOrBlank()) {
            toast(R.string.message_required)
            return false
        }

        if (message.length() > 130) {
            toast(getString(R.string.message_length_warning, 130))
            return false
        }

        if (tabhost.currentTabTag == "event_subscribers") {
            // audienceExtra must be non-null here. A value of zero or below means no event was
            // picked.
            if (pushNotification!!.audienceExtra!! <= 0) {
                toast(R.string.please_select_event)
                return false
            }

        }
        pushNotification!!.message = message.text.toString()

        return super.validateInput()
    }

    /**
     * Fetches the event in the background and writes selectedEvent from that thread. onPostExecute
     * then shows the title, shows "ID 42" for a 404 on event 42, or shows the error message.
     */
    inner class LoadSubscribedEventTask : AsyncTask<Long, Void, MySeatApiException>() {
        var eventId: Long? = null
        override fun doInBackground(vararg params: Long?): MySeatApiException? {
            eventId = params[0] as Long?
            val client = MySeatApi.getInstanceWithTask(this@AddPushNotificationActivity, this)
            try {
                selectedEvent = client.fetchEvent(eventId!!)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                return e
            }
            return null
        }

        override fun onPostExecute(exception: MySeatApiException?) {
            loadEventTask = null
            if (selectedEvent != null) {
                mTxtAudienceExtra.text = selectedEvent!!.title
                if (selectedEvent!!.shortDateString != "") {
                    mTxtAudienceExtra.text = mTxtAudienceExtra.text.toString() + " - " + selectedEvent!!.shortDateString
                }

            } else if (exception != null && exception.statusCode == 404) {
                mTxtAudienceExtra.text = "ID " + eventId
            } else if (exception != null) {
                // Display Error
                val builder = AlertDialog.Builder(this@AddPushNotificationActivity)
                builder.setMessage(exception.message)
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, id ->
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.show()
            }
        }
    }

    /**
     * The single parameter is the scheduled flag. An id above zero means an update; otherwise the
     * notification is saved with the app's version code. The returned object is not kept, and the
     * activity finishes only on success.
     */
    inner class SendAudiencePushTask : AsyncTask<Boolean, Void, MySeatApiException>() {

        override fun doInBackground(vararg params: Boolean?): MySeatApiException? {
            val scheduled = params[0]
            val client = MySeatApi.getInstanceWithTask(this@AddPushNotificationActivity, this)
            try {
                if (pushNotification!!.id!! > 0) {
                    client.updatePushNotification(pushNotification, targetType, targetValue, scheduled!!)
                } else {
                    client.savePushNotification(pushNotification, GameConfig.getVersionCode(this@AddPushNotificationActivity), targetType, targetValue, scheduled!!)
                }
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                return e
            }
            return null
        }

        override fun onPostExecute(exception: MySeatApiException?) {
            audienceTask = null
            if (exception != null) {
                // Display Error
                val builder = AlertDialog.Builder(this@AddPushNotificationActivity)
                builder.setMessage(exception.message)
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, id ->
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.show()
            } else {
                finish()
            }
        }
    }

    /**
     * Saves or updates first and keeps the returned notification, so its id is available for
     * sendPushCampaign and any later send updates instead of saving again. users is the
     * comma-separated text, and testMode is false for audience sends.
     */
    inner class SendTestPushTask(private val users: String, private val testMode: Boolean, private val scheduled: Boolean) : AsyncTask<Void, Void, MySeatApiException>() {

        override fun doInBackground(vararg params: Void?): MySeatApiException? {
            val client = MySeatApi.getInstanceWithTask(this@AddPushNotificationActivity, this)
            try {
                if (pushNotification!!.id!! > 0) {
                    pushNotification = client.updatePushNotification(pushNotification, targetType, targetValue, scheduled)
                } else {
                    pushNotification = client.savePushNotification(pushNotification, GameConfig.getVersionCode(this@AddPushNotificationActivity), targetType, targetValue, scheduled)
                }
                // Runs only if the save or update did not throw. An exception from either call
                // skips the send and is reported in onPostExecute.
                client.sendPushCampaign(pushNotification!!.id, testMode, users)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                return e
            }
            return null
        }

        /**
         * Both outcomes show a non-cancellable dialog, and the activity stays open.
         */
        override fun onPostExecute(exception: MySeatApiException?) {
            testTask = null
            if (exception == null) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@AddPushNotificationActivity)
                builder.setMessage(getString(R.string.video_push_notification_success_message))
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, id ->
                        dialog.cancel()
                    }
                val alertDialog = builder.create()
                alertDialog.show()
            } else {

                val builder: AlertDialog.Builder = AlertDialog.Builder(this@AddPushNotificationActivity)
                builder.setMessage(exception.message)
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, id ->
                        dialog.cancel()
                    }
                val alertDialog = builder.create()
                alertDialog.show()

            }
        }
    }

    companion object

    /**
     * True only when GameConfig's version code equals 617. This picks the second tab's tag and the
     * labels used for it.
     */
    private fun isEventAudience(): Boolean {
        return GameConfig.getVersionCode(this) == 617L
    }
}
