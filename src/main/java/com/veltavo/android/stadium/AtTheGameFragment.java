/*
 * Shows the people attending an event, grouped into sections, with a button to enter a seat.
 * onCreate reads the event and the user's game status from the arguments. onCreateView builds the
 * list and, for games, a child StadiumFragment that gets this fragment as its callback. When users
 * arrive through onUsersLoaded, bindUsers adds the logged-in user, orders the non-empty groups,
 * and hands them to the adapter, with private users shown only as a count. bindUsers needs the
 * adapter, so it relies on setupList having run, which happens only when an event was supplied.
 */
package com.veltavo.android.stadium;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.foound.widget.AmazingListView;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.cache.BitmapCache;
import com.veltavo.android.cache.FlushCacheJobService;
import com.veltavo.android.cache.FlushCacheService;
import com.veltavo.android.join.EnterSeatingActivity;
import com.veltavo.android.join.StadiumFragment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AtTheGameFragment extends Fragment implements StadiumFragment.StadiumCallback, Refreshable {

    private Event event;
    private View enterButton;
    private View rootView;
    private StadiumUserAdapter adapter;
    private TextView nobodyText;
    private StadiumFragment seatingFragment;
    private AmazingListView listView;
    private Status userGameStatus;
    private LayoutInflater inflater;
    /**
     * The last map passed to onUsersLoaded. bindUsers adds a "current" key to this same map.
     */
    private Map<String, List<User>> usersBySection;

    /**
     * Expects the map to hold lists under "friends", "follows", "others" and "privates". Any
     * existing "current" entry is overwritten.
     */
    private void bindUsers(Map<String, List<User>> usersBySection) {
        adapter.clearSections();
        rootView.findViewById(R.id.empty).setVisibility(View.GONE);

        // the logged-in user goes into the "current" section
        List<User> current = new ArrayList<>();
        MySeatApiClient client = MySeatApiClient.getInstance(getContext());
        if (client.isLoggedIn()) {
            User me = client.getCurrentUser();
            if (me != null) {
                // The status is read again from the arguments on every bind, replacing the value
                // stored in onCreate.
                userGameStatus = getArguments().getParcelable("user_game_status");
                me.setUserGameStatus(userGameStatus);
                // The logged-in user is listed only when their status names a non-empty section.
                if (me.getUserGameStatus() != null && !me.getUserGameStatus().getSection().equals("")) {
                    current.add(me);
                }
            }
        }
        usersBySection.put("current", current);

        List<Pair<String, List<User>>> allPairs = new ArrayList<>();
        int totalUsers = 0;

        // count the users of all sections
        for (Map.Entry<String, List<User>> section : usersBySection.entrySet()) {
            totalUsers += section.getValue().size();
        }

        if (!usersBySection.isEmpty() && totalUsers != 0) {
            // This array fixes the display order of the groups. "privates" is left out because it
            // is shown only as a count.
            String[] sections = new String[]{"current", "friends", "follows", "others"};
            // privates are only shown as a count
            for (String s : sections) {
                List<User> sectionUsers = usersBySection.get(s);
                if (!sectionUsers.isEmpty()) {
                    allPairs.add(new Pair<>(s, sectionUsers));
                }
            }

            if (allPairs.size() > 0) {
                if (nobodyText != null) {
                    nobodyText.setVisibility(View.GONE);
                }
            }

            if (getActivity() != null) {
                // Setting the sections is skipped when the fragment has no activity.
                getActivity().runOnUiThread(() -> showSections(allPairs));
            }
            int privateCount = usersBySection.get("privates").size();
            if (privateCount > 0) {
                adapter.addOtherUsers(privateCount);
            }
        } else {
            // Reached when the map is empty or every list in it is empty.
            showNobodyMessage();
        }
    }

    private void showSections(List sections) {
        adapter.setSections(sections);
    }

    /**
     * Checks login before building the intent. The current event and status are passed to the
     * seating screen.
     */
    private void onEnterSeatingClicked(View view) {
        if (!checkLoggedIn()) {
            return;
        }

        Intent intent = new Intent(getContext(), EnterSeatingActivity.class);
        intent.putExtra("event", (Parcelable) event);
        intent.putExtra("user_game_status", (Parcelable) userGameStatus);
        startActivity(intent);
    }

    private void onUserItemClicked(AdapterView parent, View view, int position, long id) {
        User user = adapter.getItem(position);
        // Users with id 0 do not open a profile.
        if (user.getId() != 0) {
            Intent i = new Intent(getContext(), UserProfileActivity.class);
            i.putExtra("user", (Parcelable) user);

            // The activity starts this, so the result for request code 42 goes to the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(i, 42);
        }
    }

    private void onLoginClicked(Context activity, DialogInterface dialog, int id) {
        Intent intent = new Intent(activity, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        startActivity(intent);
    }

    private void setupList() {
        listView = (AmazingListView) rootView.findViewById(android.R.id.list);
        TextView pinnedHeader = (TextView) inflater.inflate(R.layout.section_header_stadium, listView, false);
        listView.setPinnedHeaderView(pinnedHeader);
        listView.setOnItemClickListener((parent, view, position, id) -> onUserItemClicked(parent, view, position, id));

        // The seating panel is created only for events of type "game" that have a game attached.
        if (event.getType().equals("game") && event.getGame() != null) {
            seatingFragment = StadiumFragment.newInstanceWithoutMerchant(event, userGameStatus, this);

            Bundle bundle = new Bundle();
            bundle.putParcelable("event", event);
            bundle.putParcelable("user_game_status", userGameStatus);
            // setArguments replaces any bundle that newInstanceWithoutMerchant set, leaving only
            // the event and the status.
            seatingFragment.setArguments(bundle);

            // Uses the child fragment manager, so the seating panel belongs to this fragment,
            // not to the activity.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_stadium, seatingFragment).commitAllowingStateLoss();
        }

        adapter = new StadiumUserAdapter(getContext(), inflater);
        listView.setAdapter(adapter);
    }

    /**
     * The positive button opens the login screen. The negative button only dismisses the dialog.
     */
    private void showLoginDialog(){

        Context activity = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Login")
                .setMessage(getResources().getString(R.string.login_message))
                .setPositiveButton("Login", (dialog, id) -> {
                    onLoginClicked(activity, dialog, id);
                })
                .setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hides the progress indicator and shows the empty message. It also keeps nobodyText so a
     * later bind can hide it again.
     */
    private void showNobodyMessage() {
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.empty);
        progress.setVisibility(View.GONE);
        nobodyText = (TextView) rootView.findViewById(R.id.stadium_nobody);
        nobodyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void refresh() {
        // Only records the screen view. setUserVisibleHint calls it each time the fragment becomes
        // visible.
        Analytics.tracker.trackScreen("At the Game");
    }

    /**
     * Returns false and shows the login prompt when nobody is logged in. Callers must then stop.
     */
    protected boolean checkLoggedIn() {
        MySeatApiClient client = MySeatApiClient.getInstance(getContext());

        if (!client.isLoggedIn()) {
            showLoginDialog();
            return false;
        }

        return true;
    }

    public StadiumFragment getSeatingFragment() {
        return seatingFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, event stays null, so onCreateView adds neither the button handler nor
        // the list.
        if (bundle != null) {
            bundle.getBoolean("showContinue", false);
            event = bundle.getParcelable("event");
            userGameStatus = bundle.getParcelable("user_game_status");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_at_the_game, container, false);
        if (rootView == null) {
            return null;
        }

        if (event != null) {
            enterButton = rootView.findViewById(R.id.btn_enter_seating_or_location);
            enterButton.setOnClickListener(view -> onEnterSeatingClicked(view));
            setupList();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // On Android O and later, the bitmap cache flush runs as a job 1 to 4 seconds after
        // pausing. The cache class name goes in transient extras. Scheduling again with job id 1
        // replaces a pending job with the same id. Older versions start the flush service
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // flush the bitmap cache through a scheduled job
            ComponentName name = new ComponentName(getContext(),
                    FlushCacheJobService.class);

            Bundle info = new Bundle();
            info.putString("cache_name_extra", BitmapCache.class.getName());

            JobInfo jobInfo = new JobInfo.Builder(1, name)
                    .setTransientExtras(info)
                    .setMinimumLatency(1 * 1000)
                    .setOverrideDeadline(4 * 1000)
                    .build();

            JobScheduler js = getActivity().getSystemService(JobScheduler.class);
            js.schedule(jobInfo);
        } else {
            Intent cacheService = new Intent(getContext(), FlushCacheService.class);
            cacheService.putExtra("cache_name_extra", BitmapCache.class.getName());
            getActivity().startService(cacheService);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws the list from the adapter's current data.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refresh();
        }
    }

    @Override
    public void onUsersLoaded(Map<String, List<User>> users) {
        usersBySection = users;
        bindUsers(users);
    }
}
