/*
 * Runs the viewer side of a live stream: it plays the host's stream, shows live comments, and lets
 * a logged-in viewer ask to join on camera as a guest. onCreate wires the views, the request
 * bottom sheet and a five-second countdown, then starts StreamInfoTask. That task loads the first
 * listed stream, subscribes to it with retries, and picks the layout: not started (polled every 10
 * s through the shared handler), a members-only gate, or playback. Later "livestream-updated"
 * messages in handleMessage refresh the same flags and UI. When the server marks this user as the
 * pending guest, the sheet opens, the countdown runs, and the preview surface then binds
 * PublishLivestreamService to publish the camera.
 */
package com.veltavo.android.livestream

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.Camera
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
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

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.veltavo.android.LoginSignupActivity
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.exclusive.ExclusiveInfoActivity
import com.veltavo.android.util.PrefsStore
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.android.model.User
import com.veltavo.android.model.UserEntry
import com.veltavo.android.model.LiveStreamParser
import com.veltavo.android.model.UserParser
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.DetectKeyboardRelativeLayout
import com.veltavo.gherbo.R
import com.veldano.streaming.event.R5ConnectionEvent
import com.veldano.streaming.view.R5VideoView

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_client_livestream.*

import org.json.JSONObject

class ClientLiveStreamActivity : StreamingCommentActivity(), TextureView.SurfaceTextureListener,
    DetectKeyboardRelativeLayout.KeyboardVisibilityListener {

    inner class StubUserTask : AsyncTask<Void, Void, User>() {
        override fun doInBackground(vararg params: Void?): User? {
            throw AbstractMethodError()
        }
    }

    /**
     * Deletes the current user's live request for liveStream, which must already be set. On
     * success it resets the button text and clears the stored request, so findOwnLiveRequest
     * returns null afterwards.
     */
    inner class EndLiveTask(private val callback: (() -> Unit)?) : AsyncTask<Void, Void, Void>() {
        private var error: MySeatApiException? = null


        override fun doInBackground(vararg params: Void?): Void? {
            try {
                // A failure is kept in error rather than thrown, so onPostExecute on the UI thread
                // can decide what to show.
                MySeatApi.getInstanceWithTask(this@ClientLiveStreamActivity, this).deleteLiveRequest(liveStream!!.id)
            }
            catch (e: MySeatApiException) {
                error = e
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // Clearing the field marks the task as finished, so later cancel calls do not target
            // it.
            endLiveTask = null

            if (error == null) {
                btnRequestGoLive.text = getString(R.string.request_to_go_live)
                PrefsStore.clearLiveRequest(this@ClientLiveStreamActivity)
            }

            // The callback runs whether the delete succeeded or failed.
            callback?.invoke()
        }
    }

    /**
     * Sends a request to go live on the current stream. On success the button switches to
     * cancelling and the request is saved locally. On failure the button is restored and the
     * server's message is shown.
     */
    inner class GoLiveRequestTask : AsyncTask<Void, Void, Void>() {
        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): Void? {
            // Both calls share one try block, so an exception from either one skips saving the
            // request.
            try {
                MySeatApi.getInstanceWithTask(this@ClientLiveStreamActivity, this).currentUser
                MySeatApi.getInstanceWithTask(this@ClientLiveStreamActivity, this).createLiveRequest(liveStream!!.id)
            }
            catch (e: MySeatApiException) {
                error = e
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            goLiveRequestTask = null

            if (error == null) {
                btnRequestGoLive.background = ContextCompat.getDrawable(this@ClientLiveStreamActivity, R.drawable.bg_rounded_button_red)
                btnRequestGoLive.text = getString(R.string.cancel_live_request)
                // The saved entry pairs the stream id with the current user, and
                // findOwnLiveRequest later matches on exactly these two ids.
                PrefsStore.saveLiveRequest(this@ClientLiveStreamActivity,
                    UserEntry(liveStream!!.id, MySeatApi.getInstance(this@ClientLiveStreamActivity).currentUser))
            }
            else {
                btnRequestGoLive.background = ContextCompat.getDrawable(this@ClientLiveStreamActivity, R.drawable.bg_rounded_button_red)
                btnRequestGoLive.text = getString(R.string.request_to_go_live)

                AlertDialog.Builder(this@ClientLiveStreamActivity)
                    .setMessage(error!!.message).setCancelable(false).setPositiveButton("OK", DialogCancelListener)
                    .create().show()
            }
        }
    }

    /**
     * Loads the stream and its connection details off the UI thread. retryOnFailure picks what
     * happens on error: true schedules another run in 10 s, and false shows the error dialog
     * through onError.
     */
    inner class StreamInfoTask(private val retryOnFailure: Boolean = false) : AsyncTask<Void, Void, Void>() {
        private var error: MySeatApiException? = null
        /**
         * Counts subscribe calls for this task instance only; each new task starts again from
         * zero.
         */
        private var attempts = 0

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val streams = MySeatApi.getInstanceWithTask(this@ClientLiveStreamActivity, this)
                    .getLiveStreams(GameConfig.getVersionCode(this@ClientLiveStreamActivity), useTestChannel)

                // Only the first listed stream is used. On a null or empty list the task returns
                // with no error and leaves liveStream as it was. onPostExecute then shows the
                // not-started state if no stream is set.
                if (streams != null && streams.isNotEmpty()) {
                    this@ClientLiveStreamActivity.liveStream = streams[0]
                    this@ClientLiveStreamActivity.streamTopic = this@ClientLiveStreamActivity.liveStream!!.publishName
                }
                else {
                    return null
                }

                // The subscribe response supplies scope and serverAddress, which connectToServer
                // needs. When all attempts fail, the result is null, error is set, and both fields
                // keep their old values.
                val response = fetchStreamInfo()

                if (response != null) {
                    scope = response.getString("scope")
                    serverAddress = response.getString("serverAddress")
                }
            }
            catch (e: MySeatApiException) {
                error = e
            }

            return null
        }

        // Retries the subscribe call up to eight times, pausing between attempts
        private fun fetchStreamInfo(): JSONObject? {
            // attempts rises before every call. Calls 1 to 7 sleep 1.5 s and recurse, and the
            // eighth failure stores the error. That gives at most eight calls and about 10.5 s of
            // waiting, all on the background thread.
            attempts++

            return try {
                MySeatApi.getInstanceWithTask(this@ClientLiveStreamActivity, this).subscribeStream(
                    liveStream!!.scope, streamTopic + "_1")
            }
            catch (e: MySeatApiException) {
                if (attempts < 8) {
                    Thread.sleep(1500)
                    fetchStreamInfo()
                }
                else {
                    error = e
                    null
                }
            }
        }

        override fun onPostExecute(result: Void?) {
            // The field is cleared and the spinner hidden on every outcome, before branching on
            // the result.
            streamInfoTask = null

            val progress = findViewById<ProgressBar>(R.id.progress)
            progress.visibility = View.GONE

            if (error != null) {
                if (retryOnFailure) {
                    scheduleStreamRetry()
                }
                else {
                    onError(error!!)
                }

                // Returns so that no playback or button state changes after an error.
                return
            }

            // A missing stream, topic or scope, or a stream that is not live, shows the "none"
            // message and polls again after 10 s.
            if (liveStream == null || !liveStream!!.isLive || streamTopic == null || scope == null) {
                notStartedLayout.visibility = View.VISIBLE
                txtNotStarted.text = getString(R.string.text_live_stream_none)

                scheduleStreamRetry()

                return
            }

            // These flags are copied into fields because handleMessage and onActivityResult read
            // them later. bufferTime falls back to the stored preference when the stream gives
            // none.
            this@ClientLiveStreamActivity.membersOnly = liveStream!!.isMembersOnly
            this@ClientLiveStreamActivity.commentsEnabled = liveStream!!.isCommentsEnabled
            viewerCount = liveStream!!.viewerCount
            this@ClientLiveStreamActivity.goLiveRequestsEnabled = liveStream!!.goLiveRequestsEnabled
            bufferTime = liveStream!!.bufferTime ?: PrefsStore.getLivestreamBufferTime()

            notStartedLayout.visibility = View.GONE

            if (this@ClientLiveStreamActivity.membersOnly) {
                // Without membership the gate is shown and the method returns, so the go-live
                // controls and guest handling below are skipped for now.
                if (!MySeatApi.getInstance(this@ClientLiveStreamActivity).membershipStatus.first) {
                    showMembersOnlyLayout()
                    startCredentialsTask()

                    return
                }
                else {
                    startStreamPlayback()

                    val membersOnlyMarker = findViewById<LinearLayout>(R.id.membersOnlyMarker)
                    membersOnlyMarker.visibility = View.VISIBLE
                }
            }
            else {
                startStreamPlayback()
            }

            if (goLiveRequestsEnabled) {
                btnRequestGoLive.visibility = View.VISIBLE
                txtLiveRequestsDisabled.visibility = View.GONE
            }
            else {
                btnRequestGoLive.visibility = View.GONE
                txtLiveRequestsDisabled.visibility = View.VISIBLE
            }

            // A request saved for this stream and user is deleted when the stream loads, so the
            // button begins in its request state.
            if (findOwnLiveRequest() != null) {
                endLiveTask?.cancel(true)
                endLiveTask = EndLiveTask(null)
                endLiveTask!!.execute()
            }

            // If the stream already has a guest, that guest's video starts. Otherwise any guest
            // stream this activity was starting or hosting is stopped.
            if (liveStream!!.goLiveCurrentUser != null) {
                startStream(liveStream!!.goLiveCurrentUser!!)
            }
            else if (startingStream || hostActive) {
                onStreamStopped()
            }
        }
    }

    /**
     * Non-null while the publish service is bound; onStreamStopped and onDestroy use it as the
     * sign to unbind and stop the service.
     */
    var publishService: PublishLivestreamService? = null

    /**
     * Created in onCreate and used to start, bind and stop the same service.
     */
    private var serviceIntent: Intent? = null
    /**
     * The front camera opened when the sheet expands. It is released when the countdown finishes,
     * in stopLiveStream and in onDestroy.
     */
    private var panelPreviewCamera: Camera? = null

    /**
     * Both values come from the subscribe response. connectToServer dereferences them with !!, so
     * it may run only after a successful StreamInfoTask.
     */
    private var serverAddress: String? = null
    private var scope: String? = null
    private var membersOnly = false
    /**
     * Each task field holds the running instance and is nulled in its onPostExecute; callers
     * cancel the old instance before replacing it.
     */
    var streamInfoTask: StreamInfoTask? = null
    private var goLiveRequestTask: GoLiveRequestTask? = null
    var endLiveTask: EndLiveTask? = null
    private var stubTask: StubUserTask? = null
    /**
     * Assigned in onCreate; the !! uses elsewhere rely on that having happened.
     */
    var sheetBehavior: BottomSheetBehavior<View>? = null
    var countdownTimer: CountDownTimer? = null
    /**
     * Kept current by panelPreview's listener. The panel camera is only opened once this is
     * non-null.
     */
    private var panelTexture: SurfaceTexture? = null
    private var commentsEnabled = true
    private var goLiveRequestsEnabled = true

    /**
     * One handler carries the stream retry; removeCallbacksAndMessages(null) drops everything
     * posted, so at most one retry is pending.
     */
    val handler = Handler()

    private var serviceConnection = PublishServiceConnection(this)

    /**
     * Hides the panel at once with no animation, unlike togglePanel, and resets the arrow so the
     * next toggle opens it.
     */
    private fun hidePanel () {
        val panelItems = findViewById<LinearLayout>(R.id.panelItems)
        panelItems.visibility = View.GONE
        // isPanelExpanded tracks whether the panel is open; togglePanel reads it to pick a
        // direction.
        isPanelExpanded = false

        val btnTogglePanel = findViewById<ImageView>(R.id.btnTogglePanel)
        btnTogglePanel.setImageDrawable(getDrawable(R.drawable.ic_up_arrow_circle))
    }

    private fun connectToServer() {
        setupStream(serverAddress!!, scope!!)
    }

    /**
     * Starts the service only when it is not already in the running list, then always binds. A
     * NullPointerException while scanning is ignored, so the service is treated as not running.
     */
    private fun startPublishService() {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        var isRunning = false
        try {
            for (serviceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceInfo.service.className == PublishLivestreamService::class.java.name) {
                    isRunning = true
                }
            }
        }
        catch (e: NullPointerException) {}

        if (!isRunning) {
            startService(serviceIntent)
        }

        bindService(serviceIntent, serviceConnection, Context.BIND_IMPORTANT)
    }

    /**
     * Stretches the preview twice as tall around a pivot a quarter of the way down the screen. For
     * a 1920 px screen the pivot is at y = 480. surfaceTexture must already be set by
     * onSurfaceTextureAvailable.
     */
    fun startPublishingFor(streamName: String, serverAddress: String, scope: String) {
        val scaleMatrix = Matrix()
        val metrics = ScreenMetrics.getInstance(this)
        scaleMatrix.setScale(1f, 2.0f, 0f, (metrics.height / 4).toFloat())

        preview.setTransform(scaleMatrix)

        val connectionListener = StreamConnectionListener(this)
        // The published name uses the same "_1" suffix that viewers subscribe to.
        publishService!!.startPublishing(streamName + "_1", surfaceTexture!!, connectionListener, serverAddress, scope)
    }

    /**
     * Returns the stored request only when it belongs to the loaded stream and to the logged-in
     * user. With no stream loaded, or after the request is cleared, it returns null.
     */
    fun findOwnLiveRequest() : UserEntry? {
        val request = PrefsStore.getLiveRequest(this)

        if (request != null && liveStream != null && request.id == liveStream!!.id && request.user.id == MySeatApi.getInstance(this).userId) {
            return request
        }

        return null
    }

    /**
     * Replaces any pending retry with one that runs 10 s later. It cancels a running
     * StreamInfoTask and starts a new one with retryOnFailure set, so failures keep polling every
     * 10 s.
     */
    private fun scheduleStreamRetry() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (streamInfoTask != null) {
                    streamInfoTask!!.cancel(true)
                }

                streamInfoTask = StreamInfoTask(true)
                streamInfoTask!!.execute()
            }
        }, 10000)
    }

    /**
     * Shown when the countdown ends. bindUserHeader with the current user makes the camera preview
     * visible. If the preview's surface already exists, its listener will not fire again, so
     * onSurfaceTextureAvailable is called directly to start publishing.
     */
    private fun showPreviewPanel() {
        val bottomVideoContainer = findViewById<RelativeLayout>(R.id.bottomVideoContainer)
        bottomVideoContainer.visibility = View.VISIBLE

        preview.visibility = View.VISIBLE
        btnClosePreview.visibility = View.VISIBLE
        userInfoContainer.visibility = View.GONE

        val client = MySeatApi.getInstance(this)
        bindUserHeader(client.currentUser)

        if (preview.isAvailable) {
            onSurfaceTextureAvailable(surfaceTexture!!, preview.width, preview.height)
        }
    }

    /**
     * Order matters here: connectToServer creates stream through setupStream, and only then can
     * the view attach to it and playback start. The count shown is the loaded viewerCount plus
     * one.
     */
    private fun startStreamPlayback() {
        clearComments()

        connectToServer()

        blurredFrame.visibility = View.GONE
        clientVideoView.attachStream(stream)
        onViewerCountChanged(viewerCount + 1)

        playStream()
    }

    /**
     * A stream that ended always schedules a poll for the next one.
     */
    private fun showStreamEnded() {
        showNotStarted(true)
    }

    /**
     * Stops and drops the main stream and hides all playback, panel and guest views. retry is true
     * when the stream ends, and false from onError, where the dialog decides what happens next.
     */
    private fun showNotStarted(retry: Boolean) {
        stream?.stop()
        stream = null

        // Resetting most things
        membersOnlyLayout.visibility = View.GONE
        setCommentsVisible(false)

        notStartedLayout.visibility = View.VISIBLE
        txtNotStarted.text = getString(R.string.text_live_stream_ended)
        numViewers.visibility = View.GONE
        numViewersIcon.visibility = View.GONE

        lowBandwidth.visibility = View.GONE
        hidePanel()
        hideLowBandwidth()
        secondaryStream?.stop()

        preview.visibility = View.GONE
        bottomVideoContainer.visibility = View.GONE
        clientVideoView2.visibility = View.GONE

        btnClosePreview.visibility = View.GONE
        userInfoContainer.visibility = View.GONE

        // Marks that there is no active subscription.
        subscribed = false

        if (retry) {
            scheduleStreamRetry()
        }
    }

    private fun playStream() {
        stream?.play("${streamTopic}_1")
    }

    /**
     * The subscribe sample rate is applied after the superclass sets up stream, which the !!
     * relies on.
     */
    override fun setupStream(serverAddress: String, scope: String) {
        super.setupStream(serverAddress, scope)

        stream!!.audioController.sampleRate = PrefsStore.getLivestreamSubscribeSampleRate()
    }

    /**
     * Permissions are checked one at a time: audio first with code 6, then camera with code 2.
     * onRequestPermissionsResult calls this method again after each grant, so the confirm dialog
     * appears only once both are granted.
     */
    private fun requestGoLive() {
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 6)
            return
        }
        else if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 2)
            return
        }

        AlertDialog.Builder(this).setTitle(R.string.confirm)
            .setMessage(R.string.confirm_request_go_live)
            .setPositiveButton(R.string.send_request) { di, i ->
                btnRequestGoLive.background = ContextCompat.getDrawable(this, R.drawable.btn_charcoal_disabled_20dp)
                btnRequestGoLive.text = getString(R.string.requesting_live)

                goLiveRequestTask?.cancel(true)
                goLiveRequestTask = GoLiveRequestTask()
                goLiveRequestTask!!.execute()
            }.setNegativeButton(R.string.cancel, null)
            .create().show()
    }

    /**
     * The container is always shown. Either the input row with the comment list, or the disabled
     * row, is visible depending on canComment.
     */
    private fun updateCommentRows(canComment: Boolean) {
        commentContainer.visibility = View.VISIBLE
        commentRowEnabled.visibility = if (!canComment) View.GONE else View.VISIBLE
        commentsRecycler.visibility = if (!canComment) View.GONE else View.VISIBLE
        commentRowDisabled.visibility = if (!canComment) View.VISIBLE else View.GONE
    }

    private fun setCommentsVisible(visible: Boolean) {
        commentContainer.visibility = if (visible) View.VISIBLE else View.GONE
        commentsRecycler.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showMembersOnlyLayout() {
        val membersOnlyLayout = findViewById<RelativeLayout>(R.id.membersOnlyLayout)
        membersOnlyLayout.visibility = View.VISIBLE
        commentContainer.visibility = View.GONE

        hidePanel()
        onViewerCountChanged(viewerCount)
    }

    /**
     * The viewer count is shown only when the logging setting is on.
     */
    private fun updateViewerCountVisibility() {
        if (GameConfig.isLoggingEnabled(this)) {
            numViewers.visibility = View.VISIBLE
            numViewersIcon.visibility = View.VISIBLE
        }
        else {
            numViewers.visibility = View.GONE
            numViewersIcon.visibility = View.GONE
        }
    }

    /**
     * Cancels the guest flow. countdownTimer must have been created in onCreate.
     */
    private fun stopLiveStream() {
        countdownTimer!!.cancel()
        // A cancelled countdown never reaches onFinish, which releases the panel's camera, so it is
        // released here.
        panelPreviewCamera?.release()
        panelPreviewCamera = null
        subscribeTask?.cancel(true)
        editTask?.cancel(true)
        endLiveTask?.cancel(true)

        // An empty go_live_pending_user_id is sent to clear the pending guest on the stream, and
        // then the live request itself is deleted.
        val params = ArrayList<Pair<String,String?>>()
        params.add(Pair("go_live_pending_user_id", ""))

        editTask = EditLiveStreamTask(params, null, null)
        editTask!!.execute()

        endLiveTask = EndLiveTask(null)
        endLiveTask!!.execute()
    }

    /**
     * The overlay is resized on every change; the visible flag is not used.
     */
    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        this.resizeOverlay(findViewById(R.id.mainOverlayContainer) as RelativeLayout)
    }

    /**
     * Only "livestream-updated" events are handled here, and other events end after the superclass
     * sees them. Stream fields are updated on the calling thread, and every view change runs
     * inside runOnUiThread.
     */
    override fun handleMessage(json: JSONObject) {
        super.handleMessage(json)

        if (!json.has("event")) {
            return
        }

        when (json.getString("event")) {
            "livestream-updated" -> {
                val dataJSON = json.getJSONObject("data")
                liveStream = LiveStreamParser.parse(dataJSON)

                membersOnly = liveStream!!.isMembersOnly
                commentsEnabled = liveStream!!.isCommentsEnabled
                goLiveRequestsEnabled = liveStream!!.goLiveRequestsEnabled
                bufferTime = liveStream!!.bufferTime ?: PrefsStore.getLivestreamBufferTime()

                runOnUiThread {
                    updateCommentRows(this@ClientLiveStreamActivity.commentsEnabled)

                    // Members-only without membership stops playback and shows the gate. A guest
                    // stream that was starting is stopped as well.
                    if (membersOnly) {
                        if (!MySeatApi.getInstance(this).membershipStatus.first) {
                            stream?.stop()
                            showMembersOnlyLayout()

                            val membersOnlyMarker = findViewById<LinearLayout>(R.id.membersOnlyMarker)
                            membersOnlyMarker.visibility = View.GONE
                            setCommentsVisible(false)
                            hidePanel()

                            numViewers.visibility = View.GONE
                            numViewersIcon.visibility = View.GONE

                            if (startingStream) {
                                startingStream = false
                                secondaryStream?.stop()
                                onStreamStopped()
                            }
                        }
                        else {
                            val membersOnlyMarker = findViewById<LinearLayout>(R.id.membersOnlyMarker)
                            membersOnlyMarker.visibility = View.VISIBLE
                        }
                    }
                    else {
                        // allowComments is set once the main stream reports START_STREAMING. When
                        // it is false, the stream is reconnected and played, which covers a stream
                        // that has just stopped being members-only.
                        if (allowComments) {
                            val membersOnlyMarker = findViewById<LinearLayout>(R.id.membersOnlyMarker)
                            membersOnlyMarker.visibility = View.GONE
                        }
                        else {
                            membersOnlyLayout.visibility = View.GONE
                            blurredFrame.visibility = View.GONE

                            updateViewerCountVisibility()

                            connectToServer()
                            clientVideoView.attachStream(stream)
                            playStream()
                        }

                        // A guest stream starts only when one is not already starting and the
                        // guest is someone else; this user's own video goes through the countdown
                        // path instead.
                        if (dataJSON.has("go_live_current_user") && !dataJSON.isNull("go_live_current_user") && !startingStream) {
                            val user = UserParser.parse(dataJSON.getJSONObject("go_live_current_user"))

                            if (user.id != MySeatApi.getInstance(this).userId) {
                                this@ClientLiveStreamActivity.startStream(user)
                            }
                        }
                    }

                    if (goLiveRequestsEnabled) {
                        btnRequestGoLive.visibility = View.VISIBLE
                        txtLiveRequestsDisabled.visibility = View.GONE

                        // The button offers cancelling only when this user has a saved request and
                        // the stream is live.
                        if (this@ClientLiveStreamActivity.findOwnLiveRequest() != null) {
                            if (liveStream!!.isLive) {
                                btnRequestGoLive.text = getString(R.string.cancel_live_request)
                            }
                            else {
                                btnRequestGoLive.text = getString(R.string.request_to_go_live)
                            }
                        }
                        else {
                            btnRequestGoLive.text = getString(R.string.request_to_go_live)
                        }
                    }
                    else {
                        btnRequestGoLive.visibility = View.GONE
                        txtLiveRequestsDisabled.visibility = View.VISIBLE
                    }

                    // A stream that is no longer live switches to the ended layout and polls
                    // again.
                    if (!liveStream!!.isLive) {
                        showStreamEnded()
                    }

                    // When the server names this user as the pending guest, and nothing is already
                    // hosting or starting, the sheet expands. Expanding opens the front camera in
                    // onStateChanged, and after the 5 s countdown onFinish shows the preview and
                    // starts publishing.
                    if (dataJSON.has("go_live_pending_user_id") && !dataJSON.isNull("go_live_pending_user_id")) {
                        val id = dataJSON.getLong("go_live_pending_user_id")

                        if (id == MySeatApi.getInstance(this).userId && !hostActive && !startingStream) {
                            hostActive = true

                            sheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                            countdownTimer!!.start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the text changes here; visibility is handled by updateViewerCountVisibility and
     * showNotStarted.
     */
    override fun onViewerCountChanged(newCount: Int) {
        numViewers.text = newCount.toString()
    }

    override fun onStreamStopped() {
        // Restores the stream's buffer time to the current setting once a guest stream ends, when
        // the main stream has not ended before it.
        stream?.connection?.configuration?.bufferTime = bufferTime
        bottomVideoContainer.visibility = View.GONE
        userInfoContainer.visibility = View.GONE
        clientVideoView2.visibility = View.GONE
        preview.visibility = View.GONE
        btnClosePreview.visibility = View.GONE

        // The service is unbound and stopped only while bound, and the field is cleared afterwards
        // so onDestroy does not unbind a second time.
        if (publishService != null) {
            unbindService(serviceConnection)
            stopService(serviceIntent)
            publishService = null
        }

        Log.i(ClientLiveStreamActivity::class.java.toString(), "STREAM 1 BUFFER TIME = " + stream?.connection?.configuration?.bufferTime)
    }

    /**
     * lowBandwidth belongs to the main stream and is driven by the NET_STATUS messages in
     * onConnectionEvent. lowBandwidth2 belongs to the second video and is driven by the bandwidth
     * callbacks below.
     */
    fun hideLowBandwidth() {
        lowBandwidth.visibility = View.GONE
    }

    fun showLowBandwidth() {
        lowBandwidth.visibility = View.VISIBLE
    }

    override fun onBandwidthLow() {
        lowBandwidth2.visibility = View.VISIBLE
    }

    override fun onBandwidthRecovered() {
        lowBandwidth2.visibility = View.GONE
    }

    /**
     * Shows the lower video area. The current user gets the local camera preview, and any other
     * user gets clientVideoView2.
     */
    override fun bindUserHeader(user: User) {
        super.bindUserHeader(user)

        bottomVideoContainer.visibility = View.VISIBLE

        if (user.id == MySeatApi.getInstance(this).userId) {
            preview.visibility = View.VISIBLE
        }
        else {
            clientVideoView2.visibility = View.VISIBLE
        }

        userInfoContainer.visibility = View.VISIBLE
    }

    /**
     * Returns the lower view, the same one bindUserHeader shows for another user's stream.
     */
    override fun getVideoView(): R5VideoView {
        return clientVideoView2
    }

    /**
     * Collapsing rotates the arrow 0 to 180 degrees and slides the container down by panelItems'
     * measured height, then hides panelItems at the end. Expanding shows panelItems at the start,
     * rotates the arrow 360 to 180 degrees and slides the container up from that height to 0. With
     * a measured height of 240 px, the slide covers 0 to 240 px over 500 ms.
     */
    fun togglePanel() {
        val ANGLE_DOWN = 180f
        val ANGLE_UP = 360f
        val PIVOT = Animation.RELATIVE_TO_SELF
        val OFFSET = 0.5f

        if (isPanelExpanded) {
            val rotateAnimation = RotateAnimation(0f, ANGLE_DOWN, PIVOT, OFFSET, PIVOT, OFFSET)
            rotateAnimation.interpolator = LinearInterpolator()
            rotateAnimation.duration = 500
            rotateAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    btnTogglePanel.clearAnimation()
                    btnTogglePanel.setImageDrawable(getDrawable(R.drawable.ic_up_arrow_circle))
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })

            val height = panelItems.measuredHeight.toFloat()
            val hideTranslateAnimation = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.ABSOLUTE,
                0f,
                TranslateAnimation.ABSOLUTE,
                height)
            hideTranslateAnimation.duration = 500
            hideTranslateAnimation.interpolator = AccelerateDecelerateInterpolator()
            hideTranslateAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    panelItems.clearAnimation()
                    panelItems.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })

            abovePanelContainer.startAnimation(hideTranslateAnimation)
            btnTogglePanel.startAnimation(rotateAnimation)
        }
        else {
            val rotateAnimation = RotateAnimation(ANGLE_UP, ANGLE_DOWN, PIVOT, OFFSET, PIVOT, OFFSET)
            rotateAnimation.interpolator = LinearInterpolator()
            rotateAnimation.duration = 500
            rotateAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    btnTogglePanel.clearAnimation()
                    btnTogglePanel.setImageDrawable(getDrawable(R.drawable.ic_up_arrow_circle_flipped))
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })

            val height = panelItems.measuredHeight.toFloat()
            val showTranslateAnimation = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.ABSOLUTE,
                height,
                TranslateAnimation.ABSOLUTE,
                0f)
            showTranslateAnimation.duration = 500
            showTranslateAnimation.interpolator = AccelerateDecelerateInterpolator()
            showTranslateAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    panelItems.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    panelItems.clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })

            abovePanelContainer.startAnimation(showTranslateAnimation)
            btnTogglePanel.startAnimation(rotateAnimation)
        }

        // The flag flips as soon as the animations start, not when they end, so a quick second tap
        // reverses direction.
        isPanelExpanded = !isPanelExpanded
    }

    /**
     * Shows the error layout with no automatic retry. Retry clears pending polls and runs a
     * StreamInfoTask without the retry flag, so another failure brings this dialog back. The
     * negative button only dismisses, and dismissing does not trigger the cancel listener, so
     * polling stops. Backing out cancels the dialog and resumes polling.
     */
    override fun onError(exception: Throwable) {
        showNotStarted(false)
        txtNotStarted.text = getString(R.string.ioexception_message)

        val builder = AlertDialog.Builder(this).setTitle("Error").setMessage(exception.message)
            .setPositiveButton(R.string.btn_retry) { di, i ->
                handler.removeCallbacksAndMessages(null)

                streamInfoTask?.cancel(true)
                streamInfoTask = StreamInfoTask()
                streamInfoTask!!.execute()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setOnCancelListener { scheduleStreamRetry() }

        // The dialog is shown only while the activity is still alive.
        if (!isFinishing && !isDestroyed) {
            builder.show()
        }
    }

    /**
     * 150 is the login screen and 11699 the subscription screen. If the user now has membership on
     * a members-only stream that is not yet playing, the gate is removed, playback starts, and the
     * guest stream is resumed or stopped to match liveStream.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 150 || requestCode == 11699) {
            if (MySeatApi.getInstance(this).membershipStatus.first && !allowComments && membersOnly) {
                setCommentsVisible(commentsEnabled)

                val membersOnlyMarker = findViewById<LinearLayout>(R.id.membersOnlyMarker)
                membersOnlyMarker.visibility = View.VISIBLE

                membersOnlyLayout.visibility = View.GONE
                blurredFrame.visibility = View.GONE

                updateViewerCountVisibility()

                connectToServer()
                clientVideoView.attachStream(stream)
                playStream()

                if (liveStream!!.goLiveCurrentUser != null) {
                    startStream(liveStream!!.goLiveCurrentUser!!)
                }
                else if (startingStream) {
                    startingStream = false

                    onStreamStopped()
                }
            }
        }
    }

    /**
     * START_STREAMING enables comments, refreshes the UI on the UI thread and starts the comment
     * list and credentials task. NET_STATUS messages end the stream or toggle the low-bandwidth
     * banner. DISCONNECTED and CLOSE only disable comments.
     */
    override fun onConnectionEvent(event: R5ConnectionEvent) {
        if (event.name == R5ConnectionEvent.START_STREAMING.name) {
            allowComments = true
            Log.i(ClientLiveStreamActivity::class.java.toString(), "STREAM 1 BUFFER TIME = " + stream!!.connection.configuration.bufferTime)

            runOnUiThread {
                notStartedLayout.visibility = View.GONE

                updateViewerCountVisibility()
                updateCommentRows(this@ClientLiveStreamActivity.commentsEnabled)
            }

            setupRecycler(commentsRecycler)
            startCredentialsTask()
        }
        else if (event.name == R5ConnectionEvent.NET_STATUS.name) {
            if (event.message == "NetStream.Play.UnpublishNotify") {
                allowComments = false

                runOnUiThread { showStreamEnded() }
            }
            else if (event.message == "NetStream.Play.SufficientBW.Video") {
                runOnUiThread { hideLowBandwidth() }
            }
            else if (event.message == "NetStream.Play.InSufficientBW.Video") {
                runOnUiThread { showLowBandwidth() }
            }
        }
        else if (event.name == R5ConnectionEvent.DISCONNECTED.name
            || event.name == R5ConnectionEvent.CLOSE.name) {
            allowComments = false
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_client_livestream)

        progress.visibility = View.VISIBLE
        userInfoContainer.visibility = View.GONE

        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        clientVideoView.showDebugView(isDebugLogging)
        clientVideoView2.showDebugView(isDebugLogging)

        // Five seconds with 100 ms ticks. The label shows whole seconds left plus one: 4300 ms
        // gives 5, and 900 ms gives 1.
        countdownTimer = object : CountDownTimer(5000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                countdown.text = (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1).toString()
            }

            // When the countdown ends, the sheet is hidden and the panel camera released before
            // the publishing preview is shown.
            override fun onFinish() {
                sheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                panelPreviewCamera?.stopPreview()
                panelPreviewCamera?.release()
                panelPreviewCamera = null

                showPreviewPanel()
            }
        }

        // Keeps panelTexture current. Returning true from onSurfaceTextureDestroyed lets the
        // texture be released.
        panelPreview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                panelTexture = surface
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                panelTexture = surface
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                panelTexture = surface
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
        }

        // Peek height 0, hideable and hidden, so the sheet stays fully off screen until
        // handleMessage expands it.
        sheetBehavior = BottomSheetBehavior.from(requestAcceptedPanel)

        sheetBehavior!!.setPeekHeight(0)
        sheetBehavior!!.setHideable(true)

        sheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)

        sheetBehavior!!.setBottomSheetCallback((object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            // Reads the behavior's current state rather than newState. Dragging the sheet while
            // hosting cancels the guest flow. Expanding with a surface ready opens the front
            // camera for the panel preview.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (sheetBehavior!!.getState() == BottomSheetBehavior.STATE_DRAGGING && hostActive) {
                    hostActive = false

                    stopLiveStream()
                }

                if (sheetBehavior!!.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    if (panelTexture != null) {
                        panelPreviewCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT)
                        panelPreviewCamera!!.setDisplayOrientation(90)

                        val previewSize = panelPreviewCamera!!.parameters.previewSize

                        // The camera is rotated 90 degrees, so its width and height swap. scaleY
                        // is the long side over the short side and is always at least 1. For a
                        // 640x480 size, previewWidth 480 is less than 640, which gives 640/480,
                        // about 1.33.
                        val previewWidth = previewSize.height
                        val previewHeight = previewSize.width

                        val scaleY: Float

                        if (previewWidth.toFloat() >= previewHeight) {
                            scaleY = previewWidth.toFloat() / previewHeight
                        }
                        else {
                            scaleY = previewHeight.toFloat() / previewWidth
                        }

                        val scaleMatrix = Matrix()
                        // The stretch pivots 100 dp down the panel preview.
                        scaleMatrix.setScale(1f, scaleY, 0f, ScreenMetrics.dipToPixels(this@ClientLiveStreamActivity, 100f))
                        panelPreview.setTransform(scaleMatrix)

                        panelPreviewCamera!!.setPreviewTexture(panelTexture)
                        panelPreviewCamera!!.startPreview()
                    }
                }
            }
        }))

        btnClose.setOnClickListener((BackButtonClickListener(this)))
        // Opens the subscription screen and asks it to finish on subscribe; the result comes back
        // in onActivityResult with code 11699.
        btnSubscribe.setOnClickListener {
            val intent = Intent(this@ClientLiveStreamActivity, ExclusiveInfoActivity::class.java)
            intent.putExtra("FINISH_ON_SUBSCRIBE", true)

            startActivityForResult(intent, 11699)
        }

        btnPostComment.setOnClickListener{ postComment(btnComment as EditText) }
        btnTogglePanel.setOnClickListener{ togglePanel() }
        // A logged-in user either sends a new request or confirms deleting the saved one.
        // Otherwise a login prompt opens the login screen with code 150.
        btnRequestGoLive.setOnClickListener {
            if (MySeatApi.getInstance(this).isLoggedIn) {
                if (findOwnLiveRequest() == null) {
                    requestGoLive()
                }
                else {
                    AlertDialog.Builder(this).setTitle(R.string.confirm)
                        .setMessage(R.string.delete_live_request)
                        .setPositiveButton(R.string.delete_request) { di, i ->
                            endLiveTask?.cancel(true)
                            endLiveTask = EndLiveTask(null)
                            endLiveTask!!.execute()
                        }.setNegativeButton(R.string.cancel, null)
                        .create().show()
                }
            } else {
                AlertDialog.Builder(this).setTitle(R.string.login)
                        .setMessage(R.string.login_request_live)
                        .setPositiveButton(R.string.login){di, i ->
                            val intent = Intent(this, LoginSignupActivity::class.java)
                            intent.putExtra("requestCode", 1)
                            startActivityForResult(intent, 150)
                        }.setNegativeButton(R.string.cancel, null)
                        .create().show()
            }
        }

        btnClosePreview.setOnClickListener(LeaveButtonClickListener(this))

        // Declining hides the sheet and runs the same cleanup as dragging it away.
        cancelUser.setOnClickListener {
            hostActive = false
            sheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)

            stopLiveStream()
        }

        // Enter posts the comment on key up and consumes the event; every other key passes
        // through.
        btnComment.setOnKeyListener { view, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                postComment(btnComment as EditText)
                return@setOnKeyListener true
            }

            return@setOnKeyListener false
        }

        labelTest.visibility = if (useTestChannel) View.VISIBLE else View.GONE

        // The streaming options touch listener is attached only when the intent marks the viewer
        // as admin.
        if (intent.getBooleanExtra("is_admin", false)) {
            content.setOnTouchListener(StreamingOptionsListener(this))
        }

        val futuraLight = Typeface.createFromAsset(assets, "fonts/futurabt-light-opentype.otf")
        val futuraBold = Typeface.createFromAsset(assets, "fonts/futurabt-bold-opentype.otf")
        val futuraMedium = Typeface.createFromAsset(assets, "fonts/futurabt-medium-opentype.otf")
        val futuraBook = Typeface.createFromAsset(assets, "fonts/futurabt-book-opentype.otf")

        txtMembersOnly.typeface = futuraLight
        txtCommentingDisabled.typeface = futuraLight
        btnSubscribe.typeface = futuraBold
        btnPostComment.typeface = futuraBold
        btnComment.typeface = futuraLight
        txtNotStarted.typeface = futuraLight
        btnRequestGoLive.typeface = futuraBold
        txtLiveRequestsDisabled.typeface = futuraLight
        txtAcceptedRequest.typeface = futuraBold
        txtStartSharingSoon.typeface = futuraBook
        labelTest.typeface = futuraBold

        // Measured up front so togglePanel has a measuredHeight to use as its slide distance.
        panelItems.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        content.setKeyboardVisibilityListener(this as DetectKeyboardRelativeLayout.KeyboardVisibilityListener)
        // When the preview surface becomes available, onSurfaceTextureAvailable starts the publish
        // service.
        preview.surfaceTextureListener = this
        Analytics.trackScreen("Livestream Client")

        serviceIntent = Intent(this, PublishLivestreamService::class.java)

        // The first load runs without the retry flag, so a failure goes to onError and shows the
        // dialog.
        streamInfoTask = StreamInfoTask()
        streamInfoTask!!.execute()
    }

    /**
     * Stops pending retries and tasks, unbinds and stops the service if it is still bound, and
     * releases the timer and the camera.
     */
    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacksAndMessages(null)

        streamInfoTask?.cancel(true)
        goLiveRequestTask?.cancel(true)
        endLiveTask?.cancel(true)
        if (stubTask != null) {
            throw NullPointerException()
        }

        if (publishService != null) {
            unbindService(serviceConnection)
            stopService(serviceIntent)
        }

        countdownTimer?.cancel()
        panelPreviewCamera?.release()
    }
    /**
     * Codes 6 and 2 match the audio and camera requests in requestGoLive. A grant calls
     * requestGoLive again so it can check the next permission; a denial ends the flow without the
     * confirm dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 6) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestGoLive()
            }
            else {
                val message = getString(R.string.permission_audio)
                org.jetbrains.anko.a.b(this, message)
            }

            return
        }
        else if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestGoLive()
            }
            else {
                val message = getString(R.string.permission_camera)
                org.jetbrains.anko.a.b(this, message)
            }

            return
        }
    }

    override fun onResume() {
        super.onResume()

        publishService?.pauseVideo(true)
    }

    override fun onStop() {
        super.onStop()

        publishService?.pauseVideo(false)
    }

    /**
     * Stores the surface for startPublishingFor, and starts and binds the service only while it is
     * not already bound.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceTexture = surface

        if (publishService == null) {
            startPublishService()
        }
    }

    /**
     * Acts only while the sheet is expanded, hiding it and cancelling the guest flow.
     */
    override fun clearPendingUser() {
        if (sheetBehavior!!.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)

            stopLiveStream()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
