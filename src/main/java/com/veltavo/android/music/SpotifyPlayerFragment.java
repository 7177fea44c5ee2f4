/*
 * Controls streaming playback through the Spotify SDK player and pairs it with a WavPlayerFragment
 * for Song URLs; starting one side pauses the other. The player, track list, current track and
 * album, and playback flags are static, so every instance shares them and they outlive a single
 * fragment. initPlayer must finish before the methods that use the player without a null check:
 * togglePlayback, playTrack, resumePlayback and togglePlaylist. Each SDK event is re-sent as a
 * "player_changed" broadcast, which this fragment's receiver turns into refreshViews while it is
 * resumed. A delivered-track event advances through the stored list, and pause and play events
 * notify the SpotifyPlaybackListener.
 */
package com.veltavo.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.veltavo.android.MainActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.AlbumTrack;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.Song;
import com.veltavo.android.model.music.SpotifyAlbum;
import com.veltavo.android.model.music.SpotifyTrack;
import com.veltavo.gherbo.R;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;
import com.squareup.picasso.Picasso;
import com.urbanairship.v;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlayerFragment extends BasePlayerFragment {

    public static final String TAG = SpotifyPlayerFragment.class.getSimpleName();

    /**
     * These static fields are shared by every instance. release clears the player and the flags
     * but keeps the track list, current track and album.
     */
    private static SpotifyTrack currentTrack;
    private static SpotifyAlbum currentAlbum;
    private static List<SpotifyTrack> spotifyTracks;
    private static Player player;
    /**
     * Set on an SDK play event. It is cleared by pausePlayback, by release, and by onDestroy under
     * MainActivity. refreshViews and pausePlayback read this flag rather than asking the player.
     */
    private static boolean playing = false;
    private static boolean initialized = false;
    /**
     * Kept static so that a later initPlayer can unregister the callback added by an earlier one
     * before adding a new one.
     */
    private static Player.NotificationCallback notificationCallback;
    private SpotifyPlaybackListener playbackListener;
    private AlbumPlaybackListener albumListener;
    private WavPlayerFragment wavFragment;
    /**
     * The same intent is reused for every event broadcast; onResume registers the receiver for
     * this action.
     */
    private Intent playerChangedIntent = new Intent("com.veltavo.android.player_changed");

    /**
     * Shared by every pause, resume and playUri call; results and errors are ignored.
     */
    private final Player.OperationCallback operationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so event broadcasts refresh the views
     * only while the fragment is resumed.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshViews();
        }
    };

    /**
     * The listener is told three things: onReady when initialization finishes, onTrackStarted with
     * the current track on each play event, and onPaused on each pause event.
     */
    public interface SpotifyPlaybackListener {
        void onTrackStarted(SpotifyTrack spotifyTrack);

        void onPaused();

        void onReady();
    }

    /**
     * This fragment only passes the listener on to the WAV fragment, which makes the calls.
     */
    public interface AlbumPlaybackListener {
        void onAlbumTrackPlaying(AlbumTrack albumTrack);

        void onPlaybackPaused();
    }

    /**
     * Builds a fragment that attaches itself, with its WAV companion, through the given fragment's
     * child fragment manager.
     */
    public static SpotifyPlayerFragment createWithFragment(Fragment fragment) {
        SpotifyPlayerFragment spotifyPlayerFragment = new SpotifyPlayerFragment();
        spotifyPlayerFragment.attachFragments(null, fragment);
        return spotifyPlayerFragment;
    }

    public static SpotifyPlayerFragment createWithActivity(FragmentActivity activity) {
        SpotifyPlayerFragment spotifyPlayerFragment = new SpotifyPlayerFragment();
        spotifyPlayerFragment.attachFragments(activity, null);
        return spotifyPlayerFragment;
    }

    /**
     * Uses the activity's fragment manager when activity is non-null; otherwise fragment must be
     * non-null. Both fragments are added to R.id.container in one commit. When the check fails,
     * nothing is committed and wavFragment stays null, which the WAV calls in this class test for.
     */
    private void attachFragments(FragmentActivity activity, Fragment fragment) {
        FragmentTransaction fragmentTransaction;

        if (activity != null) {
            fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
        }
        // The player fragments are only attached when the version code is not 597
        if (GameConfig.getVersionCode(getContext()) != 597L) {
            wavFragment = new WavPlayerFragment();
            fragmentTransaction.add(R.id.container, this).add(R.id.container, wavFragment).commit();
        }
    }

    /**
     * Handles the play/pause button and needs an initialized player.
     */
    private void togglePlayback(View view) {
        if (player.getPlaybackState().isPlaying) {
            player.pause(operationCallback);
        } else {
            player.resume(operationCallback);
        }
    }

    public static SpotifyTrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Initialization is asynchronous. On success it replaces the static player, clears the stored
     * list and current track, logs in with the same token, then sets up the callbacks and notifies
     * the listener.
     */
    public void initPlayer(final String accessToken, final ConnectionStateCallback connectionCallback) {
        Config playerConfig = new Config(v.k(), accessToken, GameConfig.getServerPath(v.k()));
        Spotify.getPlayer(playerConfig, this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                initialized = true;
                player = spotifyPlayer;
                spotifyTracks = null;
                currentTrack = null;
                player.login(accessToken);
                // The callback is removed before being added, so calling initPlayer again with the
                // same callback does not register it twice.
                player.removeConnectionStateCallback(connectionCallback);
                player.addConnectionStateCallback(connectionCallback);
                // Unregisters the callback from an earlier initialization so events are not
                // handled twice.
                if (notificationCallback != null) {
                    player.removeNotificationCallback(notificationCallback);
                }
                notificationCallback = new Player.NotificationCallback() {
                    @Override
                    public void onPlaybackEvent(PlayerEvent playerEvent) {
                        // Every event is broadcast, so this fragment's receiver and any other
                        // listener for the action can refresh.
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(playerChangedIntent);
                        }

                        // The current track has finished, so playback moves to the next entry in
                        // the stored list.
                        if (playerEvent == PlayerEvent.kSpPlaybackNotifyTrackDelivered) {
                            playNextTrack();
                        }
                        if (playerEvent == PlayerEvent.kSpPlaybackNotifyPause) {
                            if (playbackListener != null) {
                                playbackListener.onPaused();
                            }
                            if (wavFragment != null) {
                                wavFragment.refreshViews();
                            }
                        }
                        if (playerEvent == PlayerEvent.kSpPlaybackNotifyPlay) {
                            playing = true;
                            if (playbackListener != null) {
                                playbackListener.onTrackStarted(currentTrack);
                            }
                        }
                    }

                    @Override
                    public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
                        Log.d(TAG, "Playback error: " + error);
                    }
                };
                player.addNotificationCallback(notificationCallback);
                // onReady reaches only a listener that was set before initialization finished.
                if (playbackListener != null) {
                    playbackListener.onReady();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "Could not initialize player: " + throwable.getMessage());
            }
        });
    }

    public AlbumTrack getCurrentAlbumTrack() {
        if (wavFragment != null) {
            return wavFragment.getCurrentAlbumTrack();
        } else {
            return null;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * This check is null-safe, so it can be called before initPlayer or after release.
     */
    public boolean isSpotifyPlaying() {
        return (player != null && player.getPlaybackState() != null && player.getPlaybackState().isPlaying);
    }

    public boolean isWavPlaying() {
        return wavFragment != null && wavFragment.isPlaying();
    }

    public void pauseIfPlaying() {
        if (player != null && player.getPlaybackState() != null && player.getPlaybackState().isPlaying) {
            player.pause(operationCallback);
        }
    }

    /**
     * Pauses streaming, hides this panel and pauses the WAV companion if there is one.
     */
    public void stopAll() {
        pausePlayback();
        lyricsContainer.setVisibility(View.GONE);
        if (wavFragment != null) {
            wavFragment.pause();
        }
    }

    /**
     * Pauses the WAV side first. hasListSelected is true only when the track's id is in the
     * previously stored list. The stored list is then replaced by tracks, which must be non-null.
     * For a new list the URI plays from the start. For the same list, if this URI is loaded and
     * playing it pauses, if loaded and paused it resumes, and otherwise it plays the URI. Tapping
     * the playing track again therefore pauses it.
     */
    public void playTrack(final SpotifyTrack track, final List<SpotifyTrack> tracks, final SpotifyAlbum album) {
        if (wavFragment != null) {
            wavFragment.pausePlayback();
        }
        // Whether the track is part of the previously loaded list
        boolean hasListSelected = false;
        currentAlbum = album;
        currentTrack = track;

        if (spotifyTracks != null) {
            for (SpotifyTrack t : spotifyTracks) {
                if (t.getTrackId().equals(track.getTrackId())) {
                    hasListSelected = true;
                    break;
                }
            }
        }

        // Copies the caller's list, so later changes to that list do not affect the stored one.
        spotifyTracks = new ArrayList<>();
        spotifyTracks.addAll(tracks);

        // This is the URI that playUri takes, and the same string is compared with the player's
        // current-track metadata below.
        final String trackUri = "spotify:track:" + track.getTrackId();

        if (!hasListSelected) {
            player.playUri(operationCallback, trackUri, 0, 0);
        } else if (player.getPlaybackState().isPlaying && player.getMetadata().currentTrack != null && player.getMetadata().currentTrack.uri.equals(trackUri)) {
            player.pause(operationCallback);
        } else if (player.getMetadata().currentTrack != null && player.getMetadata().currentTrack.uri.equals(trackUri)) {
            player.resume(operationCallback);
        } else {
            player.playUri(operationCallback, trackUri, 0, 0);
        }
    }

    /**
     * Pauses the WAV side, then resumes streaming only if it is not already playing.
     */
    public void resumePlayback() {
        if (wavFragment != null) {
            wavFragment.pausePlayback();
        }

        if (!player.getPlaybackState().isPlaying) {
            player.resume(operationCallback);
        }
    }

    /**
     * Hands playback to the WAV side by pausing streaming, hiding this panel and resuming the WAV
     * player.
     */
    public void resumeAll() {
        pausePlayback();
        lyricsContainer.setVisibility(View.GONE);
        if (wavFragment != null) {
            wavFragment.resume();
        }
    }

    public void setPlaybackListener(SpotifyPlaybackListener spotifyPlaybackListener) {
        playbackListener = spotifyPlaybackListener;
    }

    public void setAlbumListener(AlbumPlaybackListener listener) {
        albumListener = listener;
        if (wavFragment != null) {
            wavFragment.setAlbumListener(listener);
        }
    }

    /**
     * Switches to WAV playback by pausing streaming, hiding this panel and playing the song at
     * once.
     */
    public void playWav(Song song, List<AlbumTrack> albumTracks) {
        pausePlayback();
        lyricsContainer.setVisibility(View.GONE);
        if (wavFragment != null) {
            wavFragment.play(song, albumTracks, true);
        }
    }

    /**
     * With a null list, the WAV fragment's playNextTrack rewinds and pauses at the end instead of
     * advancing.
     */
    public void playWavTrack(Track track) {
        playWav(track, null);
    }

    /**
     * Lists match only by their first track's id: a stored [A, B] and a given [A, C] count as the
     * same list, which then toggles between pause and resume. Otherwise it starts from the first
     * given track. An unmatched empty list does nothing.
     */
    public void togglePlaylist(List<SpotifyTrack> tracks, SpotifyAlbum album) {
        if (wavFragment != null) {
            wavFragment.pausePlayback();
        }
        currentAlbum = album;
        final boolean hasListSelected = spotifyTracks != null && !spotifyTracks.isEmpty() && !tracks.isEmpty()
                && spotifyTracks.get(0).getTrackId().equals(tracks.get(0).getTrackId());

        if (hasListSelected && !player.getPlaybackState().isPlaying) {
            player.resume(operationCallback);
        } else if (hasListSelected && player.getPlaybackState().isPlaying) {
            player.pause(operationCallback);
        } else if (tracks.size() > 0) {
            playTrack(tracks.get(0), tracks, album);
        }
    }

    /**
     * If any entry in allTracks has the current album track's id, the WAV player toggles and the
     * method returns. Otherwise song starts with allTracks as its list. The match is by id, so a
     * different object for the same track still counts.
     */
    public void toggleWavItem(Song song, List<AlbumTrack> allTracks) {
        pausePlayback();
        lyricsContainer.setVisibility(View.GONE);
        if (wavFragment != null) {
            for (AlbumTrack track : allTracks) {
                if (getCurrentAlbumTrack() != null && track.getId() == getCurrentAlbumTrack().getId()) {
                    if (wavFragment.isPlaying()) {
                        wavFragment.pause();
                    } else {
                        wavFragment.resume();
                    }
                    return;
                }
            }

            wavFragment.play(song, allTracks, true);
        }
    }

    /**
     * Returns early while the flag is false, so no pause is sent unless a play event was seen
     * since the last pause or release.
     */
    @Override
    public void pausePlayback() {
        if (!playing) {
            return;
        }

        if (player != null) {
            player.pause(operationCallback);
        }
        playing = false;
    }

    /**
     * The download path of the current track serves as the lyrics text; it is empty when there is
     * no current track or no path.
     */
    @Override
    protected String getLyrics() {
        if (currentTrack == null || currentTrack.getDownloadPath() == null || currentTrack.getDownloadPath().equals("")) {
            return "";
        } else {
            return currentTrack.getDownloadPath();
        }
    }

    /**
     * Looks up the current track in the stored list and plays the entry after it. Nothing happens
     * for the last entry or when the track is absent. spotifyTracks and currentTrack must be
     * non-null. For [A, B, C] with B current, C plays.
     */
    @Override
    protected void playNextTrack() {
        for (int i = 0; i < spotifyTracks.size(); i++) {
            String trackId = spotifyTracks.get(i).getTrackId();
            if (player != null && currentTrack.getTrackId().equals(trackId) && (i + 1) < spotifyTracks.size()) {
                player.playUri(operationCallback, "spotify:track:" + spotifyTracks.get(i + 1).getTrackId(), 0, 0);
                // playTrack makes the next track current, so the next delivered event advances
                // again from there.
                playTrack(spotifyTracks.get(i + 1), spotifyTracks, currentAlbum);
                return;
            }
        }
    }

    /**
     * While playing, it shows the panel with the track name, artist and album art, and sets the
     * play/pause icon from the player state. This needs currentTrack, currentAlbum and player to
     * be non-null.
     */
    @Override
    protected void refreshViews() {
        super.refreshViews();

        if (playing) {
            lyricsContainer.setVisibility(View.VISIBLE);
            titleView.setText(currentTrack.getName());
            artistView.setText(currentTrack.getArtistName());
            // The album art image is chosen for the view's current width.
            Picasso.get().load(currentAlbum.getBestImage(albumArt.getWidth()).getUrl()).into(albumArt);
            if (player.getPlaybackState().isPlaying) {
                playPauseButton.setImageResource(R.drawable.pause_icon);
            } else {
                playPauseButton.setImageResource(R.drawable.spotify_player_play_icon);
            }
        } else {
            lyricsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, along with its receiver and
        // wavFragment reference.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        playPauseButton.setOnClickListener(view -> togglePlayback(view));
        refreshViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                playing = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded()) {
            getActivity().unregisterReceiver(playerReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter playerFilter = new IntentFilter("com.veltavo.android.player_changed");
        getActivity().registerReceiver(playerReceiver, playerFilter);
        refreshViews();
    }

    /**
     * Only acts when a player exists. It pauses, logs out, destroys and drops the player, and
     * clears initialized, so isInitialized shows that initPlayer is needed again.
     */
    public void release() {
        if (player != null) {
            initialized = false;
            player.pause(operationCallback);
            player.logout();
            Spotify.destroyPlayer(player);
            player = null;
            playing = false;
        }
    }
}
