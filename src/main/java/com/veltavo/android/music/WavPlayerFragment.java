/*
 * Plays Song URLs with a single static MediaPlayer shared by all instances, and can step through
 * an optional list of album tracks. play replaces the player and prepares it asynchronously. While
 * preparing, start and pause requests only set playWhenPrepared, which the prepared callback reads
 * to decide whether to start. Each state change sends a "wav_player_changed" broadcast, which the
 * fragment's receiver turns into refreshViews while resumed. refreshViews updates the panel and
 * reports the playback state to the AlbumPlaybackListener.
 */
package com.veltavo.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltavo.android.model.AlbumTrack;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.Song;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

public class WavPlayerFragment extends BasePlayerFragment {

    public static final String TAG = WavPlayerFragment.class.getSimpleName();
    /**
     * Controls whether the panel shows. It is set on preparation and by resume, and cleared by
     * pausePlayback but not by pause, so the panel stays visible after a plain pause.
     */
    private static boolean wavPlaying = false;
    private SpotifyPlayerFragment.AlbumPlaybackListener albumListener;
    private static MediaPlayer mediaPlayer;
    /**
     * True while prepareAsync runs, when start and pause are not allowed; a start or pause then
     * only sets playWhenPrepared, which decides whether playback starts once prepared.
     */
    private static boolean preparing = false;
    /**
     * The prepared callback reads this when preparation ends, not when play was called, so a pause
     * made during preparation cancels autoplay.
     */
    private static boolean playWhenPrepared = false;

    private static List<AlbumTrack> wavTracks;
    private static Song currentItem;

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver wavReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshViews();
        }
    };

    /**
     * Does nothing until play has created a player. During preparation isPlaying is false, so a
     * tap goes to startPlayer, which only asks for playback once prepared.
     */
    private void togglePlayback(View view) {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            startPlayer();
        }
        if (getActivity() != null) {
            Intent indIntent = new Intent("com.veltavo.android.wav_player_changed");
            getActivity().sendBroadcast(indIntent);
        }
    }

    /**
     * shouldPlay is the value of playWhenPrepared when preparation ends. wavPlaying is set even
     * when playback does not start, so a track loaded paused still shows the panel.
     */
    private void onWavPrepared(boolean shouldPlay, MediaPlayer mp) {
        preparing = false;
        wavPlaying = true;
        if (shouldPlay) {
            mediaPlayer.start();
        }
        if (getActivity() != null) {
            Intent indIntent = new Intent("com.veltavo.android.wav_player_changed");
            getActivity().sendBroadcast(indIntent);
        }
    }

    /**
     * When a track finishes, playback moves to the next one.
     */
    private void onWavCompleted(MediaPlayer mp) {
        playNextTrack();
    }

    /**
     * Clears wavPlaying first, so the refresh the broadcast causes hides the panel and reports a
     * pause.
     */
    @Override
    public void pausePlayback() {
        wavPlaying = false;

        if (mediaPlayer != null) {
            pausePlayer();
        }
        if (getActivity() != null) {
            Intent indIntent = new Intent("com.veltavo.android.wav_player_changed");
            getActivity().sendBroadcast(indIntent);
        }
    }

    @Override
    protected String getLyrics() {
        if (currentItem == null || currentItem.getLyrics() == null || currentItem.getLyrics().equals("")) {
            return "";
        } else {
            return currentItem.getLyrics();
        }
    }

    /**
     * counter counts the entries visited, so when the current item is at index i, counter is i +
     * 1, the index of the next entry. With 3 tracks and index 1 current, index 2 plays. With the
     * last track current, 3 < 3 fails and the first track is loaded without playing. Matching uses
     * reference equality, so an item not in the list also wraps to the first track. A null or
     * empty list rewinds and pauses instead.
     */
    @Override
    protected void playNextTrack() {
        if (mediaPlayer == null) {
            return;
        }
        Song nextTrack = null;
        if (wavTracks == null || wavTracks.size() == 0) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            if (getActivity() != null) {
                Intent indIntent = new Intent("com.veltavo.android.wav_player_changed");
                getActivity().sendBroadcast(indIntent);
            }
            return;
        } else {
            int counter = 0;
            for (AlbumTrack track : wavTracks) {
                counter++;
                if (currentItem == track) {
                    if (counter < wavTracks.size()) {
                        nextTrack = wavTracks.get(counter);
                    }
                    break;
                }
            }
        }

        if (nextTrack != null) {
            play(nextTrack, wavTracks, true);
        } else {
            play(wavTracks.get(0), wavTracks, false);
        }
    }

    /**
     * Each refresh reports to the listener: onAlbumTrackPlaying for a playing AlbumTrack, and
     * onPlaybackPaused otherwise. A missing artist falls back to the app title string, and a
     * missing picture falls back to the launcher icon.
     */
    @Override
    public void refreshViews() {
        super.refreshViews();
        if (wavPlaying) {
            lyricsContainer.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.pause_icon);
                    if (albumListener != null) {
                        if (currentItem instanceof AlbumTrack) {
                            albumListener.onAlbumTrackPlaying((AlbumTrack) currentItem);
                        } else {
                            albumListener.onPlaybackPaused();
                        }
                    }
                } else {
                    playPauseButton.setImageResource(R.drawable.spotify_player_play_icon);
                    if (albumListener != null) {
                        albumListener.onPlaybackPaused();
                    }
                }
            }
            if (currentItem != null) {
                titleView.setText(currentItem.getTitle());
                if (currentItem instanceof Track && ((Track) currentItem).getArtist() != null && !((Track) currentItem).getArtist().equals("")) {
                    artistView.setText(((Track) currentItem).getArtist());
                } else {
                    artistView.setText(getContext().getResources().getString(R.string.app_title));
                }
                if (currentItem.getPicture() != null) {
                    // The requested size is the view's current width used for both dimensions.
                    Picasso.get().load(currentItem.getPicture().getBestImage(albumArt.getWidth(), albumArt.getWidth()).getSourceURL()).into(albumArt);
                } else {
                    if (getActivity() != null) {
                        albumArt.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));
                    }
                }
            }
        } else {
            lyricsContainer.setVisibility(View.GONE);
            if (albumListener != null) {
                albumListener.onPlaybackPaused();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        playPauseButton.setOnClickListener(view -> togglePlayback(view));
        refreshViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The guard matches the registration in onResume.
        if (isAdded() && getActivity() != null) {
            getActivity().unregisterReceiver(wavReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();

        if (getActivity() != null) {
            IntentFilter wavFilter = new IntentFilter("com.veltavo.android.wav_player_changed");
            getActivity().registerReceiver(wavReceiver, wavFilter);
        }
    }

    public AlbumTrack getCurrentAlbumTrack() {
        if (currentItem instanceof AlbumTrack) {
            return (AlbumTrack) currentItem;
        } else {
            return null;
        }
    }

    /**
     * Returns false while the player is still preparing.
     */
    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public void pause() {
        if (mediaPlayer != null) {
            pausePlayer();
            if (getActivity() != null) {
                Intent indIntent = new Intent("com.veltavo.android.wav_player_changed");
                getActivity().sendBroadcast(indIntent);
            }
        }
    }

    /**
     * Sets wavPlaying and starts playback, or asks for it if the player is still preparing.
     */
    public void resume() {
        if (mediaPlayer != null) {
            wavPlaying = true;
            startPlayer();
            if (getActivity() != null) {
                Intent indIntent = new Intent("com.veltavo.android.wav_player_changed");
                getActivity().sendBroadcast(indIntent);
            }
        }
    }

    /**
     * Calling start on a player that is still preparing is an illegal state, so while preparing
     * the request is only recorded.
     */
    private static void startPlayer() {
        if (preparing) {
            playWhenPrepared = true;
        } else {
            mediaPlayer.start();
        }
    }

    /**
     * While preparing, a pause just cancels the pending autoplay.
     */
    private static void pausePlayer() {
        if (preparing) {
            playWhenPrepared = false;
        } else {
            mediaPlayer.pause();
        }
    }

    public void setAlbumListener(SpotifyPlayerFragment.AlbumPlaybackListener listener) {
        albumListener = listener;
    }

    /**
     * Stops and releases any previous player, then prepares the new one asynchronously. The
     * prepared listener starts playback as requested.
     */
    public void play(Song song, List<AlbumTrack> allTracks, final boolean shouldPlay) {
        // currentItem and wavTracks change before preparation, so getLyrics and playNextTrack see
        // the new song at once.
        currentItem = song;
        wavTracks = allTracks;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(song.getUrl());
            mediaPlayer.setOnPreparedListener(mp -> onWavPrepared(playWhenPrepared, mp));
            mediaPlayer.setOnCompletionListener(mp -> onWavCompleted(mp));
            // Set before prepareAsync, so the prepared callback sees this call's request unless a
            // later start or pause changes it.
            playWhenPrepared = shouldPlay;
            preparing = true;
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
