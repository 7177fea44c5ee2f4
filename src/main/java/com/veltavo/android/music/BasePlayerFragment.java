/*
 * Provides the shared player panel that both player fragments build on. onCreateView inflates the
 * panel, sets up the view fields, wires the lyrics, close and next buttons, and sizes the lyrics
 * panel. Subclasses supply the lyrics text, next-track behaviour and pausing through three
 * abstract methods, and call refreshViews to match the lyrics panel and its button to whether
 * lyrics exist. The close button has two roles: it hides an open lyrics panel, and otherwise it
 * pauses playback.
 */
package com.veltavo.android.music;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

public abstract class BasePlayerFragment extends Fragment {

    /**
     * These are set in onCreateView and stay null until the view exists, so refreshViews and the
     * click handlers depend on onCreateView having run.
     */
    protected ViewGroup lyricsContainer;
    protected TextView titleView;
    protected TextView artistView;
    protected ImageView closeButton;
    protected ImageView albumArt;
    protected ImageView playPauseButton;
    protected ImageView nextButton;
    protected View lyricsPanel;
    protected TextView lyricsText;
    protected Button viewLyricsButton;

    private Typeface typeface;

    /**
     * Opens the lyrics panel and hides the button that opened it. It also switches the close icon
     * to its black variant, which marks that the next close tap hides the panel instead of
     * pausing.
     */
    private void showLyrics(View view) {
        lyricsPanel.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(getResources().getDrawable(R.drawable.close_icon_black));
        viewLyricsButton.setVisibility(View.GONE);
    }

    /**
     * Handles the close button. If the lyrics panel is open, it closes it, restores the normal
     * close icon and shows the lyrics button again only when lyrics are non-empty. If the panel is
     * already closed, the tap pauses playback instead.
     */
    private void toggleLyrics(View view) {
        if (lyricsPanel.getVisibility() == View.VISIBLE) {
            lyricsPanel.setVisibility(View.GONE);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.close_spotify_player_icon));
            if (getLyrics() != null && !getLyrics().equals("")) {
                viewLyricsButton.setVisibility(View.VISIBLE);
            }
        } else {
            pausePlayback();
        }
    }

    private void onNextClick(View view) {
        playNextTrack();
    }

    /**
     * An empty string means no lyrics; callers here treat null the same way.
     */
    protected abstract String getLyrics();
    protected abstract void playNextTrack();
    public abstract void pausePlayback();

    /**
     * When lyrics exist, the lyrics button shows only while the panel is hidden, and the text is
     * refreshed. With no lyrics, both panel and button are hidden and the close icon is reset to
     * the normal one.
     */
    protected void refreshViews() {
        // Skips the refresh on a detached fragment, because getResources throws when the fragment
        // is not attached.
        if (!isAdded() || getContext() == null) {
            return;
        }
        if (getLyrics() != null && !getLyrics().equals("")) {
            if (lyricsPanel.getVisibility() == View.GONE) {
                viewLyricsButton.setVisibility(View.VISIBLE);
            } else {
                viewLyricsButton.setVisibility(View.GONE);
            }
            lyricsText.setText(getLyrics());
        } else {
            lyricsPanel.setVisibility(View.GONE);
            viewLyricsButton.setVisibility(View.GONE);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.close_spotify_player_icon));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_music_player, container, false);
        lyricsContainer = (ViewGroup) rootView.findViewById(R.id.spotify_player);
        titleView = (TextView) rootView.findViewById(R.id.spotify_player_song);
        artistView = (TextView) rootView.findViewById(R.id.spotify_player_artist);
        closeButton = (ImageView) rootView.findViewById(R.id.spotify_player_close);
        albumArt = (ImageView) rootView.findViewById(R.id.spotify_player_image);
        playPauseButton = (ImageView) rootView.findViewById(R.id.spotify_player_play_pause);
        nextButton = (ImageView) rootView.findViewById(R.id.spotify_player_next);
        lyricsPanel = rootView.findViewById(R.id.lyrics_container);
        lyricsText = (TextView) rootView.findViewById(R.id.lyrics_text);
        viewLyricsButton = (Button) rootView.findViewById(R.id.view_lyrics);
        viewLyricsButton.setOnClickListener((view) -> showLyrics(view));
        closeButton.setOnClickListener(view -> { toggleLyrics(view); });
        // The panel height is two fifths of the screen height from ScreenMetrics, using integer
        // division; a height of 1920 gives 768.
        lyricsPanel.getLayoutParams().height = ScreenMetrics.getInstance(getActivity()).getHeight() * 2 / 5;
        nextButton.setOnClickListener((view) -> onNextClick(view));

        // The font is loaded from assets on each view creation and applied to the title, artist
        // and lyrics views.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/futurabt-book-opentype.otf");
        titleView.setTypeface(typeface);
        artistView.setTypeface(typeface);
        lyricsText.setTypeface(typeface);

        return rootView;
    }
}
