/*
 * Hosts a GameTimelineFragment for one event inside R.id.social_container. On version code 528 an
 * event passed as the active_event argument is shown at once; in every other case LoadEventTask
 * fetches an event in the background. Once an event is known, showSocialFragment builds the child
 * with the event and is_grey_cup set to true. Activity results are forwarded to the child, and a
 * pending load is cancelled in onDestroy.
 */
package com.veltavo.android.timeline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class SocialFragment extends Fragment implements Refreshable {
    private View rootView;
    private Event event;
    private LoadEventTask loadTask;
    private GameTimelineFragment socialFragment;

    /**
     * replace swaps out any earlier child, so calling this again shows a fresh timeline.
     * commitAllowingStateLoss lets the commit run even after state is saved, at the cost of the
     * change not being restored with that state.
     */
    private void showSocialFragment(Event event) {
        Bundle args = new Bundle();
        args.putParcelable("active_event", event);
        args.putBoolean("is_grey_cup", true);
        socialFragment = new GameTimelineFragment();
        socialFragment.setArguments(args);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.social_container, socialFragment)
                .commitAllowingStateLoss();

    }

    /**
     * On version code 528 it takes the first element of the current events for a Team built from
     * the version code; otherwise it fetches the event for GameConfig's last seat id.
     */
    public class LoadEventTask extends AsyncTask<Void, Void, Event> {
        private MySeatApiException error;

        @Override
        protected Event doInBackground(Void... params) {
            try {
                if(GameConfig.getVersionCode(getContext()) == 528){
                    return MySeatApiClient.getInstanceWithTask(getContext(), this)
                            .getCurrentEvents(new Team(GameConfig.getVersionCode(getContext()))).first;
                }else {
                    return MySeatApiClient.getInstanceWithTask(getContext(), this).fetchEvent(GameConfig.getLastSeatId(getContext()));
                }
            } catch (MySeatApiException e) {
                // With the error stored and null returned, onPostExecute shows nothing.
                error = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(final Event event) {
            // Clearing the reference keeps onDestroy from cancelling a finished task; the event
            // field is overwritten even when the load failed.
            loadTask = null;
            SocialFragment.this.event = event;
            if (error == null && SocialFragment.this.event != null) {
                SocialFragment.this.showSocialFragment(SocialFragment.this.event);
            }
        }
    }


    @Override
    public void refresh() {
        // Only records a screen view; the event is not reloaded.
        Analytics.tracker.trackScreen("Social tab");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (socialFragment!= null) {
            socialFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            event = args.getParcelable("active_event");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.fragment_social_timeline, container, false);
        // on this build an event passed in the arguments is shown without loading
        if(GameConfig.getVersionCode(getContext()) == 528 && event != null) {
            showSocialFragment(event);
        }else {
            // The child is added only when the loaded event arrives.
            loadTask = new LoadEventTask();
            loadTask.execute();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no child is
            // added after destruction.
            loadTask.cancel(true);
            loadTask =null;
        }
    }
}
