/*
 * Shows the livestream settings from PrefsStore and saves every edit straight back to it, with no
 * separate save step. onCreate first fills the two switches, four text fields and three tab bars
 * from the stored values, and only then attaches the watchers and listeners. Because of that
 * order, filling the widgets does not write anything back. Each tab bar uses a fixed table from
 * position to value, used once when reading in onCreate and again when writing in its listener.
 * The reset button changes only the widgets, and the listeners then save the new values.
 */
package com.veltavo.android.admin

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.kyleduo.switchbutton.SwitchButton
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.PrefsStore
import com.veltavo.ingame.R

class LivestreamOptionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait. Devices whose isTablet resource is true keep the default
        // orientation.
        if(!resources.getBoolean(com.veltavo.gherbo.R.bool.isTablet)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(com.veltavo.gherbo.R.layout.activity_livestream_options)
        ActionBarStyler.styleTitle(this)

        // These calls run before any listener is attached, so showing the stored values does not
        // trigger a write to PrefsStore.
        findViewById<SwitchButton>(R.id.switchTestMode).setChecked(PrefsStore.isLivestreamTestMode())
        findViewById<SwitchButton>(R.id.switchDebugMode).setChecked(PrefsStore.isLivestreamDebugMode())

        findViewById<EditText>(R.id.videoBitrate).setText(PrefsStore.getLivestreamVideoBitrate().toString())
        findViewById<EditText>(R.id.framerate).setText(PrefsStore.getLivestreamPublishFramerate().toString())
        findViewById<EditText>(R.id.framerateSubscribe).setText(PrefsStore.getLivestreamSubscribeFramerate().toString())
        findViewById<EditText>(R.id.bufferTime).setText(PrefsStore.getLivestreamBufferTime().toString())

        // Turns the stored rate into a tab index: 8000→0, 16000→1, 32000→2, 44100→3. Any other
        // value reaches else and leaves the tab bar's own initial selection. This table must match
        // AudioSampleRateTabListener, or a saved value would show the wrong tab.
        when(PrefsStore.getLivestreamPublishSampleRate()) {
            8000 -> findViewById<TabLayout>(R.id.tabBarAudioSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioSampleRate
                ).getTabAt(0))
            16000 -> findViewById<TabLayout>(R.id.tabBarAudioSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioSampleRate
                ).getTabAt(1))
            32000 -> findViewById<TabLayout>(R.id.tabBarAudioSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioSampleRate
                ).getTabAt(2))
            44100 -> findViewById<TabLayout>(R.id.tabBarAudioSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioSampleRate
                ).getTabAt(3))
            else -> {}
        }
        // Same approach for audio bitrate: 64→0, 128→1, 196→2, 320→3. It must stay in step with
        // AudioBitRateTabListener.
        when(PrefsStore.getLivestreamAudioBitrate()) {
            64 -> findViewById<TabLayout>(R.id.tabBarAudioBitRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioBitRate
                ).getTabAt(0))
            128 -> findViewById<TabLayout>(R.id.tabBarAudioBitRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioBitRate
                ).getTabAt(1))
            196 -> findViewById<TabLayout>(R.id.tabBarAudioBitRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioBitRate
                ).getTabAt(2))
            320 -> findViewById<TabLayout>(R.id.tabBarAudioBitRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioBitRate
                ).getTabAt(3))
            else -> {}
        }

        // Subscribe sample rate uses the same four rates and positions as the publish rate above,
        // matching SubscribeSampleRateTabListener.
        when(PrefsStore.getLivestreamSubscribeSampleRate()) {
            8000 -> findViewById<TabLayout>(R.id.tabBarSubscribeSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarSubscribeSampleRate
                ).getTabAt(0))
            16000 -> findViewById<TabLayout>(R.id.tabBarSubscribeSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarSubscribeSampleRate
                ).getTabAt(1))
            32000 -> findViewById<TabLayout>(R.id.tabBarSubscribeSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarSubscribeSampleRate
                ).getTabAt(2))
            44100 -> findViewById<TabLayout>(R.id.tabBarSubscribeSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarSubscribeSampleRate
                ).getTabAt(3))
            else -> {}
        }

        ///////////////
        // Listeners //
        ///////////////
        findViewById<EditText>(R.id.videoBitrate).addTextChangedListener(videoBitrateWatcher)
        // The watchers are attached only after the setText calls above. From now on, every edit
        // that leaves a field holding a parsable number is saved at once.
        findViewById<EditText>(R.id.framerate).addTextChangedListener(framerateWatcher)
        findViewById<EditText>(R.id.framerateSubscribe).addTextChangedListener(framerateSubscribeWatcher)
        findViewById<EditText>(R.id.bufferTime).addTextChangedListener(bufferTimeWatcher)

        // The switch listeners are shared singleton objects, so the same instances are attached
        // every time the activity is created.
        findViewById<SwitchButton>(R.id.switchTestMode).setOnCheckedChangeListener(TestModeListener)
        findViewById<SwitchButton>(R.id.switchDebugMode).setOnCheckedChangeListener(DebugModeListener)

        // Audio Tabs
        findViewById<TabLayout>(R.id.tabBarAudioSampleRate).addOnTabSelectedListener(AudioSampleRateTabListener())
        // Each tab bar gets a new listener instance. A listener writes only when a different tab
        // is selected, because reselecting the current tab does nothing.
        findViewById<TabLayout>(R.id.tabBarAudioBitRate).addOnTabSelectedListener(AudioBitRateTabListener())
        findViewById<TabLayout>(R.id.tabBarSubscribeSampleRate).addOnTabSelectedListener(SubscribeSampleRateTabListener())

        // Reset works through the widgets rather than PrefsStore, so the listeners attached above
        // save each default. The defaults are: both switches off, 44100 for publish and subscribe
        // sample rate (tab 3), 128 for audio bitrate (tab 1), 2500 for video bitrate, 30 for both
        // framerates, and 1.0 for buffer time. A switch already off or a tab already selected
        // raises no write.
        findViewById<Button>(R.id.btnResetDefaults).setOnClickListener {
            findViewById<SwitchButton>(R.id.switchDebugMode).isChecked = false
            findViewById<SwitchButton>(R.id.switchTestMode).isChecked = false

            // Audio Defaults
            findViewById<TabLayout>(R.id.tabBarAudioSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioSampleRate
                ).getTabAt(3))
            findViewById<TabLayout>(R.id.tabBarAudioBitRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarAudioBitRate
                ).getTabAt(1))
            findViewById<TabLayout>(R.id.tabBarSubscribeSampleRate).selectTab(
                findViewById<TabLayout>(
                    R.id.tabBarSubscribeSampleRate
                ).getTabAt(3))

            findViewById<EditText>(R.id.videoBitrate).setText("2500")
            findViewById<EditText>(R.id.framerate).setText("30")
            findViewById<EditText>(R.id.framerateSubscribe).setText("30")
            findViewById<EditText>(R.id.bufferTime).setText("1.0")
        }
    }

    /**
     * Parses the whole field as an Int on each change. "-5" or "0" is stored as given. Text longer
     * than Int can hold gives null and is skipped, as empty text is.
     */
    class VideoBitrateWatcher : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {  }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {  }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // Ignore input that is not a number yet, e.g. a cleared field
            val value =  p0.toString().toIntOrNull() ?: return

            PrefsStore.setLivestreamVideoBitrate(value)
        }
    }
    /**
     * The watcher classes are nested but not inner, so they hold no reference to the activity and
     * only call PrefsStore.
     */
    private val videoBitrateWatcher = VideoBitrateWatcher()


    /**
     * Same parsing as VideoBitrateWatcher, but the value goes to the publish framerate.
     */
    class FramerateWatcher: TextWatcher {
        override fun afterTextChanged(p0: Editable?) {  }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {  }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            val value =  p0.toString().toIntOrNull() ?: return

            PrefsStore.setLivestreamPublishFramerate(value)
        }
    }
    private val framerateWatcher = FramerateWatcher()


    /**
     * Same parsing again, writing the subscribe framerate.
     */
    class FramerateSubscribeWatcher: TextWatcher {
        override fun afterTextChanged(p0: Editable?) {  }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {  }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            val value =  p0.toString().toIntOrNull() ?: return

            PrefsStore.setLivestreamSubscribeFramerate(value)
        }
    }
    private val framerateSubscribeWatcher = FramerateSubscribeWatcher()

    /**
     * Unlike the other watchers, this one parses a Float, so "1", "1.0" and "0.5" are all stored.
     * Text that is not a number, such as a lone ".", is ignored until it becomes one.
     */
    class BufferTimeWatcher: TextWatcher {
        override fun afterTextChanged(p0: Editable?) {  }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {  }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            val value =  p0.toString().toFloatOrNull() ?: return

            PrefsStore.setLivestreamBufferTime(value)
        }
    }
    private val bufferTimeWatcher = BufferTimeWatcher()

    /**
     * Stateless singletons: the checked state is stored as given, whether it comes from the user
     * or from the reset button.
     */
    object TestModeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
            PrefsStore.setLivestreamTestMode(p1)
        }
    }
    object DebugModeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
            PrefsStore.setLivestreamDebugMode(p1)
        }
    }

    /**
     * Turns the tab position back into a rate using the same table as onCreate. Positions outside
     * 0..3 write nothing. The !! throws if the TabLayout ever passes a null tab.
     */
    class AudioSampleRateTabListener: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(p0: TabLayout.Tab?) { }

        override fun onTabSelected(p0: TabLayout.Tab?) {
            when(p0!!.position) {
                0 -> PrefsStore.setLivestreamPublishSampleRate(8000)
                1 -> PrefsStore.setLivestreamPublishSampleRate(16000)
                2 -> PrefsStore.setLivestreamPublishSampleRate(32000)
                3 -> PrefsStore.setLivestreamPublishSampleRate(44100)
            }
        }

        override fun onTabUnselected(p0: TabLayout.Tab?) { }
    }

    /**
     * Position to bitrate: 0→64, 1→128, 2→196, 3→320. These are the same four values onCreate
     * reads.
     */
    class AudioBitRateTabListener: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(p0: TabLayout.Tab?) { }

        override fun onTabSelected(p0: TabLayout.Tab?) {

            when (p0!!.position) {
                0 -> PrefsStore.setLivestreamAudioBitrate(64)
                1 -> PrefsStore.setLivestreamAudioBitrate(128)
                2 -> PrefsStore.setLivestreamAudioBitrate(196)
                3 -> PrefsStore.setLivestreamAudioBitrate(320)
            }
        }

        override fun onTabUnselected(p0: TabLayout.Tab?) { }
    }

    /**
     * Mirrors AudioSampleRateTabListener but writes the subscribe sample rate.
     */
    class SubscribeSampleRateTabListener: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(p0: TabLayout.Tab?) { }

        override fun onTabSelected(p0: TabLayout.Tab?) {

            when (p0!!.position) {
                0 -> PrefsStore.setLivestreamSubscribeSampleRate(8000)
                1 -> PrefsStore.setLivestreamSubscribeSampleRate(16000)
                2 -> PrefsStore.setLivestreamSubscribeSampleRate(32000)
                3 -> PrefsStore.setLivestreamSubscribeSampleRate(44100)
            }
        }

        override fun onTabUnselected(p0: TabLayout.Tab?) { }
    }

    /**
     * Returns true for every menu item. Only the home button does anything, by running the normal
     * back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    companion object
}
