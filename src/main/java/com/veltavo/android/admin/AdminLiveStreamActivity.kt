/*
 * Runs an admin's live broadcast screen: the camera preview, starting and ending the stream, live
 * switches for comments and members-only access, the list of viewers asking to go live, push
 * notifications and uploading a recorded video. The camera and publishing sit in
 * PublishLivestreamService. bindPublishService starts and binds it, and serviceConnection stores
 * it and attaches the preview. Control then runs in a chain: startPublishing hands the stream to
 * the service; a START_STREAMING connection event starts SubscribeRequestTask; its success starts
 * StreamJoinTask, which registers the stream with the API and swaps the pre-start controls for the
 * live ones. API work runs in AsyncTasks kept in fields, so that onDestroy can cancel them. Any
 * failure in the chain goes through showPublishError, which stops the stream and re-arms the Start
 * button.
 */
package com.veltavo.android.admin

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Pair
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.kyleduo.switchbutton.SwitchButton
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.livestream.PublishLivestreamService
import com.veltavo.android.livestream.StreamingCommentActivity
import com.veltavo.android.model.UserEntry
import com.veltavo.android.model.LiveStream
import com.veltavo.android.model.PushNotification
import com.veltavo.android.model.User
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.DetectKeyboardRelativeLayout
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.android.util.prefs.LogoImageLoader
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R as AppR
import com.veltavo.ingame.R
import com.veldano.streaming.R5Stream
import com.veldano.streaming.event.R5ConnectionEvent
import com.veldano.streaming.view.R5VideoView
import org.jetbrains.anko.AlertDialogBuilder

class AdminLiveStreamActivity : StreamingCommentActivity(), DetectKeyboardRelativeLayout.KeyboardVisibilityListener {

    /**
     * Assigned in onCreate just before bindPublishService. onResume, onDestroy and every later
     * bind read it, so it must be set before any of them run.
     */
    private lateinit var serviceIntent: Intent
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Most callers use
     * safe calls, so their actions are simply dropped while unbound, but startPublishing
     * dereferences it with !!.
     */
    var publishService: PublishLivestreamService? = null

    /**
     * This class never writes these three. onConnectionEvent reads hostName and streamApp with !!,
     * so both must be set before START_STREAMING arrives. serverHost is only put into the upload
     * URL.
     */
    var hostName: String? = null
    var streamApp: String? = null
    var serverHost: String? = null
    /**
     * Read-only view of _bottomSheetBehavior, which stays null until onCreate assigns it, so
     * nothing may touch it earlier.
     */
    val bottomSheetBehavior get() = _bottomSheetBehavior
    /**
     * Read by StreamJoinTask when it calls createLiveStream, so only its value at join time
     * reaches the server.
     */
    var membersOnly = false
    /**
     * Follows the pre-start comments switch and becomes the first argument of createLiveStream.
     */
    var commentsEnabledPrior = true
    /**
     * Written in this class only through setMembersOnlyState, which sets it to true once the
     * subscribe step succeeds.
     */
    var membersOnlyListenerArmed = true
    var canRequestGoLive = true
    private var membersOnlyFlag = true
    var commentsListenerArmed = true
    var requestsGoLiveListenerArmed = true

    /**
     * Each task field is cleared in that task's own onPostExecute and cancelled in onDestroy. A
     * non-null value therefore means the task is still pending or running.
     */
    private var joinTask: StreamJoinTask? = null
    private var requestsTask: RequestsLoadTask? = null
    private var pushTask: PushNotificationTask? = null
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper, where the
     * request views are touched.
     */
    private val requestsHandler = Handler()
    /**
     * Builds a new task on every run, because an AsyncTask instance can execute only once.
     */
    private val requestsPoll = Runnable {
        requestsTask = RequestsLoadTask()
        requestsTask!!.execute()
    }

    private var _bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Replaced as a whole by RequestsLoadTask, never changed in place. RequestsAdapter reads it
     * directly on every bind and count.
     */
    private var requestList: List<UserEntry> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppR.layout.activity_admin_livestream)

        supportActionBar?.hide()
        // Fullscreen and locked portrait. bindUserHeader's preview transform is computed against
        // the portrait screen height.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        findViewById<DetectKeyboardRelativeLayout>(R.id.content).setKeyboardVisibilityListener(this)
        val subscribeSubView = findViewById<R5VideoView>(R.id.clientVideoView)
        // The debug overlay on the guest video view follows the same isDebugLogging flag that
        // startPublishing uses to pick the stream log level.
        subscribeSubView.showDebugView(isDebugLogging)

        //view
        val bottomSheetContainer = findViewById<LinearLayout>(R.id.requestsPanel)
        //init
        _bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheetContainer)
        // A peek height of zero, hideable and HIDDEN together keep the requests sheet fully off
        // screen until Live Requests expands it.
        bottomSheetBehavior!!.peekHeight = 0
        bottomSheetBehavior!!.isHideable = true
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN

        // Switch camera
        findViewById<ImageView>(R.id.btnFlipCamera).setOnClickListener {
            publishService?.toggleCamera()
        }

        findViewById<ImageView>(R.id.btnTogglePanel).setOnClickListener {
            togglePanel()
        }

        findViewById<TextView>(R.id.btnStart).setOnClickListener(ProvisionsClickListener(this))

        // The same useTestChannel flag is passed to createLiveStream, so this label shows whenever
        // the stream is registered on the test channel.
        findViewById<TextView>(R.id.labelTest).visibility =
                if (useTestChannel) View.VISIBLE else View.GONE

        // Returning false leaves the touch unconsumed, so the content layout and the comment list
        // still scroll and click after the keyboard is hidden.
        val touchHandler = object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                hideKeyboard()
                return false
            }
        }
        findViewById<DetectKeyboardRelativeLayout>(R.id.content).setOnTouchListener(touchHandler)
        findViewById<RecyclerView>(R.id.commentsRecycler).setOnTouchListener(touchHandler)
        findViewById<TextureView>(R.id.preview).setOnTouchListener(StreamControlHandler(this))

        findViewById<TextView>(R.id.btnEnd).setOnClickListener {
            confirmEndStream()
        }

        findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            // Calls the base onBackPressed directly and skips this class's override, which would
            // otherwise close the sheet or ask to end the stream.
            super@AdminLiveStreamActivity.onBackPressed()
        }

        findViewById<TextView>(R.id.btnPostComment).setOnClickListener {
            val commentField = findViewById<EditText>(R.id.btnComment)
            postComment(commentField)
        }

        findViewById<TextView>(R.id.btnPublishVideo).setOnClickListener {
            val intent = Intent(this, AddVideoActivity::class.java)
            // With streamTopic "abc" the path ends in "/live/streams/abc_1.flv". The "_1" suffix
            // matches the name that startPublishing publishes and the topic that onConnectionEvent
            // subscribes to.
            val uploadUrl = "http://$serverHost:5080/live/streams/${streamTopic}_1.flv"
            intent.putExtra("upload_url", uploadUrl)
            intent.putExtra("rotation", "270")
            // Request code 6 is the value onActivityResult checks for this upload screen.
            startActivityForResult(intent, 6)
        }

        findViewById<RecyclerView>(R.id.requestsList).adapter = RequestsAdapter()
        findViewById<RecyclerView>(R.id.requestsList).layoutManager = LinearLayoutManager(this)

        findViewById<TextView>(R.id.btnLiveRequests).setOnClickListener {
            // Shows the loader in place of the list, then drops any queued poll and cancels any
            // load still running, so only one load is in flight when the new one starts.
            bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            findViewById<ProgressBar>(R.id.requestsLoader).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.requestsList).visibility = View.GONE
            requestsHandler.removeCallbacks(requestsPoll)
            requestsTask?.cancel(true)
            requestsTask = RequestsLoadTask()
            requestsTask!!.execute()
        }

        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            // Hiding the sheet ends polling, because RequestsLoadTask only reposts while the sheet
            // is not HIDDEN. A poll that is already queued still runs once.
            bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        }

        findViewById<EditText>(R.id.btnComment).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only the ENTER key-up posts and is consumed. The ENTER key-down falls through to
                // false and is left to default handling.
                if (event.action == KeyEvent.ACTION_UP) {
                    val commentField = findViewById<EditText>(R.id.btnComment)
                    postComment(commentField)

                    return@setOnKeyListener true
                }
            }

            false
        }

        // Only records the choice. It takes effect when StreamJoinTask sends it and copies the
        // switch onto the live comments switch.
        findViewById<SwitchButton>(R.id.switchCommentsEnabledPrior).setOnCheckedChangeListener { _, isChecked ->
            commentsEnabledPrior = isChecked
        }

        findViewById<SwitchButton>(R.id.switchCommentsEnabled).setOnCheckedChangeListener(CommentsToggleListener(this))

        // Only this pre-start switch also toggles the members-only marker. Its value, membersOnly,
        // is what createLiveStream sends.
        findViewById<SwitchButton>(R.id.switchMembersOnlyPrior).setOnCheckedChangeListener { _, isChecked ->
            membersOnly = isChecked
            findViewById<LinearLayout>(R.id.membersOnlyMarker).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<SwitchButton>(R.id.switchMembersOnly).setOnCheckedChangeListener(MembersOnlyToggleListener(this))

        findViewById<SwitchButton>(R.id.switchRequestsGoLive).setOnCheckedChangeListener(RequestsGoLiveToggleListener(this))

        // The push is built only when OK is pressed in the confirmation dialog. Dismissing the
        // dialog sends nothing.
        findViewById<TextView>(R.id.btnSendPush).setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(this).setTitle(AppR.string.send_push_alert_title)
                .setMessage(AppR.string.send_push_alert_message)
                .setPositiveButton(AppR.string.ok) { _, _ ->
                    val text = findViewById<EditText>(R.id.pushMessageField).text.toString()
                    // The push is created with audience "all". The users string and the everyone
                    // flag are passed only to sendPushCampaign.
                    pushTask = PushNotificationTask("", false, text)
                    // Kept in pushTask so onDestroy can cancel it. onPostExecute clears the field.
                    pushTask!!.execute()
                }

            val alertDialog = dialogBuilder.create()
            alertDialog.show()
        }

        findViewById<ImageView>(R.id.btnCloseClientVideoView).setOnClickListener(GoLiveClickListener(this))
        findViewById<TextView>(R.id.cancelUser).setOnClickListener(PendingClickListener(this))

        // The four faces are loaded from assets once here and shared by every label below.
        // RequestViewHolder loads its own on each bind.
        val light = Typeface.createFromAsset(assets, "fonts/futurabt-light-opentype.otf")
        val bold = Typeface.createFromAsset(assets, "fonts/futurabt-bold-opentype.otf")
        val medium = Typeface.createFromAsset(assets, "fonts/futurabt-medium-opentype.otf")
        val normal = Typeface.createFromAsset(assets, "fonts/futurabt-book-opentype.otf")

        findViewById<TextView>(R.id.txtMembersOnly).typeface = normal
        findViewById<TextView>(R.id.btnEnd).typeface = normal
        findViewById<TextView>(R.id.btnStart).typeface = bold
        findViewById<TextView>(R.id.labelLive).typeface = normal
        findViewById<TextView>(R.id.btnSendPush).typeface = bold
        findViewById<TextView>(R.id.btnPublishVideo).typeface = bold

        findViewById<TextView>(R.id.numViewers).typeface = light
        findViewById<TextView>(R.id.txtStreamTerminated).typeface = light
        findViewById<EditText>(R.id.pushMessageField).typeface = light
        findViewById<TextView>(R.id.btnPostComment).typeface = bold
        findViewById<EditText>(R.id.btnComment).typeface = light

        findViewById<TextView>(R.id.txtCommentsEnabled).typeface = light
        findViewById<TextView>(R.id.txtCommentsEnabledBefore).typeface = light

        findViewById<TextView>(R.id.txtMembersOnly).typeface = light
        findViewById<TextView>(R.id.txtMembersOnlyBefore).typeface = light
        findViewById<TextView>(R.id.txtExclusiveIcon).typeface = light

        findViewById<TextView>(R.id.txtRequestsGoLive).typeface = light
        findViewById<TextView>(R.id.btnLiveRequests).typeface = bold
        findViewById<TextView>(R.id.btnCancel).typeface = bold
        findViewById<TextView>(R.id.requestsPanelTitle).typeface = bold
        findViewById<TextView>(R.id.requestsPanelMessage).typeface = light
        findViewById<TextView>(R.id.bottomBarText).typeface = medium
        findViewById<TextView>(R.id.cancelUser).typeface = bold
        findViewById<TextView>(R.id.labelTest).typeface = bold

        // Measuring with UNSPECIFIED gives panelItems a measuredHeight before layout, even while
        // it is GONE. togglePanel uses that height as its slide distance.
        findViewById<LinearLayout>(R.id.panelItems).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        Analytics.logEvent("Livestream Admin")

        // Binding comes last because onServiceConnected attaches the preview TextureView, which
        // setContentView must already have created.
        serviceIntent = Intent(this, PublishLivestreamService::class.java)
        bindPublishService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every task and the queued poll, then unbinds before stopping the service, so no
        // callback reaches views that are being torn down.
        joinTask?.cancel(true)
        requestsTask?.cancel(true)
        requestsHandler.removeCallbacks(requestsPoll)
        pushTask?.cancel(true)
        unbindService(serviceConnection)
        stopService(serviceIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results go on to the service, which is presumably the part that requested
        // them. They are lost if the service is not bound.
        publishService?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // The elvis branch runs when publishService is null, or when the call itself yields null,
        // and binds again. On the first resume after onCreate the connection usually has not
        // arrived yet, so this binds a second time.
        publishService?.applyVideoRestraint(true, stream)
            ?: bindPublishService()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onResume: the same call with false while the activity is not visible.
        publishService?.applyVideoRestraint(false, stream)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun togglePanel() {
        // isPanelExpanded selects collapse or expand here, and its value is flipped at the end
        // of every toggle. It therefore alternates with each tap.
        if (isPanelExpanded) {
            //collapse
            val didFocusPostBtn = findViewById<EditText>(R.id.pushMessageField).hasFocus()
            // The collapse spins the caret from 0 to 180 degrees around its own center in 500 ms
            // and then swaps in caret_up. Clearing the animation first keeps the new drawable from
            // being drawn rotated.
            val rotate = RotateAnimation(
                0f,
                180f,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f
            )
            rotate.interpolator = LinearInterpolator()
            rotate.duration = 500

            rotate.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<ImageView>(R.id.btnTogglePanel).clearAnimation()
                    findViewById<ImageView>(R.id.btnTogglePanel)
                        .setImageDrawable(
                            getDrawable(R.drawable.caret_up)
                        )
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            // With a measured height of 300 px, abovePanelContainer slides from 0 to 300 px down
            // over 500 ms. Only when the slide ends is panelItems set to GONE, so the panel stays
            // visible while it slides away.
            val height: Float = findViewById<LinearLayout>(R.id.panelItems).measuredHeight.toFloat()

            val translateY = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, height
            )
            translateY.duration = 500
            translateY.interpolator = AccelerateDecelerateInterpolator()
            translateY.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<LinearLayout>(R.id.lowerMiddleRow).clearAnimation()
                    findViewById<LinearLayout>(R.id.afterStartButtons).clearAnimation()
                    findViewById<LinearLayout>(R.id.panelItems).clearAnimation()
                    findViewById<LinearLayout>(R.id.panelItems).visibility = View.GONE
                    // The push field disappears with the panel, so focus moves back to the comment
                    // field when the push field held it.
                    if (didFocusPostBtn) {
                        findViewById<EditText>(R.id.pushMessageField).clearFocus()
                        findViewById<EditText>(R.id.btnComment).requestFocus()
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            findViewById<LinearLayout>(R.id.abovePanelContainer).startAnimation(translateY)
            findViewById<ImageView>(R.id.btnTogglePanel).startAnimation(rotate)
        } else {
            // The expand spins from 360 back to 180 degrees, so the caret turns the opposite way
            // from the collapse and ends on caret_down.
            val didFocusNormalBtn = findViewById<EditText>(R.id.btnComment).hasFocus()
            //expand
            val rotate = RotateAnimation(
                360f,
                180f,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f
            )
            rotate.interpolator = LinearInterpolator()
            rotate.duration = 500

            rotate.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<ImageView>(R.id.btnTogglePanel).clearAnimation()
                    findViewById<ImageView>(R.id.btnTogglePanel)
                        .setImageDrawable(
                            getDrawable(R.drawable.caret_down)
                        )
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            val height: Float = findViewById<LinearLayout>(R.id.panelItems).measuredHeight.toFloat()
            val translateY = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, height,
                Animation.ABSOLUTE, 0f
            )
            translateY.duration = 500
            translateY.interpolator = AccelerateDecelerateInterpolator()
            translateY.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<LinearLayout>(R.id.lowerMiddleRow).clearAnimation()
                    findViewById<LinearLayout>(R.id.afterStartButtons).clearAnimation()
                    findViewById<LinearLayout>(R.id.panelItems).clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            // The reverse of the collapse: focus moves from the comment field into the push field
            // that is about to appear.
            if (didFocusNormalBtn) {
                findViewById<EditText>(R.id.btnComment).clearFocus()
                findViewById<EditText>(R.id.pushMessageField).requestFocus()
            }

            // panelItems is made visible before the slide, which starts from the panel height and
            // returns to 0 so the panel rises into view.
            findViewById<LinearLayout>(R.id.panelItems).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.abovePanelContainer).startAnimation(translateY)
            findViewById<ImageView>(R.id.btnTogglePanel).startAnimation(rotate)
        }

        // The flag flips at once, not when the animations end, so a second tap during an animation
        // already takes the other branch.
        isPanelExpanded = !isPanelExpanded
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        val tabBar = findViewById<RelativeLayout>(R.id.mainOverlayContainer)
        // Only the keyboard closing acts here; its opening is ignored.
        if (!visible) {
            hideKeyboard()
        }
    }

    inner class PushNotificationTask(
        private val users: String,
        private val everyone: Boolean,
        private val message: String
    ) : AsyncTask<Void, Void, MySeatApiException?>() {

        /**
         * Returns the exception or null, and onPostExecute uses that to choose the error or the
         * success dialog.
         */
        override fun doInBackground(vararg params: Void): MySeatApiException? {
            val api = MySeatApi.getInstanceWithTask(this@AdminLiveStreamActivity, this)

            // Create push
            val push = PushNotification()
            push.message = message
            push.audience = "all"

            return try {
                // The saved push is sent with the build's version code and the type "livestream".
                // sendPushCampaign then uses the id the server returned, so a failed save throws
                // before any send is tried.
                val newPush = api.savePushNotification(
                    push, GameConfig.getVersionCode(this@AdminLiveStreamActivity),
                    "livestream",
                    "",
                    false
                )
                api.sendPushCampaign(newPush.id, everyone, users)
                null
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                e
            }
        }

        override fun onPostExecute(exception: MySeatApiException?) {
            // Cleared first, so a finished push no longer shows as in flight.
            pushTask = null

            if (exception == null) {
                // Clear the field
                findViewById<EditText>(R.id.pushMessageField).text.clear()

                // Alert success
                val builder = AlertDialog.Builder(this@AdminLiveStreamActivity)
                builder.setMessage(getString(AppR.string.video_push_notification_success_message))
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                alert.show()
            } else {
                // Alert the error
                val builder = AlertDialog.Builder(this@AdminLiveStreamActivity)
                builder.setMessage(exception.message)
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                alert.show()
            }
        }
    }

    override fun onStreamStopped() {
        // Undoes bindUserHeader: hides the guest video and drops the preview scaling.
        findViewById<RelativeLayout>(R.id.clientVideoViewContainer).visibility = View.GONE

        // Reset the camera view transform
        findViewById<TextureView>(R.id.preview).setTransform(null)
    }

    override fun onBandwidthLow() {
        // This is lowBandwidth2. hideLowBandwidth hides the separate lowBandwidth view.
        findViewById<ProgressBar>(R.id.lowBandwidth2).visibility = View.VISIBLE
    }

    override fun onBandwidthRecovered() {
        findViewById<ProgressBar>(R.id.lowBandwidth2).visibility = View.GONE
    }

    override fun onError(ex: Throwable) {
        // Calling toString on a null message gives the text "null", so this path always passes
        // non-null text and always shows an alert.
        showPublishError(ex.message.toString())
    }

    private fun showPublishError(errorText: String?) {
        // Stops the stream and resets Start with its label, red background and retry listener. The
        // alert shows only when text is given; the subscribe failure passes null and resets
        // without one.
        stream?.stop()

        // Reset the start button so that user can retry
        findViewById<TextView>(R.id.btnStart).setText(AppR.string.text_live_stream_start)

        findViewById<TextView>(R.id.btnStart)
            .background = ContextCompat.getDrawable(this, AppR.drawable.bg_rounded_button_red)

        // Allow the start button to be clickable; a retry asks for the stream details again
        findViewById<TextView>(R.id.btnStart).setOnClickListener(RetryProvisionsClickListener(this))

        if (errorText != null) {
            //Show an alert
            val builder = AlertDialogBuilder(this)
            builder.b(errorText)
            builder.f(AppR.string.ok) { it.dismiss() }
            // Showing a dialog on an activity that is finishing or destroyed fails, so the alert
            // is skipped then.
            if (!isFinishing && !isDestroyed) {
                builder.h()
            }
        }
    }

    fun startPublishing(clientId: String) {
        val activity = this

        // The listener is set to this activity, so connection, error and bandwidth callbacks from
        // the stream land in the overrides below.
        stream?.setLogLevel(if (isDebugLogging) R5Stream.LOG_LEVEL_DEBUG else R5Stream.LOG_LEVEL_INFO)
        stream?.setListener(this)

        // With clientId "abc" the published name is "abc_1". Only when republish returns true is
        // Start greyed out, relabelled and stripped of its listener. On false the button keeps its
        // current listener.
        if (publishService!!.republish(stream, "${clientId}_1")) {
            findViewById<TextView>(R.id.btnStart).background =
                ContextCompat.getDrawable(activity, AppR.drawable.btn_charcoal_disabled_20dp)
            findViewById<TextView>(R.id.btnStart).text = getString(AppR.string.live_stream_connecting)
            // Disable start button so that user cannot mess things up
            findViewById<TextView>(R.id.btnStart).setOnClickListener(null)
        }

        // Runs whether or not republish succeeded.
        resetPublishStopped()
    }

    override fun onConnectionEvent(event: R5ConnectionEvent?) {
        // Events are matched by name(). Any event other than START_STREAMING or ERROR is ignored.
        if (event?.name() == R5ConnectionEvent.START_STREAMING.name()) {
            // A subscribe task left from an earlier start is cancelled, so only one subscription
            // can lead to a join.
            subscribeTask?.cancel(true)
            runOnUiThread { findViewById<TextView>(R.id.btnStart).text = getString(AppR.string.text_live_stream_waiting) }
            // The subscribe topic carries the "_1" suffix, but StreamJoinTask is given the bare
            // streamTopic. The join starts only from the success callback, after the members-only
            // guard is armed.
            subscribeTask = SubscribeRequestTask(streamTopic!!+"_1", streamApp!!, {
                setMembersOnlyState(true)
                joinTask?.cancel(true)
                joinTask = StreamJoinTask(hostName!!, streamTopic!!)
                joinTask!!.execute()
            }, {
                showPublishError(null)
            })
            subscribeTask!!.execute()
        } else if (event?.name() == R5ConnectionEvent.ERROR.name()) {
            //Launch error Alert box
            runOnUiThread {
                showPublishError(event!!.message)
            }
        }
    }

    override fun playRemoteStream(viewer: User, clientStreamName: String, clientHost: String, clientScope: String) {
        super.playRemoteStream(viewer, clientStreamName, clientHost, clientScope)

        // Clear the pending user, then hide the bottom bar
        val go_live_pending_user_id = ArrayList<Pair<String, String?>>().apply {
            add(Pair("go_live_pending_user_id", ""))
        }

        // Any earlier edit still running is cancelled, so only the latest edit can hide the bar.
        editTask?.cancel(true)
        editTask = EditLiveStreamTask(go_live_pending_user_id,
            {
                findViewById<RelativeLayout>(R.id.bottomBar).visibility = View.GONE
            },

            null)
        editTask!!.execute()
    }

    fun hideLowBandwidth() {
        findViewById<ProgressBar>(R.id.lowBandwidth).visibility = View.GONE
    }

    override fun getVideoView(): R5VideoView {
        // The guest stream plays in this view, which sits inside clientVideoViewContainer.
        return findViewById(R.id.clientVideoView)
    }

    override fun bindUserHeader(viewer: User) {
        super.bindUserHeader(viewer)

        findViewById<RelativeLayout>(R.id.clientVideoViewContainer).visibility = View.VISIBLE

        // Stretches the preview twice vertically around y equal to a quarter of the screen height.
        // With a height of 2000 the pivot is 500 and y becomes 2y - 500, so the band from 250 to
        // 1250 fills the screen. Integer division rounds the pivot down.
        val matrix = Matrix()
        matrix.setScale(
            1f,
            2f,
            0f,
            ScreenMetrics.getInstance(this).height.div(4).toFloat()
        )
        findViewById<TextureView>(R.id.preview).setTransform(matrix)
    }

    private fun confirmEndStream() {
        // Ensure pending user is cleared by admin
        clearPendingUser()

        // end stream
        val dialog = AlertDialogBuilder(this)
        // The yes and no string resources are paired with EndButtonDialogAction and
        // NoOpDialogAction.
        dialog.a(AppR.string.end_stream_warning)
        dialog.f(AppR.string.yes, EndButtonDialogAction(this))
        dialog.e(AppR.string.no, NoOpDialogAction)
        dialog.h()
    }

    /**
     * Its constructor takes its own copies of hostName and streamName, so changing the activity
     * fields afterwards does not affect a join that is already running.
     */
    private inner class StreamJoinTask(
        private val hostName: String,
        private val streamName: String
    ) :
        AsyncTask<Void?, Void?, LiveStream?>() {

        /**
         * Left unset on success. isInitialized on it is how onPostExecute tells a failure from a
         * result.
         */
        private lateinit var error: MySeatApiException

        override fun doInBackground(vararg params: Void?): LiveStream? {
            return try {
                val api = MySeatApi.getInstanceWithTask(this@AdminLiveStreamActivity, this)
                api.createLiveStream(
                    commentsEnabledPrior, membersOnly,
                    GameConfig.getVersionCode(this@AdminLiveStreamActivity), hostName, streamName, useTestChannel
                )
            } catch (ex: MySeatApiException) {
                error = ex
                null
            }

        }

        override fun onPostExecute(livestream: LiveStream?) {
            joinTask = null

            // On success the pre-start switch values are copied onto the live switches, and the
            // pre-start controls and close button are swapped for the live controls.
            if (!::error.isInitialized) {
                liveStream = livestream
                findViewById<SwitchButton>(R.id.switchCommentsEnabled).isChecked =
                    findViewById<SwitchButton>(R.id.switchCommentsEnabledPrior).isChecked
                findViewById<SwitchButton>(R.id.switchMembersOnly).isChecked =
                    findViewById<SwitchButton>(R.id.switchMembersOnlyPrior).isChecked

                // Hide start button
                findViewById<TextView>(R.id.btnStart).visibility = View.GONE

                findViewById<LinearLayout>(R.id.afterStartButtons).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.beforeStartSwitches).visibility = View.GONE
                findViewById<ImageView>(R.id.btnClose).visibility = View.GONE
                findViewById<LinearLayout>(R.id.topRightItems).visibility = View.VISIBLE
                setupRecycler(findViewById<RecyclerView>(R.id.commentsRecycler))
                // Comments, viewer counts and guests arrive over MQTT once the stream is registered
                allowComments = true
                startCredentialsTask()
            } else {
                showPublishError(error.message.toString())
            }
        }
    }

    /**
     * Needs liveStream, which StreamJoinTask sets. doInBackground dereferences it with !!, so this
     * must not run before the join succeeds.
     */
    inner class RequestsLoadTask(): AsyncTask<Void, Void, List<UserEntry>?>() {

        private lateinit var error: MySeatApiException

        override fun doInBackground(vararg params: Void?): List<UserEntry>? {
            val requests: List<UserEntry>
            try {
                requests = MySeatApi.getInstanceWithTask(this@AdminLiveStreamActivity, this)
                    .getLiveRequests(liveStream!!.id)

            } catch (e: MySeatApiException) {
                error = e
                return null
            }
            return requests
        }

        override fun onPostExecute(requests: List<UserEntry>?) {
            requestsTask = null
            // The loader is hidden and the list shown on every outcome, error included.
            findViewById<ProgressBar>(R.id.requestsLoader).visibility = View.GONE
            findViewById<RecyclerView>(R.id.requestsList).visibility = View.VISIBLE

            // An error is shown only while the activity is alive. A result replaces requestList as
            // a whole and the adapter is told to redraw every row.
            if (::error.isInitialized && !isDestroyed && !isFinishing) {
                // Alert the error
                val builder = AlertDialog.Builder(this@AdminLiveStreamActivity)
                builder.setMessage(error.message)
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                alert.show()
            } else {
                if (requests != null) {
                    requestList = requests
                    findViewById<RecyclerView>(R.id.requestsList).adapter!!.notifyDataSetChanged()
                }
            }

            // Keep polling while the requests panel is open
            if (bottomSheetBehavior!!.state != BottomSheetBehavior.STATE_HIDDEN) {
                // While the sheet is EXPANDED, the next load runs 10 seconds after this one
                // finishes. After Cancel hides the sheet, the chain stops at the next completion.
                requestsHandler.postDelayed(requestsPoll, 10000)
            }
        }
    }

    private inner class RequestsAdapter:
        RecyclerView.Adapter<RequestViewHolder>() {

        override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
            // Reads the activity's current requestList, so a list swap followed by
            // notifyDataSetChanged is enough to refresh the rows.
            holder.bind(requestList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder {
            val inflater = layoutInflater

            val view = inflater.inflate(AppR.layout.row_live_request, parent, false)

            return RequestViewHolder(view)
        }

        override fun getItemCount(): Int {
            return requestList.size
        }

    }

    inner class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each row caches its views once at creation and fills them again on every bind.
         */
        val activity get() = this@AdminLiveStreamActivity

        private var nameView: TextView? = itemView.findViewById(R.id.name)
        private var avatarView: ImageView? = itemView.findViewById(R.id.avatar)
        private var checkView: ImageView? = itemView.findViewById(R.id.member_checkmark)
        private var addView: TextView? = itemView.findViewById(R.id.btnAdd)

        fun bind(request: UserEntry) {
            (if (request.user.picture != null) {
                val picture = request.user.picture
                val avatarUrl =
                    picture.getBestImage(avatarView!!.layoutParams.width, avatarView!!.layoutParams.height)
                LogoImageLoader.withUrl(this@AdminLiveStreamActivity, avatarUrl.sourceURL)
            } else {
                LogoImageLoader.withResource(this@AdminLiveStreamActivity, AppR.drawable.default_avatar)
            }).loadInto(avatarView)
            nameView!!.text = request.user.name
            nameView!!.typeface = Typeface.createFromAsset(assets, "fonts/futurabt-book-opentype.otf")
            addView!!.typeface = Typeface.createFromAsset(assets, "fonts/futurabt-book-opentype.otf")

            // A verified user gets the mark tinted with verified_check_mark. A member without
            // verification gets it untinted, and anyone else has no mark.
            if (request.user.isVerified) {
                checkView!!.visibility = View.VISIBLE
                DrawableTinter.tintImageView(this@AdminLiveStreamActivity,
                    checkView, AppR.color.verified_check_mark)
            } else if (request.user.isMember) {
                checkView!!.visibility = View.VISIBLE
            } else {
                checkView!!.visibility = View.GONE
            }

            // A new listener is attached on every bind, so a recycled row always acts on the
            // request it currently shows.
            addView!!.setOnClickListener(RequestClickListener(this, request))
        }
    }

    fun hideBottomBar() {
        findViewById<RelativeLayout>(R.id.bottomBar).visibility = View.GONE
    }

    override fun clearPendingUser() {
        // Only while the bottom bar shows a pending user, so the server's own "cleared" update
        // doesn't send another clear
        if (findViewById<RelativeLayout>(R.id.bottomBar).visibility == View.VISIBLE) {
            // Calls the cancel button's own listener with that view, so a clear sent here and a
            // tap on cancelUser take the same path.
            PendingClickListener(this).onClick(findViewById(R.id.cancelUser))
        }
    }

    private fun resetPublishStopped() {
        // A new publish clears the stream-terminated views left by an ended one
        findViewById<LinearLayout>(R.id.containerStreamTerminated).visibility = View.GONE
        findViewById<ImageView>(R.id.bgEndedX).visibility = View.GONE
        findViewById<ImageView>(R.id.blurredFrame).visibility = View.GONE
    }

    private fun setMembersOnlyState(enabled: Boolean) {
        // Guard of the live members-only switch
        membersOnlyListenerArmed = enabled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Video upload request
        if (requestCode == 6 && data != null && data.getBooleanExtra("did_upload", false)) {
            findViewById<TextView>(R.id.btnPublishVideo).setText(AppR.string.tap_here_close)
            findViewById<TextView>(R.id.btnPublishVideo).setOnClickListener {
                // Inside this lambda, super calls the base onBackPressed and skips this class's
                // override, so the screen closes without the end-stream dialog.
                super.onBackPressed()
            }
        }
        // Pass-through
        else publishService?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A fully expanded sheet is closed first. The close button is visible only until
        // StreamJoinTask hides it, so before going live Back leaves the screen, and afterwards it
        // asks to end the stream.
        if (bottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        } else if (findViewById<ImageView>(R.id.btnClose).visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            confirmEndStream()
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is cast to PublishServiceBinder, and the preview and this activity are
            // handed to the service as soon as it connects.
            publishService = (service as PublishLivestreamService.PublishServiceBinder).service
            publishService!!.attachView(findViewById<TextureView>(R.id.preview), this@AdminLiveStreamActivity)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // After a disconnect the field is null, so the next onResume binds again.
            publishService = null
        }
    }

    private fun bindPublishService() {
        var alreadyRunning = false
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        //Check if service is running, start it otherwise
        try {
            // The running-services list is searched by class name. A NullPointerException during
            // the search is swallowed and counts as not running, which leads to a start.
            for (list in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (list.service.className == PublishLivestreamService::class.java.name) {
                    alreadyRunning = true
                }
            }
        } catch (ignored: NullPointerException) {
        }

        if (!alreadyRunning) {
            // Starting the service before binding lets it outlive the binding until onDestroy
            // calls stopService. BIND_IMPORTANT asks the system to rank the service with this
            // foreground activity.
            startService(serviceIntent)
        }
        bindService(serviceIntent, serviceConnection, Context.BIND_IMPORTANT)
    }

    override fun onViewerCountChanged(count: Int) {
        // Shows the count as plain digits, so 12 viewers display as "12".
        findViewById<TextView>(R.id.numViewers).text = count.toString()
    }
}
