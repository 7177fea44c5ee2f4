/*
 * Success handler for picking a requester. It shows the bottom bar and fills its text with
 * waiting_for, formatted with the chosen user's name.
 */
package com.veltavo.android.admin

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.veltavo.ingame.R

class RequestBottomBarCallback(
        private val listener: RequestClickListener
) : () -> Unit {

    override fun invoke() {
        val activity: AdminLiveStreamActivity = listener.holder.activity
        val bottomBar: RelativeLayout = activity.findViewById<RelativeLayout>(R.id.bottomBar)
        bottomBar.visibility = View.VISIBLE
        val bottomBarText: TextView = activity.findViewById<TextView>(R.id.bottomBarText)
        // waiting_for comes from the com.veltavo.gherbo resources, not com.veltavo.ingame, and the
        // user's name fills its format specifier.
        bottomBarText.text = String.format(
                activity.getString(com.veltavo.gherbo.R.string.waiting_for),
                listener.entry.user.name)
    }
}
