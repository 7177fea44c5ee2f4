/*
 * Shows a music screen that merges albums from MySeatApiClient with Spotify albums into one
 * horizontal artwork strip, a header for the selected album and a track list below it. Loading
 * runs as a chain of background tasks. fetchAccessToken gets an app-level Spotify token from the
 * MySeat server, and refreshAlbums then starts AlbumLoadTask, which loads Spotify albums with
 * their tracks and then the server's albums. showAlbumList builds one tile per album and selects
 * one. Selecting an album clears both track lists and fills at most one; TrackAdapter renders
 * whichever is non-empty, and LyricsTask attaches lyrics afterwards. Spotify user login runs
 * through the Spotify auth activity, a code exchange on the MySeat server and
 * SpotifyPlayerFragment, whose callbacks keep play and pause icons in step; credentials and the
 * app token sit in static fields shared by every instance.
 */
package com.veltavo.android.music;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.Album;
import com.veltavo.android.model.AlbumTrack;
import com.veltavo.android.model.Lyrics;
import com.veltavo.android.model.Song;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.music.SpotifyAlbum;
import com.veltavo.android.model.music.SpotifyTrack;
import com.veltavo.android.model.music.SpotifyUser;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.gherbo.R;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.squareup.picasso.Picasso;
import com.urbanairship.v;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MusicFragment extends Fragment implements Refreshable, ConnectionStateCallback,
        TimelineRefreshListener
{

    /**
     * Log tag used by the connection callbacks.
     */
    public static final String TAG = MusicFragment.class.getSimpleName();

    /**
     * Built in onCreateView from the deep-link domain resource. Being static, every instance
     * shares the last value set, and startSpotifyLogin relies on onCreateView having run first.
     */
    private static String redirectUri;

    /**
     * The user's Spotify credentials, restored from PrefsStore in onCreateView and replaced by
     * exchangeLoginCode or refreshCredentials; null means no user login. Being static, it is
     * shared by every instance of the fragment and is written from background threads.
     */
    private static SpotifyCredentials spotifyCredentials;

    /**
     * Fallback token fetched by fetchAccessToken. AlbumLoadTask uses it only when
     * spotifyCredentials is null, so Spotify albums can be listed without a user login.
     */
    private static String appAccessToken;

    private TrackAdapter trackAdapter;

    /**
     * Tracks of the selected Spotify album. showAlbum and showSpotifyAlbum clear both this list
     * and albumTracks, so at most one of the two is non-empty and TrackAdapter shows that one.
     */
    private List<SpotifyTrack> spotifyTracks = new ArrayList<>();

    /**
     * Tracks of the selected server album, holding the same objects as Album.getTracks(), so
     * lyrics set on them land on the album's own track objects.
     */
    private List<AlbumTrack> albumTracks = new ArrayList<>();

    /**
     * Replaced on each load by loadSpotifyAlbums, which may also drop duplicate-named albums for
     * one version code.
     */
    private List<SpotifyAlbum> spotifyAlbums = new ArrayList<>();

    /**
     * Albums from MySeatApiClient.getAlbums, reassigned by AlbumLoadTask on its background thread.
     */
    private List<Album> albums = new ArrayList<>();
    /**
     * After selectAlbum, only one of selectedSpotifyAlbum and selectedAlbum is non-null;
     * addAlbumView checks both when the strip is rebuilt, so the selection survives a reload.
     */
    private SpotifyAlbum selectedSpotifyAlbum;
    private Album selectedAlbum;

    /**
     * Track lists keyed by Spotify album id, merged in batch by batch with putAll; entries from
     * earlier loads stay unless the duplicate filter removes them.
     */
    private Map<String, List<SpotifyTrack>> spotifyAlbumTracks = new HashMap<>();

    /**
     * Set by onLoggedIn and cleared by clearLogin; playing Spotify tracks also needs the player to
     * be initialized.
     */
    private boolean loggedIn;

    /**
     * Album id to select after the next successful load; AlbumLoadTask sets it back to null once a
     * server album with that id is found. When the fragment has arguments without item_id, it
     * holds -1.
     */
    private Long pendingAlbumId;

    /**
     * Limits onLoginFailed to one credential refresh for bad credentials per fragment instance;
     * nothing resets it.
     */
    private boolean credentialsRefreshed = false;
    /**
     * Scratch reference reused by onAlbumClicked while clearing tile backgrounds.
     */
    private LinearLayout albumItem;
    private LinearLayout albumListLayout;
    private ImageView albumImage;
    private ImageView albumPlayButton;
    private ImageView buyAlbumButton;
    private TextView albumNameText;
    private TextView numSongsText;
    private TextView releasedText;
    private View viewExtraContentButton;
    private RecyclerView songsRecyclerView;
    private Button retryButton;
    private View loader;
    private View memberExclusiveView;
    private SwipeRefreshLayout swipeContainer;
    private ViewGroup musicContainer;
    private ImageView albumExplicitIcon;
    private ViewGroup albumInfoContainer;
    /**
     * Playback helper created in onCreateView; its listeners drive updatePlayingState and the
     * header play icon.
     */
    private SpotifyPlayerFragment player;
    /**
     * Task references kept so onDestroy can cancel them; LyricsTask and UserProfileTask null their
     * own reference when they finish.
     */
    private UserProfileTask userProfileTask;
    private LyricsTask albumLyricsTask;
    private LyricsTask spotifyLyricsTask;
    private AlbumLoadTask albumLoadTask;
    private View rootView;

    /**
     * Reserves room for the explicit badge next to the header title. With the badge, the title is
     * capped at the container width minus the icon width and a 10-pixel gap: a 600 px container
     * and a 40 px icon give a 550 px cap. Without the badge the title may use the full 600 px.
     */
    private void showExplicitIcon(boolean isExplicit)
    {
        if (isExplicit)
        {
            int expIconWidth = albumExplicitIcon.getDrawable().getIntrinsicWidth();
            int maxWidth = albumInfoContainer.getWidth() - 10 - expIconWidth;
            albumNameText.setMaxWidth(maxWidth);
            albumExplicitIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            albumNameText.setMaxWidth(albumInfoContainer.getWidth());
            albumExplicitIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on AlbumLoadTask's background thread. It replaces spotifyAlbums with the album list for
     * the given token, then fetches their track lists in slices and merges each result into
     * spotifyAlbumTracks. Any SpotifyApiException from either call propagates to the caller, which
     * answers a 401 by refreshing the token and retrying once.
     */
    private void loadSpotifyAlbums(String accessToken) throws SpotifyApiException
    {
        spotifyAlbums = SpotifyApiClient.loadAlbums(accessToken);
        // Track lists are fetched in batches of 20 albums.
        int start = 0;
        int end = 20;
        boolean finished = false;
        // Worked example with 45 albums: slices [0,20) and [20,40) load normally. On the third
        // pass end becomes 60, which exceeds 45, so finished is set, end is clamped to 45, slice
        // [40,45) loads and the loop breaks. With exactly 40 albums, the third pass clamps end to
        // 40, start equals end, and the empty slice is skipped. With no albums, the first pass
        // breaks before any request.
        while (!finished)
        {
            if (end > spotifyAlbums.size())
            {
                finished = true;
            }
            if (finished)
            {
                end = spotifyAlbums.size();
            }

            // Stops before requesting an empty slice, which happens when the size is 0 or a
            // multiple of 20.
            boolean isEmpty = start == end;
            if (isEmpty)
            {
                break;
            }

            List<SpotifyAlbum> subList = spotifyAlbums.subList(start, end);
            Map<String, List<SpotifyTrack>> tracks = SpotifyApiClient.loadAlbumTracks(accessToken, subList);
            spotifyAlbumTracks.putAll(tracks);
            if (finished)
            {
                break;
            }
            start = start + 20;
            end = end + 20;
        }

        // For this game, drop albums that share a name with another album and have no explicit tracks.
        if(GameConfig.getVersionCode(getContext()) == 605L)
        {
            // An album is removed only while another album with a different id and the same name
            // is still in the list, and its cached tracks go with it. Example: A and B share a
            // name and neither has explicit tracks; A is removed because B is present, then B is
            // kept because A is gone. If only A has explicit tracks, A stays and B is removed.
            Iterator<SpotifyAlbum> itr = spotifyAlbums.iterator();
            while (itr.hasNext())
            {
                SpotifyAlbum album1 = itr.next();
                for(SpotifyAlbum album2 : spotifyAlbums)
                {
                    if(!album1.getAlbumId().equals(album2.getAlbumId())
                            && album1.getName().equals(album2.getName())
                            && !hasExplicitTracks(album1.getAlbumId()))
                    {
                        // Removal goes through the outer iterator, and the break right after
                        // leaves the inner for-each at once, so its iterator is never advanced
                        // after the list changed.
                        itr.remove();
                        spotifyAlbumTracks.remove(album1.getAlbumId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds one tile for the album strip, a square artwork image plus an inflated title row, and
     * appends it to albumListLayout. Exactly one of spotifyAlbum and album is expected to be
     * non-null; it decides where the explicit flag comes from and what a tap selects. highResUrl
     * is passed on for the large header image. The tile may also select itself, which fills the
     * header and track list at once.
     */
    private void addAlbumView(String imageUrl, String highResUrl, String title, boolean isFirst, boolean isLast,
            final SpotifyAlbum spotifyAlbum, final Album album)
    {
        ImageView imageView = new ImageView(getActivity());
        imageView.setPadding(5, 5, 5, 5);
        // Thumbnail edge in pixels from the album_dimension resource. The tile is 10 px wider to
        // fit the 5 px image padding on each side.
        final int dimension = (int) getResources().getDimension(R.dimen.album_dimension);
        if (imageUrl != null)
        {
            // Picasso loads asynchronously; a null URL, meaning no artwork, falls back to the
            // bundled placeholder.
            Picasso.get().load(imageUrl).resize(dimension, dimension).into(imageView);
        }
        else
        {
            Picasso.get().load(R.drawable.placeholder).resize(dimension, dimension).into(imageView);
        }
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (album != null && album.isMembersOnly())
        {
            //If members-only album, display exclusive icon on album artwork.
            imageView.setForeground(getResources().getDrawable(R.drawable.exclusive_icon_album));
        }

        LinearLayout parent = new LinearLayout(v.k());
        parent.setOrientation(LinearLayout.VERTICAL);
        // Only the first tile gets a start margin and only the last gets an end margin, so the
        // strip has 5 dp at both outer edges. With a single album isFirst wins, and no end margin
        // is set.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension + 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isFirst)
        {
            params.setMarginStart((int) ScreenMetrics.dipToPixels(getActivity(), 5.0F));
        }
        else if (isLast)
        {
            params.setMarginEnd((int) ScreenMetrics.dipToPixels(getActivity(), 5.0F));
        }
        parent.setLayoutParams(params);
        parent.addView(imageView);

        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout text = (RelativeLayout) inflater.inflate(R.layout.row_album_title, parent,
                false);
        TextView albumTitle = (TextView) text.findViewById(R.id.album_title);
        ImageView imageExplicit = (ImageView) text.findViewById(R.id.icon_explicit);
        albumTitle.setText(title);

        // A Spotify album counts as explicit if any cached track is explicit; server albums carry
        // their own flag. A Spotify album with no entry in spotifyAlbumTracks counts as not
        // explicit.
        boolean isExplicit = false;
        if (spotifyAlbum != null)
        {
            if (spotifyAlbumTracks.containsKey(spotifyAlbum.getAlbumId()))
            {
                List<SpotifyTrack> trackList = spotifyAlbumTracks.get(spotifyAlbum.getAlbumId());
                Objects.requireNonNull(trackList);
                for (SpotifyTrack track : trackList)
                {
                    if (track.isExplicit())
                    {
                        isExplicit = true;
                        break;
                    }
                }
            }
        }

        else if (album != null)
        {
            if (album.isExplicit())
            {
                isExplicit = true;
            }
        }

        if(isExplicit)
        {
            // The title cap is the tile edge minus the icon width plus 10; a 300 px tile and a 40
            // px icon give 270 px.
            final int expIconWidth = imageExplicit.getDrawable().getIntrinsicWidth();
            final int albumTitleMaxWidth = dimension - expIconWidth + 10;
            albumTitle.setMaxWidth(albumTitleMaxWidth);
            imageExplicit.setVisibility(View.VISIBLE);
        }

        parent.addView(text);

        imageView.setBackgroundColor(getResources().getColor(R.color.transparent));
        albumListLayout.addView(parent);

        // A tap clears every tile's highlight and then selects this album; see onAlbumClicked.
        imageView.setOnClickListener((View clicked) ->
        {
            onAlbumClicked(album, spotifyAlbum, highResUrl, imageView, clicked);
        });

        // Select the first album unless a previously selected album is still listed; then reselect that one.
        boolean isInitialAlbum = false;
        boolean isCurrentAlbum = false;
        if (selectedAlbum != null)
        {
            for (Album a : albums)
            {
                if (a.getId() == selectedAlbum.getId())
                {
                    isInitialAlbum = true;

                    if (album != null)
                    {
                        if (album.getId() == selectedAlbum.getId())
                        {
                            isCurrentAlbum = true;
                        }
                    }

                    break;
                }
            }
        }
        if (selectedSpotifyAlbum != null)
        {
            for (SpotifyAlbum s : spotifyAlbums)
            {
                if (s.getAlbumId().equals(selectedSpotifyAlbum.getAlbumId()))
                {
                    isInitialAlbum = true;

                    if (spotifyAlbum != null)
                    {
                        if (spotifyAlbum.getAlbumId().equals(selectedSpotifyAlbum.getAlbumId()))
                        {
                            isCurrentAlbum = true;
                        }
                    }

                    break;
                }
            }
        }

        // Example: selectedAlbum has id 7 and id 7 is still in albums. Every tile then sees
        // isInitialAlbum true, so only the tile whose album id is 7 selects itself. If id 7 is
        // gone, both flags stay false for every tile and only the first tile selects. Because the
        // strip is rebuilt on each load, this keeps the user's choice across refreshes.
        if ((isFirst && !isInitialAlbum) || isCurrentAlbum)
        {
            selectAlbum(album, spotifyAlbum, highResUrl, imageView);
        }
    }

    /**
     * Reads cached tracks only; it returns false both for an album whose tracks were never loaded
     * and for one with no explicit tracks.
     */
    private boolean hasExplicitTracks(String albumId)
    {
        if(spotifyAlbumTracks.containsKey(albumId))
        {
            List<SpotifyTrack> trackList = spotifyAlbumTracks.get(albumId);
            Objects.requireNonNull(trackList);
            for(SpotifyTrack spotifyTrack : trackList)
            {
                if(spotifyTrack.isExplicit())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the selection border from every tile by resetting the background of each tile's
     * first child, which is the artwork ImageView. selectAlbum then draws the border on the tapped
     * image.
     */
    private void onAlbumClicked(final Album album, final SpotifyAlbum spotifyAlbum, final String url,
                   ImageView view, View view2)
    {
        int i = 0;
        while (i < albumListLayout.getChildCount() && albumListLayout.getChildAt(i) != null)
        {
            albumItem = (LinearLayout)albumListLayout.getChildAt(i);
            albumItem.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.transparent));
            i++;
        }

        selectAlbum(album, spotifyAlbum, url, view);
    }

    /**
     * Opens BuyTrackWindow in album mode. The album travels as an Intent extra, so SpotifyAlbum
     * must be storable in an Intent. The view argument is not used.
     */
    private void onBuyAlbumClicked(final SpotifyAlbum album, final View view)
    {
        Intent intent = new Intent(v.k(), BuyTrackWindow.class);
        intent.putExtra("type", "album");
        intent.putExtra("album", album);
        startActivity(intent);
    }

    /**
     * Handles the header play button. Spotify albums play through togglePlaylist only when the
     * user is logged in and the player is initialized; otherwise promptLogin runs. promptLogin
     * shows its dialog only when loggedIn is false, so a logged-in user with an uninitialized
     * player sees nothing. Server albums pass a membership check when they are members-only.
     */
    private void onPlayButtonClicked(View view)
    {
        if (selectedSpotifyAlbum != null)
        {
            if (loggedIn && player.isInitialized())
            {
                player.togglePlaylist(spotifyTracks, selectedSpotifyAlbum);
            }
            else
            {
                promptLogin();
            }
        }
        else if (selectedAlbum != null)
        {
            // The first element of getMembershipStatus is cast to boolean; false sends the user to
            // onRefresh, which opens ExclusiveInfoActivity.
            if (selectedAlbum.isMembersOnly() && !(boolean)MySeatApiClient.getInstance(getActivity())
                    .getMembershipStatus().first)
            {
                onRefresh();
            }
            else if (!selectedAlbum.getTracks().isEmpty())
            {
                // Playback starts at the first track, so an album with no tracks does not play.
                player.toggleWavItem((Song) selectedAlbum.getTracks().get(0), selectedAlbum.getTracks());
            }
        }
    }

    private void onLoginClicked(View view)
    {
        startSpotifyLogin();
    }

    /**
     * Restarts the whole load chain: fetchAccessToken, then AlbumLoadTask on success. Whichever
     * step ends the chain hides the loader again.
     */
    private void onRetryClicked(View view)
    {
        retryButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        fetchAccessToken();
    }

    /**
     * Request code 1338 routes the profile window's reply to the matching branch of
     * onActivityResult.
     */
    private void launchProfile(Intent intent, SpotifyUser user)
    {
        intent.putExtra("user", user);
        startActivityForResult(intent, 1338);
    }

    /**
     * Logged-in users first fetch their Spotify profile in UserProfileTask, so the window receives
     * it; if loggedIn is true but spotifyCredentials is null, nothing opens. Logged-out users get
     * the window at once, with is_logged_in false.
     */
    private void onProfileClicked(View view)
    {
        final Intent intent = new Intent(getContext(), SpotifyProfileWindow.class);
        intent.putExtra("is_logged_in", loggedIn);
        if (loggedIn)
        {
            if (spotifyCredentials != null)
            {
                userProfileTask = new UserProfileTask(user -> launchProfile(intent, user));
                userProfileTask.execute(spotifyCredentials.getAccessToken());
            }
        }
        else
        {
            startActivityForResult(intent, 1338);
        }
    }

    /**
     * Tries three things in order: open the Spotify app through the spotify: URI, open its store
     * page through a market: URI, then show an install prompt. Each step runs only when the
     * previous startActivity finds no handler. Neither parameter is used; the signature matches a
     * dialog click listener.
     */
    private void openSpotifyApp(final DialogInterface dialogInterface, int id)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("spotify:"));
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            final String storeId = "com.spotify.music";
            final Intent intent2 = new Intent("android.intent.action.VIEW");
            intent2.setData(Uri.parse("market://details?id=" + storeId));
            try
            {
                startActivity(intent2);
            }
            catch (ActivityNotFoundException ex2)
            {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());
                alertDialogBuilder.setMessage("Please install the Spotify app")
                        .setCancelable(true)
                        .setPositiveButton("OK", (dialog1, id1) ->
                        {
                            dialog1.cancel();
                        });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    private void startLogin(DialogInterface dialogInterface, int id)
    {
        startSpotifyLogin();
    }

    /**
     * Creates a new task each time, because an AsyncTask instance can execute only once; the field
     * keeps the latest one for onDestroy.
     */
    private void refreshAlbums()
    {
        albumLoadTask = new AlbumLoadTask();
        albumLoadTask.execute();
    }

    /**
     * Fills the header and track list for a server album. Spotify-only controls are hidden, the
     * Spotify list is cleared and albumTracks is refilled, so TrackAdapter switches to server
     * tracks. The header icon shows pause when one of this album's tracks is the player's current
     * WAV track and is playing. Lyrics load afterwards and are matched by track id.
     */
    private void showAlbum(Album album)
    {
        String title = album.getTitle();
        albumNameText.setText((CharSequence) title);
        numSongsText.setText((CharSequence) (album.getTracks().size() + " " + getResources()
                .getQuantityString(R.plurals.num_tracks, album.getTracks().size())));
        buyAlbumButton.setVisibility(View.GONE);

        releasedText.setVisibility(View.VISIBLE);
        releasedText.setText((CharSequence) (getString(R.string.released) + album.getReleasedYear()));
        if (album.isMembersOnly())
        {
            memberExclusiveView.setVisibility(View.VISIBLE);
        }
        else
        {
            memberExclusiveView.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.spotify_login_separator).setVisibility(View.GONE);
        rootView.findViewById(R.id.spotify_login_layout).setVisibility(View.GONE);
        (spotifyTracks).clear();
        albumTracks.clear();
        albumTracks.addAll(album.getTracks());
        // removeAllViews followed by notifyDataSetChanged makes every row rebind from the new
        // list.
        songsRecyclerView.removeAllViews();
        trackAdapter.notifyDataSetChanged();
        albumPlayButton.setImageResource(R.drawable.album_play);
        // Any matching track switches the icon to pause; the player-state check skips every
        // iteration when no WAV track is playing.
        for (AlbumTrack alb : albumTracks)
        {
            if (player == null || !player.isWavPlaying() || player.getCurrentAlbumTrack() == null)
            {
                continue;
            }
            else if (alb.getId() == player.getCurrentAlbumTrack().getId())
            {
                albumPlayButton.setImageResource(R.drawable.album_pause);
            }
        }

        albumLyricsTask = new LyricsTask(String.valueOf(album.getId()), "myseat");
        albumLyricsTask.execute();

        // Scrolls back to the first row so a new album does not open at the old scroll position.
        // The cast relies on the LinearLayoutManager set in onCreateView.
        LinearLayoutManager manager = (LinearLayoutManager) songsRecyclerView.getLayoutManager();
        manager.scrollToPositionWithOffset(0, 0);
    }

    /**
     * Fills the header and track list for a Spotify album from the tracks cached in
     * spotifyAlbumTracks; no track request is made here. The login row is shown while not logged
     * in, and the buy button is wired to this album. Each track's saved flag is reset so that only
     * the track the player is playing stays marked. Lyrics are then requested with the "spotify"
     * source.
     */
    private void showSpotifyAlbum(SpotifyAlbum album)
    {
        (albumTracks).clear();
        (spotifyTracks).clear();
        trackAdapter.notifyDataSetChanged();
        if (!loggedIn)
        {
            rootView.findViewById(R.id.spotify_login_separator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.spotify_login_layout).setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.btn_view_extra_content).setVisibility(View.GONE);
        if (spotifyAlbumTracks.containsKey(album.getAlbumId()))
        {
            (spotifyTracks).addAll(Objects.requireNonNull(spotifyAlbumTracks.get(album.getAlbumId())));
        }
        String title = album.getName();
        releasedText.setVisibility(View.GONE);
        albumNameText.setText((CharSequence) title);
        numSongsText.setText((CharSequence) (spotifyTracks.size() + " " + getResources()
                .getQuantityString(R.plurals.num_tracks, spotifyTracks.size())));
        buyAlbumButton.setVisibility(View.VISIBLE);
        memberExclusiveView.setVisibility(View.GONE);
        buyAlbumButton.setOnClickListener((View clicked) ->
        {
            onBuyAlbumClicked(album, clicked);
        });
        albumPlayButton.setImageResource(R.drawable.album_play);
        // The saved flag doubles as the now-playing marker read by bindSpotifyTrack and
        // setTrackPlayIcon. It is recomputed for every track, so no flag from an earlier selection
        // stays set.
        for (int i = 0; i < spotifyTracks.size(); i++)
        {
            if (player.isSpotifyPlaying() && SpotifyPlayerFragment
                    .getCurrentTrack() != null && SpotifyPlayerFragment.getCurrentTrack()
                    .getTrackId().equals(spotifyTracks.get(i).getTrackId()))
            {
                spotifyTracks.get(i).setSaved(true);
                albumPlayButton.setImageResource(R.drawable.album_pause);
            }
            else
            {
                spotifyTracks.get(i).setSaved(false);
            }
        }

        boolean isExplicit = false;
        for (SpotifyTrack t : spotifyTracks)
        {
            if (t.isExplicit())
            {
                isExplicit = true;
                break;
            }
        }

        showExplicitIcon(isExplicit);

        songsRecyclerView.removeAllViews();
        trackAdapter.notifyDataSetChanged();

        LinearLayoutManager manager = (LinearLayoutManager) songsRecyclerView.getLayoutManager();
        manager.scrollToPositionWithOffset(0, 0);

        spotifyLyricsTask = new LyricsTask(album.getAlbumId(), "spotify");
        spotifyLyricsTask.execute();
    }

    /**
     * First step of loading. The background step asks the MySeat server for an app-level Spotify
     * token and stores it in the static appAccessToken; a failure comes back as the returned
     * exception rather than being thrown across threads. On failure the loader and swipe spinner
     * stop and the retry button appears. On success AlbumLoadTask takes over and stops them
     * itself.
     */
    private void fetchAccessToken()
    {
        AsyncTask<Void, Void, MySeatApiException> fetchAccessTokenTask =
                new AsyncTask<Void, Void, MySeatApiException>()
        {
            @Override
            protected MySeatApiException doInBackground(Void... voids)
            {
                MySeatApiClient mySeatClient = MySeatApiClient
                        .getInstanceWithTask(getActivity(), this);
                try
                {
                    appAccessToken = mySeatClient.fetchSpotifyToken();
                    return null;
                }
                catch (MySeatApiException ex)
                {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(MySeatApiException ex)
            {
                if (ex != null)
                {
                    loader.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    retryButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    refreshAlbums();
                }
            }
        };
        fetchAccessTokenTask.execute();
    }

    /**
     * Trades the authorization code from the Spotify login activity for credentials on the MySeat
     * server, then persists them. On success the user is marked logged in and the player starts
     * with the new access token; on failure both the in-memory and the stored credentials are
     * cleared and an error dialog appears. The player setup waits for onPostExecute because
     * spotifyCredentials is set only once the background step succeeds.
     */
    private void exchangeLoginCode(final AuthenticationResponse response)
    {
        AsyncTask<Void, Void, MySeatApiException> loginTask = new AsyncTask<Void, Void, MySeatApiException>()
        {
            @Override
            protected MySeatApiException doInBackground(Void... params)
            {
                MySeatApiClient mySeatClient = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                try
                {
                    spotifyCredentials = mySeatClient.exchangeSpotifyCode(response.getCode());
                    PrefsStore.saveSpotifyCredentials(spotifyCredentials, getContext());
                    return null;
                }
                catch (MySeatApiException ex)
                {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(MySeatApiException ex)
            {
                if (ex != null)
                {
                    spotifyCredentials = null;
                    // Saving null clears the stored credentials.
                    PrefsStore.saveSpotifyCredentials(null, getContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(
                            "Unable to load your Spotify Premium account. Please login again.")
                            .setCancelable(true)
                            .setPositiveButton("OK", (DialogInterface dialog, int id) ->
                            {
                                dialog.cancel();
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else
                {
                    onLoggedIn();
                    player.initPlayer(spotifyCredentials.getAccessToken(), MusicFragment.this);
                }
            }
        };
        loginTask.execute();
    }

    /**
     * Resets login state in memory and shows the login row again; the credentials stored in
     * PrefsStore are left as they are. Playback is paused before the player is released.
     */
    private void clearLogin()
    {
        spotifyCredentials = null;
        loggedIn = false;
        rootView.findViewById(R.id.spotify_login_separator).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.spotify_login_layout).setVisibility(View.VISIBLE);
        if (player != null)
        {
            player.pausePlayback();
            player.release();
        }
    }

    /**
     * Draws the selection border on the tapped image and leaves exactly one of the two selection
     * fields non-null, a server album taking precedence if both are passed. The large header image
     * uses the high-resolution URL, or the placeholder when the album has no artwork.
     */
    private void selectAlbum(Album album, SpotifyAlbum spotifyAlbum, String url, ImageView view)
    {
        view.setBackgroundResource(R.drawable.album_round_border);
        if (album != null)
        {
            selectedAlbum = album;
            selectedSpotifyAlbum = null;
            showExplicitIcon(album.isExplicit());
            showAlbum(selectedAlbum);
        }
        else if (spotifyAlbum != null)
        {
            selectedSpotifyAlbum = spotifyAlbum;
            selectedAlbum = null;
            showSpotifyAlbum(selectedSpotifyAlbum);
        }

        if (url != null)
        {
            Picasso.get().load(url).into(albumImage);
        }
        else
        {
            Picasso.get().load(R.drawable.placeholder).into(albumImage);
        }
    }

    /**
     * Precondition: spotifyCredentials is non-null, which both callers check first. Only the
     * access token changes; the refresh token is reused, and the same credentials object is
     * updated in place and persisted. Both callers run it inside doInBackground.
     */
    private SpotifyCredentials refreshCredentials(AsyncTask callerTask) throws MySeatApiException
    {
        MySeatApiClient mySeatClient = MySeatApiClient.getInstanceWithTask(getActivity(), callerTask);
        String accessToken = mySeatClient.refreshSpotifyToken(spotifyCredentials.getRefreshToken());
        spotifyCredentials.setAccessToken(accessToken);
        PrefsStore.saveSpotifyCredentials(spotifyCredentials, getContext());
        return spotifyCredentials;
    }

    /**
     * Opens a specific server album: the id is kept in pendingAlbumId and a full reload starts,
     * after which AlbumLoadTask selects the matching album. Only the albums list is searched, so a
     * Spotify album cannot be chosen this way.
     */
    public void openAlbumById(long albumId)
    {
        pendingAlbumId = albumId;
        swipeContainer.setRefreshing(true);
        fetchAccessToken();
    }

    /**
     * Marks playingTrack as the now-playing row by id and clears the flag on every other track;
     * null clears them all. Example: with tracks a, b and c and b playing, only b is flagged and
     * the header shows pause. The adapter then rebinds so rows pick up the new icons and
     * highlight.
     */
    public void updatePlayingState(SpotifyTrack playingTrack)
    {
        boolean isPlaying = false;
        for (int i = 0; i < (this.spotifyTracks).size(); i++)
        {
            if (playingTrack != null && (this.spotifyTracks).get(i).getTrackId()
                    .equals(playingTrack.getTrackId()))
            {
                (this.spotifyTracks).get(i).setSaved(true);
                isPlaying = true;
            }
            else
            {
                (this.spotifyTracks).get(i).setSaved(false);
            }
        }

        if (isPlaying)
        {
            albumPlayButton.setImageResource(R.drawable.album_pause);
        }
        else
        {
            albumPlayButton.setImageResource(R.drawable.album_play);
        }
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Pause icon for the flagged now-playing track, play icon for any other.
     */
    public void setTrackPlayIcon(ImageView view, SpotifyTrack track)
    {
        if (track.isSaved())
        {
            view.setImageResource(R.drawable.list_pause_button);
        }
        else
        {
            view.setImageResource(R.drawable.list_play_button);
        }
    }

    /**
     * Resyncs row flags with the player, for example from onResume. It looks for the player's
     * current track in the shown list and passes it, or null, to updatePlayingState. Nothing
     * changes while a server WAV track is playing, so the Spotify flags stay as they were.
     */
    public void refreshPlayingState()
    {
        SpotifyTrack currentTrack = null;
        if (SpotifyPlayerFragment.getCurrentTrack() != null && player.isSpotifyPlaying())
        {
            // The loop continues after a match, so if two tracks share an id, the last one wins.
            for (SpotifyTrack track : (this.spotifyTracks))
            {
                if (track.getTrackId().equals(SpotifyPlayerFragment.getCurrentTrack().getTrackId()))
                {
                    currentTrack = track;
                }
            }
        }

        if (player != null && !player.isWavPlaying())
        {
            updatePlayingState(currentTrack);
        }
    }

    /**
     * Refreshable hook; it only records a screen view and reloads no data.
     */
    @Override
    public void refresh()
    {
        Analytics.tracker.trackScreen("Music");
    }

    /**
     * Opens ExclusiveInfoActivity with FINISH_ON_SUBSCRIBE set; both membership checks call it.
     * Request code 11699 has no branch in onActivityResult, so its result is not acted on.
     */
    @Override
    public void onRefresh()
    {
        Intent i = new Intent(v.k(), ExclusiveInfoActivity.class);
        i.putExtra("FINISH_ON_SUBSCRIBE", true);
        startActivityForResult(i, 11699);
    }

    /**
     * Rebuilds the album strip from both sources. Server and Spotify albums are merged into one
     * raw list and sorted by their natural ordering, so every element must be comparable with
     * every other; each is then cast to DatedMusicItem. Each item gets two artwork URLs, a
     * thumbnail sized to the tile and a larger image for the header. Returns early when the
     * fragment has no activity, as when a task finishes after detach.
     */
    public void showAlbumList(List<SpotifyAlbum> spotifyAlbums, List<Album> Ssalbums)
    {
        if (getActivity() == null) return;
        final int dimension = (int) getResources().getDimension(R.dimen.album_dimension);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // Uses the shorter screen side so the header image has the same target size in both
        // orientations; 1080x1920 and 1920x1080 both give 1080.
        if (screenWidth > screenHeight)
        {
            screenWidth = screenHeight;
        }
        albumListLayout.removeAllViews();
        List albumList = new ArrayList<>();
        albumList.addAll(Ssalbums);
        albumList.addAll(spotifyAlbums);
        Collections.sort(albumList);

        for (int i = 0; i < albumList.size(); i++)
        {
            DatedMusicItem musicItem = (DatedMusicItem) albumList.get(i);
            // isFirst and isLast drive the outer margins and the default selection in
            // addAlbumView.
            boolean isLastAlbum = (i == albumList.size() - 1);
            boolean isFirstAlbum = (i == 0);
            if (musicItem instanceof Album)
            {
                Album album = (Album) musicItem;
                String thumbnailUrl = null;
                String originalUrl = null;
                if (album.getArtwork() != null)
                {
                    thumbnailUrl = album.getArtwork()
                            .getBestImage(dimension, dimension).getSourceURL();
                    originalUrl = album.getArtwork()
                            .getBestImage(screenWidth, screenWidth).getSourceURL();
                }
                addAlbumView(thumbnailUrl, originalUrl, album.getTitle(), isFirstAlbum, isLastAlbum, null,
                        album);
            }
            else if (musicItem instanceof SpotifyAlbum)
            {
                SpotifyAlbum album = (SpotifyAlbum) musicItem;
                String thumbnailUrl = null;
                String originalUrl = null;
                // A Spotify album with no images keeps null URLs, so addAlbumView and selectAlbum
                // fall back to the placeholder.
                if (album.getImages() != null && !album.getImages().isEmpty())
                {
                    thumbnailUrl = album.getBestImage(dimension).getUrl();
                    originalUrl = album.getBestImage(screenWidth).getUrl();
                }
                addAlbumView(thumbnailUrl, originalUrl, album.getName(), isFirstAlbum, isLastAlbum, album,
                        null);
            }
        }
    }

    /**
     * Loading starts here, after onCreateView has bound every view that the tasks' onPostExecute
     * steps touch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        fetchAccessToken();
    }

    /**
     * Handles two request codes: 1337 is the Spotify login activity from startSpotifyLogin, and
     * 1338 is SpotifyProfileWindow. For 1337, an authorization code is exchanged; any other
     * response clears login and shows the SDK's error text if there is one. For 1338, the window
     * must return a logged_in extra: true means the intent carries a login response to parse the
     * same way, and false clears login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1337)
        {
            final AuthenticationResponse response = AuthenticationClient
                    .getResponse(resultCode, intent);
            if (response.getType() == AuthenticationResponse.Type.CODE)
            {
                exchangeLoginCode(response);
            }
            else
            {
                clearLogin();
                if (response.getError() != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(response.getError()).setCancelable(true)
                            .setPositiveButton("OK", (DialogInterface dialog, int id) ->
                            {
                                dialog.cancel();
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
        else if (requestCode == 1338)
        {
            // A null intent or an absent logged_in extra leaves the login state unchanged.
            if (intent == null || !intent.hasExtra("logged_in"))
            {
                return;
            }
            boolean isLoggedIn = intent.getBooleanExtra("logged_in", false);
            if (isLoggedIn)
            {
                final AuthenticationResponse response = AuthenticationClient
                        .getResponse(resultCode, intent);
                if (response.getType() == AuthenticationResponse.Type.CODE)
                {
                    exchangeLoginCode(response);
                }
                else
                {
                    if (response.getError() != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(response.getError()).setCancelable(true)
                                .setPositiveButton("OK", (DialogInterface dialog, int id) ->
                                {
                                    dialog.cancel();
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }
            else
            {
                clearLogin();
            }
        }
    }

    /**
     * Rereads dimension resources so values for the new configuration apply without recreating the
     * view: strip height, header image and play button sizes, and both header text sizes. The cast
     * requires albumListLayout's parent to be a FrameLayout. Existing tiles keep the sizes they
     * were built with until the strip is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        ViewGroup.LayoutParams params = albumListLayout.getLayoutParams();
        FrameLayout.LayoutParams albumLayParams = (FrameLayout.LayoutParams) params;
        final int dimension = (int) getResources().getDimension(R.dimen.album_dimension);
        albumLayParams.height = dimension;
        int placeholderSize = (int) getResources().getDimension(R.dimen.placeholder_image_dimen);
        albumImage.getLayoutParams().width = placeholderSize;
        albumImage.getLayoutParams().height = placeholderSize;
        albumImage.requestLayout();
        int playButtonSize = (int) getResources()
                .getDimension(R.dimen.placeholder_album_play_button);
        albumPlayButton.getLayoutParams().width = playButtonSize;
        albumPlayButton.getLayoutParams().height = playButtonSize;
        albumPlayButton.requestLayout();
        albumNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.spotify_album_name_text_size));
        numSongsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.spotify_album_num_tracks_text_size));
    }

    @Override
    public void onConnectionMessage(String message)
    {
        Log.d(TAG, "Received connection message: " + message);
    }

    /**
     * Binds views, wires listeners and prepares the player; no loading starts here. Order matters:
     * the player must exist before stored credentials start it, and rootView must be set before
     * onLoggedIn hides the login row. The redirect URI is rebuilt on every creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        redirectUri = getResources().getString(R.string.deep_link_domain) + "://spotify-callback";
        rootView = inflater.inflate(R.layout.fragment_music, container,
                false);
        TextView title = (TextView)rootView.findViewById(R.id.activity_title);
        if(title != null && GameConfig.getThemeName(getContext()).equals("dark"))
        {
            title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/futurabt-bold-opentype.otf"));
        }
        albumListLayout = (LinearLayout)rootView.findViewById(R.id.album_horizontal_list);
        albumImage = (ImageView)rootView.findViewById(R.id.placeholder_album_image);
        albumPlayButton = (ImageView)rootView.findViewById(R.id.placeholder_album_play);
        albumNameText = (TextView)rootView.findViewById(R.id.placeholder_album_name);
        numSongsText = (TextView)rootView.findViewById(R.id.placeholder_album_num_songs);
        memberExclusiveView = rootView.findViewById(R.id.member_exclusive);
        viewExtraContentButton = rootView.findViewById(R.id.btn_view_extra_content);
        releasedText = (TextView)rootView.findViewById(R.id.placeholder_album_released);
        loader = rootView.findViewById(R.id.loader);
        swipeContainer = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        musicContainer = (ViewGroup)rootView.findViewById(R.id.music_container);
        albumExplicitIcon = (ImageView)rootView.findViewById(R.id.placeholder_explicit);
        albumInfoContainer = (ViewGroup)rootView.findViewById(R.id.placeholder_album_container);
        MusicFragment f = this;
        // Pull-to-refresh reruns the full chain from the token fetch; fetchAccessToken or
        // AlbumLoadTask stops the spinner.
        swipeContainer.setOnRefreshListener(() ->
        {
            f.fetchAccessToken();
        });
        ImageView m_login = rootView.findViewById(R.id.spotify_login_image);
        DrawableTinter.tintImageView(getContext(), m_login, R.color.spotify_green);

        buyAlbumButton = (ImageView)rootView.findViewById(R.id.buy_album);
        DrawableTinter.tintImageView(getContext(), buyAlbumButton, R.color.spotify_fragment_text1);

        // Spotify playback callbacks keep the row flags and header icon in step: a pause clears
        // every flag, and a started track marks its row.
        player = SpotifyPlayerFragment.createWithFragment(MusicFragment.this);
        player.setPlaybackListener(new SpotifyPlayerFragment.SpotifyPlaybackListener()
        {
            @Override
            public void onReady()
            {
            }

            @Override
            public void onPaused()
            {
                updatePlayingState(null);
            }

            @Override
            public void onTrackStarted(SpotifyTrack track)
            {
                updatePlayingState(track);
            }
        });
        // Callbacks for server tracks. After a pause, the header shows play only if Spotify is not
        // playing either. On a new WAV track, it shows pause only if that track belongs to the
        // displayed album.
        player.setAlbumListener(new SpotifyPlayerFragment.AlbumPlaybackListener()
        {
            @Override
            public void onPlaybackPaused()
            {
                if (!player.isSpotifyPlaying())
                {
                    albumPlayButton.setImageResource(R.drawable.album_play);
                }
                trackAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAlbumTrackPlaying(AlbumTrack track)
            {
                for (AlbumTrack alb : albumTracks)
                {
                    if (alb.getId() == track.getId())
                    {
                        albumPlayButton.setImageResource(R.drawable.album_pause);
                        break;
                    }
                }
                trackAdapter.notifyDataSetChanged();
            }
        });

        // Stored credentials let a returning user skip login: the player starts with the saved
        // access token and the login row is hidden. onLoginFailed answers a bad-credentials error
        // from the player by refreshing the token once.
        spotifyCredentials = PrefsStore.getSpotifyCredentials(getContext());
        if (spotifyCredentials != null)
        {
            player.initPlayer(spotifyCredentials.getAccessToken(), MusicFragment.this);
            onLoggedIn();
        }

        songsRecyclerView = (RecyclerView)rootView.findViewById(R.id.songs_recycler_view);
        songsRecyclerView.setHasFixedSize(false);
        trackAdapter = new TrackAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(v.k());

        songsRecyclerView.setLayoutManager(mLayoutManager);
        songsRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        songsRecyclerView.setAdapter(trackAdapter);
        albumPlayButton.setOnClickListener(view ->
        {
            onPlayButtonClicked(view);
        });

        m_login.setOnClickListener(view ->
        {
            onLoginClicked(view);
        });

        retryButton = (Button)rootView.findViewById(R.id.btn_retry);
        // Tints the retry button's start drawable. Index 0 of getCompoundDrawables is the left
        // drawable, so the layout must set one.
        Drawable curve = retryButton.getCompoundDrawables()[0];
        curve = DrawableTinter.tint(curve, getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(curve, null, null, null);
        retryButton.setOnClickListener(view ->
        {
            onRetryClicked(view);
        });

        rootView.findViewById(R.id.btn_spotify_profile)
                .setOnClickListener((View view) ->
                {
                    onProfileClicked(view);
                });

        // item_id from the arguments becomes the pending selection. A missing key gives -1, which
        // matches only an album whose id is -1.
        Bundle arguments = this.getArguments();
        if (arguments != null)
        {
            pendingAlbumId = arguments.getLong("item_id", -1L);
        }

        return rootView;
    }

    /**
     * Cancels the tracked tasks with interruption and releases the player. The token, login-code
     * and credential-refresh tasks are not tracked, so they can still finish after this point.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (userProfileTask != null)
        {
            userProfileTask.cancel(true);
        }
        if (albumLoadTask != null)
        {
            albumLoadTask.cancel(true);
        }
        if (albumLyricsTask != null)
        {
            albumLyricsTask.cancel(true);
        }
        if (spotifyLyricsTask != null)
        {
            spotifyLyricsTask.cancel(true);
        }
        if (player != null)
        {
            player.release();
        }
    }

    /**
     * Called by the player's connection callback and also directly after a successful code
     * exchange or credential restore; it hides the login row.
     */
    @Override
    public void onLoggedIn()
    {
        loggedIn = true;
        rootView.findViewById(R.id.spotify_login_separator).setVisibility(View.GONE);
        rootView.findViewById(R.id.spotify_login_layout).setVisibility(View.GONE);
    }

    @Override
    public void onLoggedOut()
    {
        Log.d(TAG, "onLoggedOut");
    }

    /**
     * Handles a failed player login. Stored credentials are cleared first, before the isAdded
     * check, so they are wiped even when the fragment is detached. kSpErrorNeedsPremium closes the
     * login activity and offers to open the Spotify app. kSpErrorLoginBadCredentials triggers one
     * background refresh, after which refreshCredentials stores the credentials again and the
     * player retries. Any other error, or a second bad-credentials failure, shows the error name.
     */
    @Override
    public void onLoginFailed(com.spotify.sdk.android.player.Error error)
    {
        if (player != null)
        {
            player.release();
        }
        PrefsStore.saveSpotifyCredentials(null, getContext());
        // The dialogs below need an attached activity, so a detached fragment stops after the
        // cleanup.
        if (!this.isAdded())
        {
            return;
        }
        if (error.name().equals("kSpErrorNeedsPremium"))
        {
            // Request code 1337 matches the login activity started by startSpotifyLogin.
            AuthenticationClient.stopLoginActivity(getActivity(), 1337);
            AlertDialog.Builder needsPremBuilder = new AlertDialog.Builder(getActivity());
            needsPremBuilder.setMessage("Track playback requires Spotify Premium.")
                    .setCancelable(true)
                    .setPositiveButton("OK", (final DialogInterface dialog, int id) ->
                    {
                        dialog.cancel();
                    }).setNeutralButton("Open Spotify App",
                    (final DialogInterface dialog, int id) ->
                    {
                        openSpotifyApp(dialog, id);
                    });
            AlertDialog needsPremDialog = needsPremBuilder.create();
            needsPremDialog.show();
        }
        else if (error.name().equals("kSpErrorLoginBadCredentials") && !credentialsRefreshed)
        {
            credentialsRefreshed = true;
            // Without credentials there is nothing to refresh, and the one-time flag stays
            // consumed.
            if (spotifyCredentials != null)
            {
                AsyncTask<Void, Void, MySeatApiException> refreshTask =
                        new AsyncTask<Void, Void, MySeatApiException>()
                        {
                            @Override
                            protected MySeatApiException doInBackground(Void... params)
                            {
                                try
                                {
                                    // Both calls run on the background thread. A refresh failure
                                    // is shown as a dialog, while the player's own outcome arrives
                                    // through the connection callbacks.
                                    spotifyCredentials = refreshCredentials(this);
                                    player.initPlayer(spotifyCredentials.getAccessToken(),
                                            MusicFragment.this);
                                    return null;
                                }
                                catch (MySeatApiException ex)
                                {
                                    return ex;
                                }
                            }

                            @Override
                            protected void onPostExecute(MySeatApiException ex)
                            {
                                if (ex != null)
                                {

                                    final AlertDialog.Builder alertDialogBuilder
                                            = new
                                            AlertDialog.Builder(MusicFragment.this
                                            .getActivity());
                                    alertDialogBuilder.setMessage(ex.getMessage())
                                            .setCancelable(true)
                                            .setPositiveButton("OK",
                                                    (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                    });
                                    final AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        };
                refreshTask.execute();
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Error from Spotify: " + error.name())
                    .setCancelable(true)
                    .setPositiveButton("OK", (DialogInterface dialog, int id) ->
                    {
                        dialog.cancel();
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshPlayingState();
    }

    @Override
    public void onTemporaryError()
    {
        Log.d(TAG, "Temporary error occurred");
    }

    /**
     * Starts the Spotify auth activity and asks for an authorization code rather than a token,
     * because exchangeLoginCode trades the code on the MySeat server. The builder's first
     * argument, the client id, comes from GameConfig.getServerPath. The scopes cover reading the
     * private profile and streaming, and setShowDialog(true) asks for the login dialog even when
     * the user has authorized before. The result returns through request code 1337.
     */
    public void startSpotifyLogin()
    {
        final AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(
                GameConfig.getServerPath(v.k()), AuthenticationResponse.Type.CODE,
                redirectUri);
        builder.setScopes(new String[]{"user-read-private", "streaming"});
        builder.setShowDialog(true);
        final AuthenticationRequest request = builder.build();
        startActivityForResult(
                AuthenticationClient.createLoginActivityIntent(getActivity(), request), 1337);
    }

    /**
     * Asks a logged-out user to log in; does nothing when loggedIn is already true.
     */
    public void promptLogin()
    {
        if (!loggedIn)
        {
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(
                    this.getActivity());
            builder.setMessage("Please login to Spotify to listen to full tracks")
                    .setCancelable(true)
                    .setPositiveButton("Login", (
                            (dialog, id) ->
                    {
                        startLogin(dialog, id);
                    })).setNegativeButton("Cancel",
                            ((dialog, id) ->
                    {
                        dialog.cancel();
                    }));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Callback through which UserProfileTask hands the fetched profile back on the main thread.
     */
    public interface UserCallback
    {
        void onUserLoaded(SpotifyUser user);
    }

    /**
     * Second step of loading, after fetchAccessToken. The background step loads Spotify albums
     * with the user's token when logged in, otherwise with the app token, then loads server
     * albums. Every failure is returned as a SpotifyApiException, so onPostExecute handles one
     * type. A Spotify failure other than a recovered 401 skips the server load entirely.
     */
    private class AlbumLoadTask extends AsyncTask<Void, Void, SpotifyApiException>
    {
        @Override
        protected SpotifyApiException doInBackground(Void... voids)
        {
            try
            {
                String accessToken = (spotifyCredentials != null) ? spotifyCredentials.getAccessToken() : appAccessToken;
                loadSpotifyAlbums(accessToken);
            }
            catch (SpotifyApiException ex)
            {
                // A 401 is answered by refreshing the user's credentials, or by fetching a new app
                // token, and then retrying once. A MySeatApiException during the refresh is
                // swallowed, so the retry runs with the old token and its failure is what gets
                // reported.
                if (ex.getStatusCode() == 401)
                {
                    try
                    {
                        if (spotifyCredentials != null)
                        {
                            spotifyCredentials = refreshCredentials(this);
                            // The player is restarted with the refreshed token from this
                            // background thread.
                            player.initPlayer(spotifyCredentials.getAccessToken(),
                                    MusicFragment.this);
                        }
                        else
                        {
                            MySeatApiClient mySeatClient = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                            appAccessToken = mySeatClient.fetchSpotifyToken();
                        }
                    }
                    catch (MySeatApiException ex2)
                    {
                    }
                    String accessToken = (spotifyCredentials != null) ? spotifyCredentials.getAccessToken() : appAccessToken;
                    try
                    {
                        loadSpotifyAlbums(accessToken);
                    }
                    catch (SpotifyApiException ex2)
                    {
                        return ex2;
                    }
                }
                else
                {
                    return ex;
                }
            }
            try
            {
                MySeatApiClient mySeatClient = MySeatApiClient.getInstance(getActivity());
                // Server albums are requested for this app's version code. A failure keeps its
                // status code and message but is converted to SpotifyApiException.
                albums = mySeatClient.getAlbums(GameConfig.getVersionCode(getContext()), true );
                return null;
            }
            catch (MySeatApiException ex)
            {
                ex.printStackTrace();
                return new SpotifyApiException(ex.getStatusCode(), ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(SpotifyApiException ex)
        {
            // The spinner and loader stop on every outcome; after a failure, the retry button is
            // the only way to reload.
            swipeContainer.setRefreshing(false);
            loader.setVisibility(View.GONE);
            if (ex != null)
            {
                retryButton.setVisibility(View.VISIBLE);
            }
            else
            {
                musicContainer.setVisibility(View.VISIBLE);
                // Resolves a pending album id to a server album before the strip is built, so the
                // reselection logic in addAlbumView picks it. pendingAlbumId stays set when no
                // album matches.
                if (pendingAlbumId != null)
                {
                    for (Album album : albums)
                    {
                        if (album.getId() == pendingAlbumId)
                        {
                            selectedAlbum = album;
                            selectedSpotifyAlbum = null;
                            pendingAlbumId = null;
                            break;
                        }
                    }
                }
                showAlbumList(spotifyAlbums, albums);
            }
        }
    }

    /**
     * Fetches lyrics for one album from the MySeat server, with source "myseat" for server albums
     * or "spotify" for Spotify albums. When it finishes, it attaches them to the tracks in
     * whichever list is current. Matching is by track id, so lyrics for an album the user has
     * since left find no match unless ids coincide. No adapter refresh follows.
     */
    private class LyricsTask extends AsyncTask<Void, Void, List<Lyrics>>
    {
        /**
         * Set on the background thread and read in onPostExecute, which shows it as a dialog.
         */
        private MySeatApiException error;

        private String albumId;

        private String source;

        LyricsTask(String albumId, String source)
        {
            this.albumId = albumId;
            this.source = source;
        }

        @Override
        protected List<Lyrics> doInBackground(Void... voids)
        {
            List<Lyrics> lyricsList = null;
            try
            {
                lyricsList = MySeatApiClient.getInstanceWithTask(getContext(), this)
                        .getLyrics(source, albumId);
            }
            catch (MySeatApiException ex)
            {
                ex.printStackTrace();
                error = ex;
            }
            return lyricsList;
        }

        @Override
        protected void onPostExecute(List<Lyrics> lyricsList)
        {
            // Clears the outer reference so onDestroy does not cancel a task that has already
            // finished.
            if (source.equals("myseat"))
            {
                albumLyricsTask = null;
            }
            else if (source.equals("spotify"))
            {
                spotifyLyricsTask = null;
            }
            if (lyricsList != null)
            {
                if (source.equals("myseat"))
                {
                    for (AlbumTrack track : albumTracks)
                    {
                        for (Lyrics l : lyricsList)
                        {
                            // Server lyrics carry the track id as a string, which is converted to
                            // Long for the comparison.
                            if (track.getId() == Long.valueOf(l.getTrackId()))
                            {
                                track.setLyrics(l.getLyrics());
                            }
                        }
                    }
                }
                else if (source.equals("spotify"))
                {
                    for (SpotifyTrack track : spotifyTracks)
                    {
                        for (Lyrics l : lyricsList)
                        {
                            if (track.getTrackId().equals(l.getTrackId()))
                            {
                                // For Spotify tracks, the lyrics text is stored through
                                // setDownloadPath.
                                track.setDownloadPath(l.getLyrics());
                            }
                        }
                    }
                }
            }
            if (error != null)
            {
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(getContext());
                mAlertDialog.setMessage(error.getMessage()).setCancelable(true)
                        .setPositiveButton("OK", (DialogInterface dialog, int id) ->
                        {
                            dialog.cancel();
                        });
                AlertDialog dialog = mAlertDialog.create();
                dialog.show();
            }
        }
    }

    /**
     * Shows Spotify tracks when there are any, otherwise server tracks. showAlbum and
     * showSpotifyAlbum clear both lists before filling one, so the two never mix.
     */
    private class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder>
    {
        @Override
        public int getItemCount()
        {
            if (spotifyTracks.size() > 0)
            {
                return spotifyTracks.size();
            }
            else if (albumTracks.size() > 0)
            {
                return albumTracks.size();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position)
        {
            // Uses the same precedence as getItemCount, so position always indexes the list that
            // was counted.
            if (spotifyTracks.size() > 0)
            {
                holder.bindSpotifyTrack(spotifyTracks.get(position));
            }
            else if (albumTracks.size() > 0)
            {
                holder.bindAlbumTrack(albumTracks.get(position));
            }
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View inflatedLayout = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.music_recyclerview_item_row, parent, false);
            return new TrackViewHolder(inflatedLayout);
        }

        /**
         * Holds one row's views. The bind methods replace every click listener each time, because
         * holders are reused across rows and across both track types.
         */
        public class TrackViewHolder extends RecyclerView.ViewHolder
        {
            private TextView titleView;

            private TextView numberView;

            private RelativeLayout songRow;

            private ImageView playButton;

            private RelativeLayout buyLayout;

            private ViewGroup rowView;

            private ImageView explicitIcon;

            TrackViewHolder(View itemView)
            {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.music_list_title);
                numberView = (TextView)itemView.findViewById(R.id.music_list_number);
                songRow = (RelativeLayout)itemView.findViewById(R.id.song_row);
                playButton = (ImageView)itemView.findViewById(R.id.music_list_play_button);
                buyLayout = (RelativeLayout)itemView.findViewById(R.id.music_list_buy);
                rowView = (ViewGroup)itemView.findViewById(R.id.row);
                explicitIcon = (ImageView)itemView.findViewById(R.id.music_list_explicit);
                ImageView buyIcon = (ImageView)itemView.findViewById(R.id.music_list_buy_icon);
                DrawableTinter.tintImageView(getContext(), buyIcon, R.color.spotify_fragment_text1);
            }

            /**
             * Logged-in users with an initialized player either toggle pause and resume when
             * tapping the current track, or start the tapped track with the whole album list as
             * the queue. Anyone else goes to promptLogin.
             */
            private void onTrackClicked(SpotifyTrack track, View view)
            {
                if (loggedIn && player.isInitialized())
                {
                    if (SpotifyPlayerFragment.getCurrentTrack() != null && track.getTrackId()
                            .equals(SpotifyPlayerFragment.getCurrentTrack().getTrackId()))
                    {
                        if (player.isSpotifyPlaying())
                        {
                            player.pauseIfPlaying();
                        }
                        else
                        {
                            player.resumePlayback();
                        }
                    }
                    else
                    {
                        player.playTrack(track, (spotifyTracks), selectedSpotifyAlbum);
                    }
                }
                else
                {
                    promptLogin();
                }
            }

            private void openBuyTrack(SpotifyTrack track, View view)
            {
                Intent intent = new Intent(v.k(), BuyTrackWindow.class);
                intent.putExtra("type", "track");
                intent.putExtra("track", track);
                startActivity(intent);
            }

            /**
             * selectedAlbum is non-null here, because server rows exist only after a server album
             * was selected. Members-only albums send non-members to onRefresh. Tapping the
             * player's current server track stops or resumes it; any other track starts playback
             * with the album's full track list.
             */
            private void onAlbumTrackClicked(AlbumTrack track, View view)
            {
                if (selectedAlbum.isMembersOnly() && !(boolean)MySeatApiClient
                        .getInstance(getActivity()).getMembershipStatus().first)
                {
                    onRefresh();
                }
                else
                {
                    if (player.getCurrentAlbumTrack() != null && track.getId()
                            == player.getCurrentAlbumTrack().getId())
                    {
                        if (player.isWavPlaying())
                        {
                            player.stopAll();
                        }
                        else
                        {
                            player.resumeAll();
                        }
                    }
                    else
                    {
                        player.playWav(track, selectedAlbum.getTracks());
                    }
                }
            }

            /**
             * The buy control is hidden for server tracks, and the current WAV track gets the
             * pause icon and the selected row colour. Title width is screen width minus the play
             * button minus 90 dp, minus the explicit icon when shown. Example at 3x density: 1080
             * − 120 − 270 = 690 px, or 645 px with a 45 px icon.
             */
            public void bindAlbumTrack(AlbumTrack track)
            {
                titleView.setText(track.getTitle());
                numberView.setText(String.valueOf(track.getPosition()));
                buyLayout.setVisibility(View.GONE);
                View.OnClickListener mListener =
                        (View view) -> onAlbumTrackClicked(track, view);
                songRow.setOnClickListener(mListener);
                playButton.setOnClickListener(mListener);
                if (player.isWavPlaying() && player.getCurrentAlbumTrack() != null
                        && player.getCurrentAlbumTrack().getId() == track.getId())
                {
                    playButton.setImageResource(R.drawable.list_pause_button);
                    rowView.setBackgroundColor(getResources()
                            .getColor(R.color.spotify_player_row_selected));
                }
                else
                {
                    playButton.setImageResource(R.drawable.list_play_button);
                    rowView.setBackgroundColor(getResources()
                            .getColor(R.color.timeline_background));
                }

                final int screenWidth = ScreenMetrics.getInstance(getActivity()).getWidth();
                final int playButtonWidth = getResources()
                        .getDimensionPixelSize(R.dimen.music_row_play_button);
                final int padding = (int) ScreenMetrics.dipToPixels(getContext(), 90.0F);
                int titleMaxWidth = screenWidth - playButtonWidth - padding;

                if (track.isExplicit())
                {
                    explicitIcon.setVisibility(View.VISIBLE);
                    int imageWidth = explicitIcon.getDrawable().getIntrinsicWidth();
                    titleMaxWidth -= imageWidth;
                }
                else
                {
                    explicitIcon.setVisibility(View.GONE);
                }

                titleView.setMaxWidth(titleMaxWidth);
            }

            /**
             * The row highlight follows the saved flag that updatePlayingState maintains. The buy
             * control is shown, so 110 dp is reserved instead of 90; at 3x density, 1080 − 120 −
             * 330 = 630 px before the explicit icon.
             */
            public void bindSpotifyTrack(SpotifyTrack track)
            {
                titleView.setText(track.getName());
                numberView.setText(track.getTrackNumber());
                setTrackPlayIcon(playButton, track);
                if (track.isSaved())
                {
                    rowView.setBackgroundColor(getResources()
                            .getColor(R.color.spotify_player_row_selected));
                }
                else
                {
                    rowView.setBackgroundColor(getResources()
                            .getColor(R.color.timeline_background));
                }

                View.OnClickListener mListener = (View view) -> onTrackClicked(track, view);
                songRow.setOnClickListener(mListener);
                playButton.setOnClickListener(mListener);

                buyLayout.setVisibility(View.VISIBLE);
                buyLayout.setOnClickListener(view -> openBuyTrack(track, view));

                final int screenWidth = ScreenMetrics.getInstance(getActivity()).getWidth();
                final int playButtonWidth = getResources()
                        .getDimensionPixelSize(R.dimen.music_row_play_button);
                final int padding = (int) ScreenMetrics.dipToPixels(getContext(), 110.0F);
                int titleMaxWidth = screenWidth - playButtonWidth - padding;

                if (track.isExplicit())
                {
                    explicitIcon.setVisibility(View.VISIBLE);
                    int imageWidth = explicitIcon.getDrawable().getIntrinsicWidth();
                    titleMaxWidth -= imageWidth;
                }
                else
                {
                    explicitIcon.setVisibility(View.GONE);
                }

                titleView.setMaxWidth(titleMaxWidth);
            }
        }
    }

    /**
     * Fetches the current user's Spotify profile with the access token passed to execute and hands
     * it to the callback. A failure is shown as a dialog and the callback is skipped.
     */
    private class UserProfileTask extends AsyncTask<String, Void, SpotifyApiException>
    {
        private UserCallback callback;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes that write visible
         * on the main thread.
         */
        private SpotifyUser user;

        UserProfileTask(UserCallback cb)
        {
            this.callback = cb;
        }

        @Override
        protected SpotifyApiException doInBackground(String... params)
        {
            String accessToken = params[0];
            try
            {
                user = SpotifyApiClient.getCurrentUser(accessToken);
                return null;
            }
            catch (SpotifyApiException ex)
            {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(SpotifyApiException ex)
        {
            // Hides the loader and clears userProfileTask on every outcome, so onDestroy does not
            // cancel a finished task.
            loader.setVisibility(View.GONE);
            userProfileTask = null;
            if (ex != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(ex.getMessage()).setCancelable(true)
                        .setPositiveButton("OK", (DialogInterface dialog, int id) ->
                        {
                            dialog.cancel();
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                if (callback != null)
                {
                    callback.onUserLoaded(user);
                }
            }
        }
    }
}
