/*
 * Provides the shared base for live-stream screens that play a remote video stream, show a chat
 * overlay and react to live events sent over MQTT. CredentialsTask gets identity credentials and
 * attaches a policy off the main thread, then connects mqttManager and subscribes to streamTopic.
 * Each message goes to handleMessage, which adds chat rows to comments, starts or stops the remote
 * stream through startStream and playRemoteStream, and forwards viewer counts. setupStream must
 * have created stream before playRemoteStream runs, because playRemoteStream dereferences it. The
 * AsyncTask inner classes each clear their own activity field in onPostExecute, and onDestroy
 * stops both streams, cancels every task and disconnects MQTT.
 */
package com.veltavo.android.livestream

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.AmazonClientException
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.iot.AWSIotClient
import com.amazonaws.services.iot.model.AttachPolicyRequest
import com.veltavo.android.LoginSignupActivity
import com.veltavo.android.admin.AdminLiveStreamActivity
import com.veltavo.android.model.ApiModel
import com.veltavo.android.model.Comment
import com.veltavo.android.model.CommentParser
import com.veltavo.android.model.LiveStream
import com.veltavo.android.model.User
import com.veltavo.android.model.UserParser
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.timeline.PostCommentTask
import com.veltavo.android.timeline.ResultListener
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.PrefsStore
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.android.util.prefs.LogoImageLoader
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import com.veldano.streaming.R5Connection
import com.veldano.streaming.R5Stream
import com.veldano.streaming.R5StreamProtocol
import com.veldano.streaming.config.R5Configuration
import com.veldano.streaming.event.R5ConnectionEvent
import com.veldano.streaming.event.R5ConnectionListener
import com.veldano.streaming.media.R5AudioController
import com.veldano.streaming.view.R5VideoView
import java.util.Date
import org.jetbrains.anko.AlertDialogBuilder
import org.json.JSONObject

/**
 * Subclasses provide the video view and the UI hooks declared abstract here. The listeners in this
 * class call every one of those hooks through runOnUiThread. The activity is itself the connection
 * listener for the primary stream and the ResultListener for PostCommentTask.
 */
abstract class StreamingCommentActivity :
    AppCompatActivity(),
    R5ConnectionListener,
    ResultListener {
    /**
     * The primary stream, created by setupStream with this activity as its listener.
     * playRemoteStream changes its buffer time, so it must be non-null by then.
     */
    var stream: R5Stream? = null
    /**
     * The stream played from a remote address by playRemoteStream and attached to getVideoView().
     * It has its own listener, and onDestroy stops it.
     */
    var secondaryStream: R5Stream? = null
    private var recyclerView: RecyclerView? = null

    var liveStream: LiveStream? = null

    protected var isPanelExpanded: Boolean = false
    protected var surfaceTexture: SurfaceTexture? = null
    private var inputMethodManager: InputMethodManager? = null
    protected var viewerCount: Int = 0

    /**
     * Built in onCreate but connected only after CredentialsTask succeeds. Until then it has no
     * session to subscribe or publish on.
     */
    protected var mqttManager: AWSIotMqttManager? = null
    /**
     * Each task field below holds the running task, is set back to null by that task's
     * onPostExecute, and is cancelled in onDestroy if still set.
     */
    private var credentialsTask: CredentialsTask? = null
    private var commentTask: PostCommentTask? = null
    var provisionsTask: PostLivestreamProvisionsTask? = null
    var subscribeTask: SubscribeRequestTask? = null
    var editTask: EditLiveStreamTask? = null
    /**
     * Set while a remote stream is being requested or played, so live updates do not start a
     * second one. It is cleared when the stream unpublishes or the server reports that no user is
     * live.
     */
    protected var startingStream: Boolean = false
    var hostActive: Boolean = false
    var isDebugLogging: Boolean = false
    var useTestChannel: Boolean = false
    /**
     * Gates handleMessage: a live user announced by the server starts playback only when this is
     * true.
     */
    var allowComments: Boolean = false
    /**
     * Set from the MQTT subscription callback, which runs off the UI thread. onDestroy reads it to
     * decide whether to unsubscribe.
     */
    protected var subscribed: Boolean = false
    /**
     * Last status reported by the MQTT connect callback. onDestroy unsubscribes only when this is
     * Connected.
     */
    private var mqttStatus: AWSIotMqttClientStatus? = null
    /**
     * Copied into the primary stream's configuration by setupStream. playRemoteStream later forces
     * both streams to 0.2.
     */
    protected var bufferTime: Float = 1f

    /**
     * The MQTT topic to subscribe to. It is also the prefix of the remote stream name in
     * startStream, so it must be set before either runs.
     */
    var streamTopic: String? = null

    /**
     * Holds every chat message received. Only the last five are ever bound, and it is changed only
     * on the UI thread.
     */
    protected val comments = ArrayList<Comment>()
    protected val commentAdapter = CommentAdapter()

    /**
     * Shows a sliding window of at most five rows over comments. A row is never removed from the
     * list, so the window always shows the newest ones.
     */
    protected inner class CommentAdapter : RecyclerView.Adapter<CommentViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): CommentViewHolder {
            val view = layoutInflater.inflate(R.layout.row_comment_streaming, parent, false)
            return CommentViewHolder(view)
        }

        // With 3 comments the count is 3; with 12 it is capped at 5.
        override fun getItemCount(): Int = if (comments.size <= 5) comments.size else 5

        // Rows map onto the tail of the list. With 8 comments, position 0 binds index 8 - 5 + 0 =
        // 3 and position 4 binds index 7, the newest.
        override fun onBindViewHolder(
            holder: CommentViewHolder,
            position: Int,
        ) {
            // Only the last five comments are shown
            val comment = comments[if (comments.size <= 5) position else comments.size - 5 + position]
            holder.bind(comment)

            // Only a full window of five rows fades its top, oldest row to half opacity.
            if (position == 0 && itemCount > 4) {
                holder.dim()
            }
        }
    }

    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder. bind dereferences them with !!, so the row
         * layout must contain every one of these ids.
         */
        private val usernameField: TextView? = itemView.findViewById(IngameR.id.username)
        private val commentField: TextView? = itemView.findViewById(IngameR.id.commentText)
        private val avatarView: ImageView? = itemView.findViewById(IngameR.id.avatar)
        private val verifiedIcon: ImageView? = itemView.findViewById(IngameR.id.member_checkmark)

        fun bind(comment: Comment) {
            val user = comment.user
            (
                if (user.picture != null) {
                    // Asks the picture for the image variant that best fits the avatar's laid-out
                    // width and height. Users without a picture get the bundled default avatar.
                    LogoImageLoader.withUrl(
                        this@StreamingCommentActivity,
                        user.picture.getBestImage(avatarView!!.layoutParams.width, avatarView!!.layoutParams.height).sourceURL,
                    )
                } else {
                    LogoImageLoader.withResource(this@StreamingCommentActivity, R.drawable.default_avatar)
                }
            ).loadInto(avatarView)
            usernameField!!.text = user.name
            commentField!!.text = comment.message
            // The typefaces are loaded from assets again on every bind, bold for the name and
            // light for the message.
            usernameField!!.typeface = Typeface.createFromAsset(assets, "fonts/futurabt-bold-opentype.otf")
            commentField!!.typeface = Typeface.createFromAsset(assets, "fonts/futurabt-light-opentype.otf")

            // Each branch sets visibility explicitly because holders are recycled. A reused row
            // would otherwise keep the previous user's badge. Verified users get a tinted badge,
            // members an untinted one, and everyone else none.
            if (user.isVerified) {
                verifiedIcon!!.visibility = View.VISIBLE
                DrawableTinter.tintImageView(this@StreamingCommentActivity, verifiedIcon, R.color.verified_check_mark)
            } else {
                if (user.isMember) {
                    verifiedIcon!!.visibility = View.VISIBLE
                } else {
                    verifiedIcon!!.visibility = View.GONE
                }
            }
        }

        fun dim() {
            itemView.alpha = 0.5f
        }
    }

    /**
     * Subclasses return the view that playRemoteStream attaches secondaryStream to.
     */
    abstract fun getVideoView(): R5VideoView

    /**
     * Fills the header views found by id in the activity layout with the same avatar, badge and
     * name rules as the comment rows. The name uses the light typeface here.
     */
    open fun bindUserHeader(user: User) {
        (
            if (user.picture != null) {
                LogoImageLoader.withUrl(
                    this,
                    user.picture.getBestImage(findViewById<ImageView>(IngameR.id.avatar).layoutParams.width, findViewById<ImageView>(IngameR.id.avatar).layoutParams.height).sourceURL,
                )
            } else {
                LogoImageLoader.withResource(this, R.drawable.default_avatar)
            }
        ).loadInto(findViewById<ImageView>(IngameR.id.avatar))
        if (user.isVerified) {
            findViewById<ImageView>(IngameR.id.member_checkmark)
                .apply {
                    visibility = View.VISIBLE
                    DrawableTinter.tintImageView(this@StreamingCommentActivity, this, R.color.verified_check_mark)
                }
        } else if (user.isMember) {
            findViewById<ImageView>(IngameR.id.member_checkmark).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(IngameR.id.member_checkmark).visibility = View.GONE
        }
        findViewById<TextView>(IngameR.id.username).apply {
            typeface = Typeface.createFromAsset(assets, "fonts/futurabt-light-opentype.otf")
            text = user.name
        }
    }

    /**
     * Sets the overlay to full width and to the height of the visible window frame. Where window
     * insets can be read, the bottom system-bar inset is added back and the keyboard inset is
     * subtracted.
     */
    @SuppressLint("NewApi")
    protected fun resizeOverlay(overlay: RelativeLayout) {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)

        // Example: a frame from 0 to 2000 with a 100 px bottom bar and a 700 px keyboard gives
        // 2000 + 100 - 700 = 1400. WindowInsets.Type is only present from API 30, so on API 29 the
        // call throws NoSuchMethodError. The catch then falls back to the plain frame height.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                val ime = overlay.rootWindowInsets.getInsets(WindowInsets.Type.ime())
                val bars = overlay.rootWindowInsets.getInsets(WindowInsets.Type.systemBars())
                val overlayParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rect.bottom - rect.top + bars.bottom - ime.bottom)
                overlay.layoutParams = overlayParams
            } catch (e: NoSuchMethodError) {
                val overlayParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rect.bottom - rect.top)
                overlay.layoutParams = overlayParams
            }
        } else {
            val overlayParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rect.bottom - rect.top)
            overlay.layoutParams = overlayParams
        }
    }

    /**
     * Fills imageView with a blurred, screen-sized copy of the bitmap and makes the view visible.
     * The screen must be at least 64 px in each direction, or the first scale gets a zero size and
     * createScaledBitmap throws.
     */
    open fun showScaledImage(
        bitmap: Bitmap,
        imageView: ImageView,
    ) {
        // Example on 1080 x 1920: the passes go 16 x 30, then 33 x 60, then 67 x 120, and finally
        // back to 1080 x 1920.
        val width = ScreenMetrics.getInstance(this).width
        val height = ScreenMetrics.getInstance(this).height
        // Scales down and back up in steps, which blurs the image
        val bmp2 =
            Bitmap.createScaledBitmap(
                Bitmap.createScaledBitmap(
                    Bitmap
                        .createScaledBitmap(
                            Bitmap.createScaledBitmap(bitmap, width / 64, height / 64, true),
                            width / 32,
                            height / 32,
                            true,
                        ),
                    width / 16,
                    height / 16,
                    true,
                ),
                width,
                height,
                true,
            )

        imageView.setImageBitmap(bmp2)
        imageView.visibility = View.VISIBLE
    }

    /**
     * Empties the list and redraws the list view. It must run on the UI thread because it notifies
     * the adapter.
     */
    protected fun clearComments() {
        comments.clear()
        commentAdapter.notifyDataSetChanged()
    }

    /**
     * Called when PostCommentTask reports success, because postComment passes this activity as the
     * listener. It only clears the input field; the comment list is filled from MQTT messages.
     */
    override fun onItemLoaded(item: ApiModel) {
        findViewById<EditText>(IngameR.id.btnComment).text.clear()
    }

    override fun onItemUpdated(item: ApiModel) {}

    /**
     * Called on the UI thread when secondaryStream reports that bandwidth is sufficient for video
     * again.
     */
    abstract fun onBandwidthRecovered()

    /**
     * Called on the UI thread when secondaryStream reports insufficient bandwidth for video.
     */
    abstract fun onBandwidthLow()

    /**
     * Called on the UI thread with the integer carried by a livestream-num-viewers message.
     */
    abstract fun onViewerCountChanged(count: Int)

    /**
     * Requests subscribe details for clientStreamName within scope in the background, retrying on
     * API errors. On the main thread it then passes the response to onSuccess, or passes the error
     * to the optional onFailure.
     */
    inner class SubscribeRequestTask(private val clientStreamName: String, private val scope: String, private val onSuccess: ((JSONObject) -> Unit)?, private val onFailure: ((MySeatApiException) -> Unit)?) :
        AsyncTask<Void?, Void?, JSONObject?>() {
        private var error: MySeatApiException? = null

        // Attempt bookkeeping used only for the debug log on success. attemptTimes gets one
        // duration per attempt.
        private var attempts = 0
        private var startTime: Long = 0
        private var attemptStart: Long = 0
        private val attemptTimes = arrayListOf<Long>()

        // Retries a failed request up to 8 attempts, 1.5 s apart
        private fun requestWithRetry(): JSONObject? {
            // Recursion is at most eight calls deep. A run that fails every time sleeps seven
            // times, about 10.5 s, plus the request times.
            attempts++
            attemptStart = Date().time
            return try {
                val response = MySeatApiClient.getInstanceWithTask(this@StreamingCommentActivity, this).subscribeStream(scope, clientStreamName)
                response
            } catch (e: MySeatApiException) {
                if (attempts < 8) {
                    attemptStart = Date().time - attemptStart
                    attemptTimes.add(attemptStart)
                    Thread.sleep(1500)
                    requestWithRetry()
                } else {
                    error = e
                    null
                }
            }
        }

        // Runs on a worker thread, so the blocking request and the sleeps in requestWithRetry stay
        // off the UI thread.
        override fun doInBackground(vararg params: Void?): JSONObject? {
            startTime = Date().time
            return requestWithRetry()
        }

        // Runs on the main thread. Clearing subscribeTask first means onDestroy will not try to
        // cancel a task that has already finished.
        override fun onPostExecute(result: JSONObject?) {
            subscribeTask = null
            if (error == null && result != null) {
                // Records the successful attempt's duration the same way a failed attempt's is
                // recorded.
                attemptStart = Date().time - attemptStart
                attemptTimes.add(attemptStart)
                Log.d("FFFF", "\nRequest attempts = $attempts")
                for (i in attemptTimes.indices) {
                    Log.d("FFFF", "Request $i attempt time = ${attemptTimes[i]}")
                }
                onSuccess!!(result)
            } else {
                val alert = AlertDialogBuilder(this@StreamingCommentActivity)
                // An HTTP 400 is passed to the dialog builder as the
                // stream_temporarily_unavailable string; any other status uses the exception's
                // message.
                if (error!!.statusCode == 400) {
                    alert.b(getString(R.string.stream_temporarily_unavailable))
                } else {
                    alert.b(error!!.message.toString())
                }
                alert.f(R.string.ok) {}
                alert.h()

                onFailure?.let { it1 -> it1(error!!) }
            }
        }
    }

    /**
     * With no streamName it fetches details; with a name it creates a livestream provision. Both
     * calls send GameConfig.getVersionCode. The result goes to onSuccess on the main thread, and
     * an error goes to the dialog builder instead.
     */
    inner class PostLivestreamProvisionsTask(private val streamName: String?, private val onSuccess: ((JSONObject) -> Unit)?) : AsyncTask<Void?, Void?, JSONObject?>() {
        private var error: MySeatApiException? = null

        /**
         * Convenience form for the fetch-details mode.
         */
        constructor(onSuccess: ((JSONObject) -> Unit)?) : this(null, onSuccess)

        override fun doInBackground(vararg params: Void?): JSONObject? =
            try {
                if (streamName == null) {
                    MySeatApiClient.getInstanceWithTask(this@StreamingCommentActivity, this).fetchDetails(GameConfig.getVersionCode(this@StreamingCommentActivity))
                } else {
                    MySeatApiClient.getInstanceWithTask(this@StreamingCommentActivity, this).createLivestreamProvision(GameConfig.getVersionCode(this@StreamingCommentActivity), streamName)
                }
            } catch (e: MySeatApiException) {
                error = e
                null
            }

        override fun onPostExecute(result: JSONObject?) {
            provisionsTask = null
            if (error == null && result != null) {
                onSuccess!!(result)
            } else {
                val alert = AlertDialogBuilder(this@StreamingCommentActivity)
                alert.b(error!!.message.toString())
                alert.f(R.string.ok) {}
                alert.h()
            }
        }
    }

    /**
     * Sends the key/value pairs as an update for the current liveStream's id, so liveStream must
     * be non-null when it executes. On success the returned model replaces liveStream before
     * onSuccess runs.
     */
    inner class EditLiveStreamTask(private val pairs: List<Pair<String, String?>>, private val onSuccess: (() -> Unit)?, private val onFailure: (() -> Unit)?) :
        AsyncTask<Void?, Void?, LiveStream?>() {
        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): LiveStream? =
            try {
                MySeatApiClient
                    .getInstanceWithTask(this@StreamingCommentActivity, this)
                    .updateLiveStream(liveStream!!.id, pairs)
            } catch (e: MySeatApiException) {
                error = e
                null
            }

        override fun onPostExecute(result: LiveStream?) {
            editTask = null
            // Success is judged only by the absence of an API error, so whatever the call returned
            // is stored in liveStream.
            if (error == null) {
                liveStream = result
                onSuccess?.let { it1 -> it1() }
            } else {
                val alert = AlertDialogBuilder(this@StreamingCommentActivity)
                alert.b(error!!.message.toString())
                alert.f(R.string.ok) {}
                alert.h()
                onFailure?.let { it1 -> it1() }
            }
        }
    }

    /**
     * Prepares the keyboard service and MQTT manager and reads the test and debug switches. Those
     * switches change getCurrentUserId and the stream log level.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A random numeric client id keeps each activity instance from clashing with another MQTT
        // client. The library reads the region from the endpoint's third label.
        mqttManager = AWSIotMqttManager(Math.random().toString().replace(".", ""), "mqtt.iot.us-east-1.streaming.example")
        useTestChannel = PrefsStore.isLivestreamTestMode()
        isDebugLogging = PrefsStore.isLivestreamDebugMode()
    }

    /**
     * Stops both streams and cancels every outstanding task, so no onPostExecute runs against a
     * destroyed activity. Unsubscribing is tried only after a successful subscribe while the last
     * status was Connected; disconnect always runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        stream?.stop()
        secondaryStream?.stop()
        credentialsTask?.cancel(true)
        commentTask?.cancel(true)
        editTask?.cancel(true)
        provisionsTask?.cancel(true)
        subscribeTask?.cancel(true)

        mqttManager?.let {
            if (subscribed && mqttStatus == AWSIotMqttClientStatus.Connected) {
                it.unsubscribeTopic(getCurrentUserId().toString())
            }
            it.disconnect()
        }
    }

    /**
     * Receives MQTT and credential failures, always on the UI thread.
     */
    abstract fun onError(error: Throwable)

    /**
     * Called when the server clears the pending user and when a subscribe request started by
     * startStream succeeds.
     */
    abstract fun clearPendingUser()

    /**
     * Called on the UI thread when the remote stream unpublishes or the server reports that no
     * user is live.
     */
    abstract fun onStreamStopped()

    /**
     * Builds the remote name from streamTopic and the user id. For example, topic abc and id 42
     * give abc-42_1. startingStream is set before the request so that live updates arriving
     * meanwhile do not start another. Requires liveStream and its scope to be non-null.
     */
    fun startStream(user: User) {
        startingStream = true
        val streamName = "$streamTopic-${user.id}_1"
        subscribeTask =
            SubscribeRequestTask(streamName, liveStream!!.scope!!, {
                clearPendingUser()
                // The response must carry name, serverAddress and scope; getString throws if any
                // is missing.
                playRemoteStream(user, it.getString("name"), it.getString("serverAddress"), it.getString("scope"))
            }, null)
        subscribeTask!!.execute()
    }

    /**
     * Creates the primary stream over RTSP on port 8554 with the given address and scope, using
     * the current bufferTime. Logging is verbose only when debug mode was on in onCreate.
     */
    open fun setupStream(
        serverAddress: String,
        scope: String,
    ) {
        val config = R5Configuration(R5StreamProtocol.RTSP, serverAddress, 8554, scope)
        config.setLicenseKey("XXXX-XXXX-XXXX-XXXX")
        config.bundleID = packageName
        config.bufferTime = bufferTime
        stream = R5Stream(R5Connection(config))
        stream?.setListener(this)
        if (isDebugLogging) {
            stream?.setLogLevel(R5Stream.LOG_LEVEL_DEBUG)
        } else {
            stream?.setLogLevel(R5Stream.LOG_LEVEL_INFO)
        }
    }

    /**
     * A session equal to nobody gets a login prompt that starts LoginSignupActivity with request
     * code 150. Empty text is ignored. At most one PostCommentTask runs at a time; a new one
     * starts only if none exists, or the last one was cancelled or finished.
     */
    protected fun postComment(commentField: EditText) {
        if (MySeatApiClient.getInstance(this@StreamingCommentActivity).session == "nobody") {
            val alertDialog = AlertDialog.Builder(this@StreamingCommentActivity)
            alertDialog.setTitle(R.string.login).setMessage(R.string.login_to_post_comments).setPositiveButton(R.string.login) { _, _ ->
                val intent = Intent(this@StreamingCommentActivity, LoginSignupActivity::class.java)
                intent.putExtra("requestCode", 1)
                startActivityForResult(intent, 150)
            }.setNegativeButton(R.string.cancel, null)
            alertDialog.create().show()
        } else if (commentField.text.toString() != "") {
            if (commentTask == null || commentTask!!.isCancelled || commentTask!!.status == AsyncTask.Status.FINISHED) {
                commentTask = PostCommentTask(this, liveStream, this, false)
                commentTask!!.execute(commentField.text.toString())
            }
            // The keyboard is hidden even when a task is still running and this text is not sent.
            hideKeyboard()
        }
    }

    /**
     * Uses the focused view's window token; nothing happens when no view has focus.
     */
    protected fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Shows the user in the header, then plays clientStreamName from the given address into
     * getVideoView(). The audio sample rate comes from prefs. NET_STATUS messages are turned into
     * the stop and bandwidth hooks on the UI thread.
     */
    open fun playRemoteStream(
        user: User,
        clientStreamName: String,
        clientAddress: String,
        clientScope: String,
    ) {
        bindUserHeader(user)
        val r5Configuration = R5Configuration(R5StreamProtocol.RTSP, clientAddress, 8554, clientScope)
        r5Configuration.setLicenseKey("XXXX-XXXX-XXXX-XXXX")
        r5Configuration.bundleID = packageName

        secondaryStream = R5Stream(R5Connection(r5Configuration))
        secondaryStream!!.audioController = R5AudioController()
        secondaryStream!!.audioController.sampleRate = PrefsStore.getLivestreamSubscribeSampleRate()

        secondaryStream!!.setListener(
            object : R5ConnectionListener {
                override fun onConnectionEvent(event: R5ConnectionEvent) {
                    // Events are matched by name, and status messages by their exact text; other
                    // messages are ignored.
                    if (event.name() == R5ConnectionEvent.NET_STATUS.name()) {
                        if (event.message == "NetStream.Play.UnpublishNotify") {
                            runOnUiThread {
                                // Clearing startingStream lets the next live update start a new
                                // stream.
                                startingStream = false
                                onStreamStopped()
                            }
                        } else if (event.message == "NetStream.Play.SufficientBW.Video") {
                            this@StreamingCommentActivity.runOnUiThread {
                                onBandwidthRecovered()
                            }
                        } else if (event.message == "NetStream.Play.InSufficientBW.Video") {
                            this@StreamingCommentActivity.runOnUiThread {
                                onBandwidthLow()
                            }
                        }
                    } else if (event.name() == R5ConnectionEvent.START_STREAMING.name()) {
                        // Logs both buffer times once streaming starts, which shows the 0.2 values
                        // set below.
                        Log.i(this@StreamingCommentActivity::class.java.toString(), "STREAM 1 BUFFER TIME = ${stream!!.connection.configuration.bufferTime}")
                        Log.i(this@StreamingCommentActivity::class.java.toString(), "STREAM 2 BUFFER TIME = ${secondaryStream!!.connection.configuration.bufferTime}")
                    }
                }
            },
        )
        val videoView = getVideoView()
        videoView.attachStream(secondaryStream)

        // Both buffers are lowered just before play. This dereferences stream, so setupStream must
        // already have run.
        stream!!.connection.configuration.setBufferTime(0.2f)
        secondaryStream!!.connection.configuration.setBufferTime(0.2f)
        secondaryStream!!.play(clientStreamName)
    }

    /**
     * Keeps the reference, then sets the adapter and a vertical layout manager on the UI thread.
     */
    protected fun setupRecycler(recycler: RecyclerView) {
        recyclerView = recycler
        runOnUiThread {
            recyclerView!!.adapter = commentAdapter
            recyclerView!!.layoutManager = LinearLayoutManager(this@StreamingCommentActivity)
        }
    }

    /**
     * Cancels any earlier credentials task before starting a new one, so only one connection
     * attempt is in flight.
     */
    protected fun startCredentialsTask() {
        credentialsTask?.cancel(true)
        credentialsTask = CredentialsTask()
        credentialsTask!!.execute()
    }

    /**
     * In test mode this is always 619; otherwise it is whatever GameConfig.getVersionCode returns.
     */
    fun getCurrentUserId(): Long = if (useTestChannel) 619L else GameConfig.getVersionCode(this)

    /**
     * Messages without an event key, or with an unknown event, are ignored. Parsing happens on the
     * MQTT callback thread, while the changes to list and UI state run through runOnUiThread.
     */
    protected open fun handleMessage(json: JSONObject) {
        if (json.has("event")) {
            when (json.getString("event")) {
                "livestream-new-chat" -> {
                    val comment = CommentParser.parse(json.getJSONObject("data"))
                    // Incoming chats get id 0 and the local receive time rather than values from
                    // the message; the list grows without limit while only the last five are
                    // shown.
                    // handleMessage runs on the MQTT callback thread, so the list is changed and
                    // the adapter is notified on the UI thread.
                    runOnUiThread {
                        comments.add(Comment(0L, comment.message, Date(), comment.user))
                        commentAdapter.notifyDataSetChanged()
                    }
                }

                "livestream-updated" -> {
                    val data = json.getJSONObject("data")
                    runOnUiThread {
                        // The key decides playback: null stops the current stream if one is
                        // starting or active. A user object starts one only when nothing is
                        // active, comments are allowed, and the user is not the signed-in user,
                        // unless this is AdminLiveStreamActivity.
                        if (data.has("go_live_current_user")) {
                            if (data.isNull("go_live_current_user")) {
                                // The current user went off air
                                if (startingStream || hostActive) {
                                    hostActive = false
                                    startingStream = false
                                    onStreamStopped()
                                }
                            } else {
                                if (!startingStream && !hostActive && allowComments) {
                                    val parsedUser = UserParser.parse(data.getJSONObject("go_live_current_user"))
                                    if (parsedUser.id != MySeatApiClient.getInstance(this@StreamingCommentActivity).getUserId() ||
                                        this@StreamingCommentActivity is AdminLiveStreamActivity
                                    ) {
                                        startStream(parsedUser)
                                    }
                                }
                            }
                        }

                        // The pending user is cleared only when the key is present and explicitly
                        // null.
                        if (data.has("go_live_pending_user_id")) {
                            if (data.isNull("go_live_pending_user_id")) {
                                clearPendingUser()
                            }
                        }
                    }
                }

                "livestream-num-viewers" -> {
                    runOnUiThread {
                        // data is read as an int and passed straight to the hook.
                        onViewerCountChanged(json.getInt("data"))
                    }
                }
            }
        }
    }

    /**
     * In the background it builds a Cognito credentials provider, reads its identity id and
     * attaches the policy to that identity. Any AmazonClientException is saved and null is
     * returned. On the main thread it connects mqttManager with the provider and subscribes to
     * streamTopic.
     */
    inner class CredentialsTask : AsyncTask<Void?, Void?, CognitoCachingCredentialsProvider?>() {
        private var error: Exception? = null

        override fun doInBackground(vararg params: Void?): CognitoCachingCredentialsProvider? {
            val credentialsProvider =
                CognitoCachingCredentialsProvider(
                    applicationContext,
                    "us-east-1:00000000-0000-0000-0000-000000000000", // Identity pool ID
                    Regions.US_EAST_1, // Region
                )

            val attachPolicyRequest =
                AttachPolicyRequest()
            attachPolicyRequest.setPolicyName("myIOTPolicy")
            try {
                // Reading the identity id may contact the identity service when none is cached,
                // which is why this runs off the main thread.
                attachPolicyRequest.setTarget(credentialsProvider.getIdentityId())
            } catch (e: AmazonClientException) {
                error = e
                return null
            }

            val iotClient = AWSIotClient(credentialsProvider)
            iotClient.setRegion(Region.getRegion("us-east-1"))

            try {
                iotClient.attachPolicy(attachPolicyRequest)
            } catch (e: AmazonClientException) {
                error = e
                return null
            }

            return credentialsProvider
        }

        override fun onPostExecute(provider: CognitoCachingCredentialsProvider?) {
            // Cleared first so startCredentialsTask and onDestroy no longer see a finished task.
            credentialsTask = null

            if (provider != null) {
                try {
                    mqttManager?.let { manager ->
                        manager.connect(provider) { status, throwable ->
                            mqttStatus = status
                            // Every Connected status starts a QoS 0 subscription. Each message
                            // payload is decoded as a string, parsed as JSON and passed to
                            // handleMessage.
                            if (status == AWSIotMqttClientStatus.Connected) {
                                try {
                                    mqttManager?.subscribeToTopic(streamTopic, AWSIotMqttQos.QOS0, object : AWSIotMqttSubscriptionStatusCallback {
                                        override fun onFailure(throwable: Throwable) {
                                            subscribed = false
                                            runOnUiThread {
                                                onError(throwable)
                                            }
                                        }

                                        override fun onSuccess() {
                                            subscribed = true
                                        }
                                    }, AWSIotMqttNewMessageCallback { _, data ->
                                        handleMessage(JSONObject(String(data)))
                                    })
                                } catch (e: Exception) {
                                    runOnUiThread {
                                        onError(e)
                                    }
                                }
                            } else if (throwable != null && throwable is Exception) {
                                runOnUiThread {
                                    onError(throwable)
                                }
                                mqttManager?.disconnect()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures thrown by connect itself are stored and reported below, together
                    // with any failure from doInBackground.
                    error = e
                }
            }

            error?.let { onError(it) }
        }
    }

    /**
     * Counts a burst of quick taps and reports the count once, through onMultiTap, after the
     * double-tap timeout passes without another tap. For example, two taps in quick succession
     * cancel the first pending report and later deliver onMultiTap(2).
     */
    abstract class DoubleTapListener : View.OnTouchListener {
        var tapCount = 0
            private set
        private var lastTapTime: Long = 0L
        private var downTime: Long = 0L

        /**
         * A Handler built with no arguments binds to the creating thread's looper, so the listener
         * must be created on a looper thread such as the main thread.
         */
        private val handler: Handler = Handler()

        abstract fun onMultiTap(tapNumber: Int)

        override fun onTouch(
            view: View?,
            event: MotionEvent?,
        ): Boolean {
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> downTime = System.currentTimeMillis()
                MotionEvent.ACTION_UP -> {
                    // Dropping the pending report on each release means only the last tap of a
                    // burst calls onMultiTap.
                    handler.removeCallbacksAndMessages(null)
                    // A press held longer than the tap timeout resets the sequence, so it counts
                    // as tap 1.
                    if ((System.currentTimeMillis() - downTime) > ViewConfiguration.getTapTimeout()) {
                        tapCount = 0
                        lastTapTime = 0L
                    }
                    if (tapCount > 0 && System.currentTimeMillis() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                        tapCount++
                    } else {
                        tapCount = 1
                    }
                    lastTapTime = System.currentTimeMillis()
                    handler.postDelayed({ onMultiTap(tapCount) }, ViewConfiguration.getDoubleTapTimeout().toLong())
                }
            }

            // Returning true consumes every event, so the view's own touch handling never receives
            // them.
            return true
        }
    }

    companion object {
    }
}
