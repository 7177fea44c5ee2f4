/*
 * Checks that the live stream options screen keeps what the user chose. The buffer time, the test
 * mode switch and the audio sample rate tab must all show again when the screen is opened a second
 * time.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.AppRun;
import com.veltavo.ingame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LivestreamOptionsActivityTest {
    private static LivestreamOptionsActivity open() {
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LivestreamOptionsActivity.class));
    }

    @Test
    public void chosenOptionsShowOnTheNextVisit() {
        LivestreamOptionsActivity activity = open();
        ((EditText) activity.findViewById(R.id.bufferTime)).setText("3.5");
        ((SwitchButton) activity.findViewById(R.id.switchTestMode)).setChecked(true);
        TabLayout rates = activity.findViewById(R.id.tabBarAudioSampleRate);
        // Tab 0 is chosen so the later check of the selected position has a known value to
        // compare.
        rates.selectTab(rates.getTabAt(0));
        // Finishing the first instance before opening the second is the point by which the choices
        // must have been kept.
        activity.finish();

        LivestreamOptionsActivity again = open();
        assertEquals("3.5", ((EditText) again.findViewById(R.id.bufferTime)).getText().toString());
        assertTrue(((SwitchButton) again.findViewById(R.id.switchTestMode)).isChecked());
        assertEquals(0, ((TabLayout) again.findViewById(R.id.tabBarAudioSampleRate)).getSelectedTabPosition());
    }
}
