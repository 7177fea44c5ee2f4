package com.veltavo.android.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavo.gherbo.R;

/**
 * The timeline of one event: the "active_event" argument, or MainActivity's active event.
 */
public class EventTimelineFragment extends BaseTimelineFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater,
                (ViewGroup) inflater.inflate(R.layout.fragment_game_social, container, false), savedInstanceState);
        emptyText = (TextView) rootView.findViewById(R.id.no_results_view);
        return rootView;
    }
}
