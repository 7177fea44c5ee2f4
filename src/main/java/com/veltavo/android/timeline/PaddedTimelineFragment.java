package com.veltavo.android.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.gherbo.R;

/**
 * The social tab of GameTimelineFragment: its first row is headerContainer, which the host sizes
 * to the carousel above the list.
 */
public class PaddedTimelineFragment extends BaseTimelineFragment {
    private TimelineAction paddingListener;

    /**
     * Called once the padding header exists, so the host can size it.
     */
    public void setPaddingListener(TimelineAction listener) {
        paddingListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater,
                (ViewGroup) inflater.inflate(R.layout.fragment_game_social, container, false), savedInstanceState);
        emptyText = (TextView) rootView.findViewById(R.id.no_results_view);

        headerContainer = new FrameLayout(getContext());
        headerContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (paddingListener != null) {
            paddingListener.execute();
        }
        return rootView;
    }
}
