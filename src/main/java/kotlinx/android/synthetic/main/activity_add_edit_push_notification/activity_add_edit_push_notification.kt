// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout activity_add_edit_push_notification.
package kotlinx.android.synthetic.main.activity_add_edit_push_notification

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TabHost
import android.widget.TextView
import com.veltavo.gherbo.R

/**
 * Every access calls findViewById on the activity again and caches nothing; the result is null
 * before the content view is set or when that view lacks the id.
 */
val Activity.mBtnSendPushAudience get() = findViewById<TextView>(R.id.mBtnSendPushAudience)
/**
 * Declaring View, a superclass of any widget, always succeeds; declaring a class the found view
 * isn't an instance of fails with ClassCastException.
 */
val Activity.mBtnSendPushTest get() = findViewById<View>(R.id.mBtnSendPushTest)
val Activity.mCharactersRemaining get() = findViewById<TextView>(R.id.mCharactersRemaining)
val Activity.mContainerAudienceExtra get() = findViewById<View>(R.id.mContainerAudienceExtra)
/**
 * The mContainerTarget properties and mContainerTextField are ViewGroup, giving child methods;
 * mContainerAudienceExtra is plain View.
 */
val Activity.mContainerTargetItem get() = findViewById<ViewGroup>(R.id.mContainerTargetItem)
val Activity.mContainerTargetLabel get() = findViewById<ViewGroup>(R.id.mContainerTargetLabel)
val Activity.mContainerTargetType get() = findViewById<ViewGroup>(R.id.mContainerTargetType)
val Activity.mContainerTextField get() = findViewById<ViewGroup>(R.id.mContainerTextField)
val Activity.mLblTextField get() = findViewById<TextView>(R.id.mLblTextField)
/**
 * CompoundButton accepts a Switch, CheckBox or ToggleButton in the layout, and isChecked and
 * setOnCheckedChangeListener keep working with any of them.
 */
val Activity.mScheduledDeliverySwitch get() = findViewById<CompoundButton>(R.id.mScheduledDeliverySwitch)
val Activity.mSeparatorScheduledDate get() = findViewById<View>(R.id.mSeparatorScheduledDate)
val Activity.mSeparatorTargetItem get() = findViewById<View>(R.id.mSeparatorTargetItem)
val Activity.mSeparatorTargetLabel get() = findViewById<View>(R.id.mSeparatorTargetLabel)
val Activity.mSeparatorTextField get() = findViewById<View>(R.id.mSeparatorTextField)
val Activity.mTxtAudienceExtra get() = findViewById<TextView>(R.id.mTxtAudienceExtra)
val Activity.mTxtCannotResend get() = findViewById<TextView>(R.id.mTxtCannotResend)
val Activity.mTxtScheduledDate get() = findViewById<TextView>(R.id.mTxtScheduledDate)
val Activity.mTxtTargetItem get() = findViewById<TextView>(R.id.mTxtTargetItem)
val Activity.mTxtTargetItemLabel get() = findViewById<TextView>(R.id.mTxtTargetItemLabel)
val Activity.mTxtTargetLabel get() = findViewById<TextView>(R.id.mTxtTargetLabel)
val Activity.mTxtTargetType get() = findViewById<TextView>(R.id.mTxtTargetType)
/**
 * The only EditText among the mTxt properties; the rest are TextView.
 */
val Activity.mTxtTargetUrl get() = findViewById<EditText>(R.id.mTxtTargetUrl)
val Activity.message get() = findViewById<EditText>(R.id.message)
/**
 * R.id.tabhost is the app's id from com.veltavo.gherbo.R, not android.R.id.tabhost, so the
 * layout's TabHost must carry the app id.
 */
val Activity.tabhost get() = findViewById<TabHost>(R.id.tabhost)
