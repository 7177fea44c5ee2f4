/*
 * Reads an album or a track from the launching Intent and shows its name and artist in the title.
 * The buy button opens a music store search for them, and cancel just closes the window.
 */
package com.veltavo.android.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavo.android.model.music.SpotifyAlbum;
import com.veltavo.android.model.music.SpotifyTrack;
import com.veltavo.gherbo.R;

/**
 * Dialog-style window for buying a music service track ("type" "track", extra "track") or album
 * ("album"): names it and opens the music store's search for it, as MusicStoreActivity does.
 */
public class BuyTrackWindow extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_track_window);

        String name;
        String artist;
        // Any type other than "album", a missing one included, is read as a track, so the matching
        // parcelable extra must be present.
        if ("album".equals(getIntent().getStringExtra("type"))) {
            SpotifyAlbum album = getIntent().getParcelableExtra("album");
            name = album.getName();
            artist = album.getArtistName();
        } else {
            SpotifyTrack track = getIntent().getParcelableExtra("track");
            name = track.getName();
            artist = track.getArtistName();
        }
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.buy_track_title, name, artist));

        // Name and artist are joined by a space and encoded, so "Song" by "Band" becomes
        // Song%20Band in the search query.
        final String query = Uri.encode(name + " " + artist);
        findViewById(R.id.btn_buy).setOnClickListener(v -> openStore(query));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
    }

    private void openStore(String query) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + query + "&c=music")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
        // The window closes after every buy tap, whether the store opened or only the toast was
        // shown.
        finish();
    }
}
