/*
 * Starts MariemeIntroActivity under Robolectric, reads the media item its player was given, then
 * clicks the close view and checks that the activity is finishing. Only the item's URI and the
 * close path are checked; nothing is played.
 */
package com.veltavo.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video itself needs a decoder Robolectric lacks; the screen opens with its player and closes. */
@RunWith(RobolectricTestRunner.class)
public class MariemeIntroActivityTest {
    @Test
    public void theIntroOpensWithItsPlayerAndCloseEndsIt() {
        // The explicit intent names the activity class, with the Robolectric application as its
        // context, and AppRun.start returns the activity it started.
        MariemeIntroActivity intro = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MariemeIntroActivity.class));
        // Reading the player through the layout's PlayerView checks the one the activity attached
        // to its view, not just one it created.
        Player player = ((PlayerView) intro.findViewById(R.id.playerView)).getPlayer();
        // The expected string has the space in the file name already encoded as %20, so the URI is
        // compared in its encoded form.
        assertEquals("https://media.example/Jane%20Manifesto-qPddk5Ral-0.mp4",
                player.getCurrentMediaItem().playbackProperties.uri.toString());

        intro.findViewById(R.id.close).performClick();
        // isFinishing is true once finish has been called, so this shows the click ended the
        // screen without waiting for it to be destroyed.
        assertTrue(intro.isFinishing());
    }
}
