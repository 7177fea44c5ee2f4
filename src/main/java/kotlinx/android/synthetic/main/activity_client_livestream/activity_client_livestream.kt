// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout activity_client_livestream.
package kotlinx.android.synthetic.main.activity_client_livestream

import android.app.Activity
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldano.streaming.view.R5VideoView
import com.veltavo.android.ui.DetectKeyboardRelativeLayout
import com.veltavo.gherbo.R

/**
 * Each read repeats findViewById on the activity's window and yields null before setContentView or
 * when the layout lacks the id.
 */
val Activity.abovePanelContainer get() = findViewById<View>(R.id.abovePanelContainer)
/**
 * An extension property has no backing field, so none of these keeps a reference to the view it
 * returns.
 */
val Activity.blurredFrame get() = findViewById<View>(R.id.blurredFrame)
val Activity.bottomVideoContainer get() = findViewById<RelativeLayout>(R.id.bottomVideoContainer)
val Activity.btnClose get() = findViewById<View>(R.id.btnClose)
val Activity.btnClosePreview get() = findViewById<View>(R.id.btnClosePreview)
/**
 * btnComment, btnPostComment, btnRequestGoLive and btnSubscribe are TextView, so setText works on
 * them; btnClose and btnClosePreview are plain View.
 */
val Activity.btnComment get() = findViewById<TextView>(R.id.btnComment)
val Activity.btnPostComment get() = findViewById<TextView>(R.id.btnPostComment)
val Activity.btnRequestGoLive get() = findViewById<TextView>(R.id.btnRequestGoLive)
val Activity.btnSubscribe get() = findViewById<TextView>(R.id.btnSubscribe)
val Activity.btnTogglePanel get() = findViewById<ImageView>(R.id.btnTogglePanel)
val Activity.cancelUser get() = findViewById<View>(R.id.cancelUser)
/**
 * clientVideoView and clientVideoView2, like lowBandwidth and lowBandwidth2, are separate ids with
 * separate lookups; both video views must be R5VideoView instances.
 */
val Activity.clientVideoView get() = findViewById<R5VideoView>(R.id.clientVideoView)
val Activity.clientVideoView2 get() = findViewById<R5VideoView>(R.id.clientVideoView2)
val Activity.commentContainer get() = findViewById<View>(R.id.commentContainer)
val Activity.commentRowDisabled get() = findViewById<View>(R.id.commentRowDisabled)
val Activity.commentRowEnabled get() = findViewById<View>(R.id.commentRowEnabled)
/**
 * The androidx RecyclerView is the declared class; a view of another RecyclerView class under this
 * id fails the cast.
 */
val Activity.commentsRecycler get() = findViewById<RecyclerView>(R.id.commentsRecycler)
/**
 * R.id.content is the app's own id, not android.R.id.content, the window's content frame, and the
 * view carrying it must be a DetectKeyboardRelativeLayout.
 */
val Activity.content get() = findViewById<DetectKeyboardRelativeLayout>(R.id.content)
val Activity.countdown get() = findViewById<TextView>(R.id.countdown)
val Activity.labelTest get() = findViewById<TextView>(R.id.labelTest)
val Activity.lowBandwidth get() = findViewById<View>(R.id.lowBandwidth)
val Activity.lowBandwidth2 get() = findViewById<View>(R.id.lowBandwidth2)
/**
 * membersOnlyLayout and bottomVideoContainer come back as RelativeLayout, so RelativeLayout calls
 * apply without a further cast.
 */
val Activity.membersOnlyLayout get() = findViewById<RelativeLayout>(R.id.membersOnlyLayout)
val Activity.notStartedLayout get() = findViewById<View>(R.id.notStartedLayout)
val Activity.numViewers get() = findViewById<TextView>(R.id.numViewers)
val Activity.numViewersIcon get() = findViewById<View>(R.id.numViewersIcon)
val Activity.panelItems get() = findViewById<LinearLayout>(R.id.panelItems)
/**
 * panelPreview and preview are two TextureView ids; the declared type gives their SurfaceTexture
 * and listener calls directly.
 */
val Activity.panelPreview get() = findViewById<TextureView>(R.id.panelPreview)
val Activity.preview get() = findViewById<TextureView>(R.id.preview)
/**
 * Typed ProgressBar, so progress values can be set; properties declared as View allow only View
 * calls.
 */
val Activity.progress get() = findViewById<ProgressBar>(R.id.progress)
val Activity.requestAcceptedPanel get() = findViewById<View>(R.id.requestAcceptedPanel)
val Activity.txtAcceptedRequest get() = findViewById<TextView>(R.id.txtAcceptedRequest)
val Activity.txtCommentingDisabled get() = findViewById<TextView>(R.id.txtCommentingDisabled)
val Activity.txtLiveRequestsDisabled get() = findViewById<TextView>(R.id.txtLiveRequestsDisabled)
val Activity.txtMembersOnly get() = findViewById<TextView>(R.id.txtMembersOnly)
val Activity.txtNotStarted get() = findViewById<TextView>(R.id.txtNotStarted)
val Activity.txtStartSharingSoon get() = findViewById<TextView>(R.id.txtStartSharingSoon)
val Activity.userInfoContainer get() = findViewById<View>(R.id.userInfoContainer)
