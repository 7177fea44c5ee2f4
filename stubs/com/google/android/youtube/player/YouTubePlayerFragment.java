// Stand-in for the YouTube Android player: a fragment with an empty player view; initialize answers
// success at once with a player that plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFF000000);
        return view;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        boolean restored = player != null;
        if (player == null) {
            player = new YouTubePlayer();
        }
        listener.onInitializationSuccess(this, player, restored);
    }
}
