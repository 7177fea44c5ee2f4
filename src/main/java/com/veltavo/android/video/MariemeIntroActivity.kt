/*
 * Full-screen activity that plays one remote video with ExoPlayer and logs an analytics event when
 * it opens. onCreate builds, attaches and prepares the player, onPause pauses it, and onDestroy
 * releases it. The close view just finishes the activity.
 */
package com.veltavo.android.video

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.veltavo.android.analytics.Analytics
import com.veltavo.gherbo.R

class MariemeIntroActivity: AppCompatActivity() {
    private lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marieme_intro)
        supportActionBar?.hide()

        Analytics.AnalyticsTracker2.logEvent("Jane Intro")

        // The player is created here and released only in onDestroy, so it lives as long as the
        // activity.
        player = SimpleExoPlayer.Builder(this).build()
        val view = findViewById<PlayerView>(R.id.playerView)
        view.player = player
        val mediaUrl = "https://media.example/Jane%20Manifesto-qPddk5Ral-0.mp4"
        player.setMediaItem(MediaItem.fromUri(mediaUrl))
        player.prepare()

        findViewById<TextView>(R.id.close).setOnClickListener {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard covers an onCreate that failed before player was assigned, because reading an
        // uninitialized lateinit property throws.
        if (::player.isInitialized) {
            player.release()
        }
    }
}
