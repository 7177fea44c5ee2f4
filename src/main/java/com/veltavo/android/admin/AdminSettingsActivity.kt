/*
 * Lets an admin view and edit the stored connect URL, reset it to its default, and saves whatever
 * the field holds when the screen is left through back or the home button. onCreate records the
 * screen view and fills the field from PrefsStore, and the reset button writes the default and
 * reloads the field. onStart and onStop open and close a Flurry session for each visible period.
 */
package com.veltavo.android.admin

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.proxy.FlurrySession
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.PrefsStore
import com.veltavo.gherbo.R

class AdminSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.tracker.trackScreen("Admin Settings")
        setContentView(R.layout.activity_admin_settings)
        ActionBarStyler.styleTitle(this)
        // Ids here come from com.veltavo.ingame.R while the layout and strings come from
        // com.veltavo.gherbo.R; both have to resolve to the same layout.
        val connectUrl = findViewById<EditText>(com.veltavo.ingame.R.id.esksConnectUrl)
        connectUrl.setText(PrefsStore.getConnectUrl(this))
        val reset = findViewById<Button>(com.veltavo.ingame.R.id.btnReset)
        reset.setOnClickListener {
            // Resetting stores the default URL, which is then read back into the field.
            PrefsStore.resetConnectUrl(this@AdminSettingsActivity)
            connectUrl.setText(PrefsStore.getConnectUrl(this@AdminSettingsActivity))
            Toast.makeText(this@AdminSettingsActivity, resources.getString(R.string.esks_connect_url_was_reset), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar home item is sent through onBackPressed so the edited URL is saved the
        // same way as with the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        FlurrySession.startSession(this)
    }

    override fun onStop() {
        super.onStop()
        FlurrySession.endSession(this)
    }

    public override fun onBackPressed() {
        val connectUrl = findViewById<EditText>(com.veltavo.ingame.R.id.esksConnectUrl)
        // The field text is stored as typed, including an empty string, and this happens before
        // super.onBackPressed finishes the activity.
        PrefsStore.setConnectUrl(this, connectUrl.text.toString())
        super.onBackPressed()
    }
}
