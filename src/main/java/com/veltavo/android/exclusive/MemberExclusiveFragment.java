/*
 * Picks which screen the members tab shows in its child container and keeps it matching the
 * membership state. onResume, refresh and forwarded activity results all call showState. showState
 * reads login and membership from MySeatApiClient and replaces the child only when it shows the
 * wrong kind of screen. Activity results go to the current child first, so its own handling runs
 * before the state is checked again.
 */
package com.veltavo.android.exclusive;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.NoHeaderTimelineFragment;
import com.veltavo.gherbo.R;

/**
 * The members tab. A signed-in member sees the members' timeline (videos, sponsored posts and
 * tracks); everyone else sees the subscribe screen, ExclusiveInfoFragment, until they are a member.
 */
public class MemberExclusiveFragment extends Fragment implements Refreshable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold member_exclusive_container, which showState fills.
        return inflater.inflate(R.layout.fragment_member_exclusive, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        showState();
    }

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen("Members");
        // refresh may be called while the fragment is not attached, and the child fragment manager
        // is used only once it is.
        if (isAdded()) {
            showState();
        }
    }

    /**
     * Swaps the child when the membership changed since it was put in: the members-only check.
     */
    private void showState() {
        MySeatApiClient api = MySeatApiClient.getInstance(getActivity());
        // Both conditions must hold. A logged-out user counts as a non-member whatever
        // getMembershipStatus reports, and the first element of its result is the membership flag.
        boolean member = api.isLoggedIn() && api.getMembershipStatus().first;
        Fragment current = getChildFragmentManager().findFragmentById(R.id.member_exclusive_container);
        // Example: a member whose container already holds a NoHeaderTimelineFragment returns here,
        // so the timeline is not rebuilt on every resume.
        if (current != null && member == (current instanceof NoHeaderTimelineFragment)) {
            return;
        }
        Fragment next;
        if (member) {
            NoHeaderTimelineFragment timeline = new NoHeaderTimelineFragment();
            // Leaves out check-ins, keeps the members' kinds of post.
            timeline.setExcludedTypes("joins");
            timeline.setIncludedTypes("home_team_video,sponsored_post,track");
            next = timeline;
        } else {
            next = new ExclusiveInfoFragment();
        }
        // State loss is allowed because refresh and results can arrive around state saving. The
        // next onResume calls showState again and redoes a lost swap.
        getChildFragmentManager().beginTransaction().replace(R.id.member_exclusive_container, next).commitAllowingStateLoss();
    }

    /**
     * The host forwards its results here: the subscribe screen's login (request code 1) reaches
     * it, and a new membership shows the members' timeline.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MainActivity forwards every result, also while this tab was never shown.
        if (!isAdded()) {
            return;
        }
        Fragment current = getChildFragmentManager().findFragmentById(R.id.member_exclusive_container);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
        // This runs only while the fragment is resumed. Otherwise the next onResume calls
        // showState.
        if (isResumed()) {
            showState();
        }
    }
}
