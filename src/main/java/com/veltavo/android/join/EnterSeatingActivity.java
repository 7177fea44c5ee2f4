/*
 * Lets a user at an event pick a section, row and seat in a popup, saves that choice to the
 * server, and lists other attendees grouped by relation. onCreate reads the "event" and
 * "user_game_status" extras, starts LoadSectionsTask, builds the row and seat label lists, and
 * places a StadiumFragment that reports attendees back through onUsersLoaded. submitSeating
 * updates an existing status with SaveStatusTask; when there is none, it builds a new status plus
 * a Memory carrying location and saves it with SaveMemoryTask. Both tasks write the server's
 * answer into userGameStatus. Afterwards the "current" group is patched, the list is repopulated
 * and the stadium fragment is replaced so it sees the new status. All three tasks are cancelled in
 * onStop and onDestroy, and onStart reloads sections if they are missing.
 */
package com.veltavo.android.join;

import androidx.appcompat.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.foound.widget.AmazingListView;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.stadium.StadiumUserAdapter;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnterSeatingActivity extends androidx.appcompat.app.AppCompatActivity
        implements StadiumFragment.StadiumCallback {

    /**
     * Labels appended after the numeric rows. There are 35 codes (5 named, TB1 to TB20, GA01 to
     * GA10), so the row list ends up with 1 + 84 + 35 = 120 entries.
     */
    private String[] sectionCodes = new String[] 
            { "ACS", "ATT", "AC2", "A45", "B45",
            "TB1", "TB2","TB3","TB4","TB5","TB6","TB7","TB8","TB9","TB10",
            "TB11","TB12","TB13","TB14","TB15","TB16","TB17","TB18","TB19","TB20",
            "GA01", "GA02", "GA03", "GA04", "GA05", "GA06", "GA07", "GA08", "GA09", "GA10" };


    private Event event;
    private PopupWindow seatingPopup;
    private View seatingPopupView;
    /**
     * Starts from the intent extra and may be null. Both save tasks assign it from doInBackground
     * on success, and submitSeating sets it before a new status is saved.
     */
    private Status userGameStatus;
    private StadiumUserAdapter adapter;
    private TextView nobodyView;
    private AmazingListView listView;
    /**
     * Stays null until LoadSectionsTask succeeds. setupSpinners refuses to build the popup while
     * it is null.
     */
    private List<String> sectionNames;
    private List<String> rowNames;
    private List<String> seatNames;
    /**
     * Each task field is non-null only while its task is pending. It is cleared in onPostExecute,
     * onStop and onDestroy.
     */
    private LoadSectionsTask sectionsTask;
    private SaveMemoryTask memoryTask;
    private SaveStatusTask statusTask;
    /**
     * Holds the last map delivered by onUsersLoaded. submitSeating edits its "current" group and
     * redisplays it.
     */
    private Map<String,List<User>> usersByGroup;

    /**
     * Sends one status to the server and returns the thrown exception, or null on success.
     */
    private class SaveStatusTask extends AsyncTask<com.veltavo.android.model.Status, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(com.veltavo.android.model.Status... params) {
            com.veltavo.android.model.Status status = params[0];
            MySeatApiException ex;

            try {
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(EnterSeatingActivity.this, this);
                status = client.updateUserGameStatus(status);
                // The server's returned status replaces the local one, so later edits start from
                // saved values.
                userGameStatus = status;

                ex = null;
            } catch (MySeatApiException e) {
                ex = e;
            }

            return ex;
        }

        @Override
        protected void onPostExecute(MySeatApiException ex) {
            if (!isCancelled()) {
                statusTask = null;
                if (ex != null) {
                    // Failures only show the exception message in a dialog. The local fields keep
                    // whatever submitSeating set.
                    AlertDialog.Builder builder = new AlertDialog.Builder(EnterSeatingActivity.this);

                    builder.setTitle("Error").
                        setMessage(ex.getMessage()).
                        setPositiveButton("OK", null).
                        show();

                }
            }
        }
    }

    private class SaveMemoryTask extends AsyncTask<Memory, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(Memory... params) {
            MySeatApiException ex;
            Memory memory = params[0];

            try {
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(EnterSeatingActivity.this, this);

                // Saved with "public" and true, carrying the memory's own status. The status in
                // the returned memory becomes userGameStatus.
                memory = client.saveMemory(memory, "public", true, memory.getUserGameStatus());
                userGameStatus = memory.getUserGameStatus();

                ex = null;
            } catch (MySeatApiException e) {
                ex = e;
            }

            return ex;
        }

        @Override
        protected void onPostExecute(MySeatApiException ex) {
            if (!isCancelled()) {
                memoryTask = null;
                if (ex != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EnterSeatingActivity.this);

                    builder.setTitle("Error").
                        setMessage(ex.getMessage()).
                        setPositiveButton("OK", null).
                        show();
                }
            }
        }
    }


    /**
     * Fetches the seating map for the event's game. Only its keys, the section names, are used
     * here.
     */
    private class LoadSectionsTask extends AsyncTask<Void, Void, Map<String,Pair<Integer,Integer>>> {
        @Override
        protected Map<String,Pair<Integer,Integer>> doInBackground(Void... params) {
            Map<String, Pair<Integer, Integer>> sections;

            try {
                sections =
                    MySeatApiClient.getInstanceWithTask(EnterSeatingActivity.this, this).
                        getStadiumSeating(event.getGame());
            } catch (MySeatApiException e) {
                e.printStackTrace();
                // On failure the result is null, so sectionNames stays null and onStart can retry.
                sections = null;
            }

            return sections;
        }

        @Override
        protected void onPostExecute(Map<String,Pair<Integer,Integer>> sections) {
            // Cleared before the cancellation check, so a later onStart sees no pending task.
            sectionsTask = null;

            if (!isCancelled() && (sections != null)) {

                sectionNames = new ArrayList<String>();

                for (String section : sections.keySet()) {
                    // Uppercased using the Canada locale, then sorted as plain strings. For
                    // example, keys "b12" and "a3" become "A3" and "B12", and "A10" would sort
                    // before "A3".
                    sectionNames.add(section.toUpperCase(Locale.CANADA));
                }

                Collections.sort(sectionNames);

                // The "Section" placeholder is inserted after sorting so it stays first.
                // submitSeating treats it as no selection.
                sectionNames.add(0, "Section");
            }
        }
    }

    /**
     * Dismisses the seating popup if one was ever created.
     */
    public void onCancelPopup(View v) {
        if (seatingPopup != null) {
            seatingPopup.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_enter_seating);
        ActionBarStyler.styleTitle(this);

        Analytics.tracker.trackScreen("Enter Seating or location");

        event = getIntent().getParcelableExtra("event");
        userGameStatus = getIntent().getParcelableExtra("user_game_status");

        // Loading starts before the views exist, so the names may arrive before the user opens the
        // popup.
        loadSections();

        listView = (AmazingListView)findViewById(android.R.id.list);

        adapter = new StadiumUserAdapter(this, getLayoutInflater());

        listView.setAdapter(adapter);

        TextView textView = (TextView)getLayoutInflater().
            inflate(R.layout.section_header_stadium, listView, false);

        listView.setPinnedHeaderView(textView);

        // Taps on list rows open that user's profile through onUserClicked.
        listView.setOnItemClickListener((parent, v, position, id) -> onUserClicked(parent, v, position, id));
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The activity is passed as the StadiumCallback, and the intent extras become the
        // fragment's arguments.
        Fragment fragment = StadiumFragment.newInstanceWithoutMerchant(event, userGameStatus, this);

        fragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager().
            beginTransaction().
            replace(R.id.fragment_stadium, fragment).
            commitAllowingStateLoss();

        // Row labels are a "Row" placeholder, then 1 to 84, then the section codes.
        rowNames = new ArrayList<String>();

        rowNames.add(0, "Row");

        for (int i = 1; i <= 84; i++) {
            rowNames.add(String.valueOf(i));
        }
   
        for (String sectionCode : sectionCodes) {
            rowNames.add(sectionCode);
        }

        // Seat labels are a "Seat" placeholder followed by 1 to 84, giving 85 entries.
        seatNames = new ArrayList<String>();

        seatNames.add(0, "Seat");

        for (int i = 1; i <= 84; i++) {
            seatNames.add(String.valueOf(i));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tasks still set here are cancelled. onStop normally clears them earlier.
        if (sectionsTask != null) {
            sectionsTask.cancel(true);
            sectionsTask = null;
        }
        
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        if (memoryTask != null) {
            memoryTask.cancel(true);
            memoryTask = null;
        }
    }

    private boolean checkLoggedIn() {
        boolean checked;

        // A session of exactly "nobody" means no login. In that case the login dialog is shown and
        // false is returned.
        if (MySeatApiClient.getInstance(this).getSession().equals("nobody")) {
            showLoginDialog();
            checked = false;
        } else {
            checked = true;
        }

        return checked;
    }

    /**
     * Closes the popup first, then opens SubLocationActivity for the same event.
     */
    public void onLocation(View view) {
        if (seatingPopup != null){
            seatingPopup.dismiss();
        }
        Intent intent = new Intent(this, SubLocationActivity.class);
        intent.putExtra("event", (Parcelable) event);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void onUserClicked
        (AdapterView<?> parent, View v, int position, long id) 
    {
        User user = adapter.getItem(position);

        // Rows whose user id is 0 do not open a profile.
        if (user.getId() != 0L) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("user", (Parcelable) user);
            startActivity(intent);
        }
    }

    /**
     * Passes 1 as a "requestCode" extra. The activity is started with startActivity, not for a
     * result.
     */
    private void onLoginClicked(Context context, DialogInterface dialog, int which) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        startActivity(intent);
    }

    /**
     * Rebuilds the attendee list from the grouped map. The map is expected to hold "friends",
     * "follows", "others" and "privates"; "current" is added to the caller's map when absent.
     * Groups are shown in the fixed order current, friends, follows, others, and empty groups are
     * skipped. For example, current 1, friends 0, follows 2, others 0 gives userCt 3 and two
     * sections.
     */
    private void populateUsers(Map<String,List<User>> usersByGroup) {
        adapter.clearSections();
        findViewById(R.id.empty).setVisibility(View.GONE);

        // Without a "current" group, the logged-in user is placed there, but only when their
        // status has a non-empty section. Otherwise an empty list is stored.
        if (!usersByGroup.containsKey("current")) {
            List<User> usersList = new ArrayList<User>();
            MySeatApiClient client = MySeatApiClient.getInstance(EnterSeatingActivity.this);

            if (!client.getSession().equalsIgnoreCase("nobody")) {
                User user = client.getCurrentUser();
                if (user != null && user.getUserGameStatus() != null && !user.getUserGameStatus().getSection().equals("")) {
                    usersList.add(user);
                }
            }
            usersByGroup.put("current", usersList);
        }

        int userCt = 0;
        for (Map.Entry<String, List<User>> userGroup : usersByGroup.entrySet()) {
            userCt += userGroup.getValue().size();
        }

        // When every group is empty, the "nobody" text replaces the list and the adapter is left
        // without sections.
        if (usersByGroup.isEmpty() || userCt == 0){
            showNobodyMessage();
            return;
        }

        String[] userKeys = new String[] { "current", "friends", "follows", "others" };
        List<Pair<String,List<User>>> usersList = new ArrayList<Pair<String,List<User>>>();

        for (String userKey : userKeys) {
            List<User> users = usersByGroup.get(userKey);
            if (!users.isEmpty()) {
                usersList.add(new Pair<String, List<User>>(userKey, users));
            }
        }

        if (usersList.size() > 0){
            if (nobodyView != null){
                nobodyView.setVisibility(View.GONE);
            }
        }

        adapter.setSections(usersList);

        // Users in the "privates" group are added to the adapter only as a count, and only when
        // that count is above zero.
        int privateCt = usersByGroup.get("privates").size();
        if (privateCt > 0) {
            adapter.addOtherUsers(privateCt);
        }
    }

    @Override
    public void onUsersLoaded(Map<String, List<User>> usersByGroup) {
        // The map is kept so that submitSeating can later patch and redisplay it.
        this.usersByGroup = usersByGroup;
        populateUsers(usersByGroup);
    }

    private void showStadiumFragment() {
        Fragment fragment =
            StadiumFragment.newInstanceWithoutMerchant(event, userGameStatus, this);
        // The current status is written into the intent before the extras are copied as arguments,
        // so the new fragment receives the latest seating.
        getIntent().putExtra("user_game_status", (Parcelable) userGameStatus);
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().
          beginTransaction().
          replace(R.id.fragment_stadium, fragment).
          commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurrySession.startSession(this);

        // Reloads only when there are no names and no pending task, for example after onStop
        // cancelled the load.
        if ((sectionNames == null) && (sectionsTask == null)) {
            loadSections();
        }
    }

    public void onSeating(View view) {
        seatingPopupView =
          getLayoutInflater().inflate(R.layout.seating_popup, null, false);

        // Until sections have loaded, the popup is not shown at all.
        if (!setupSpinners(seatingPopupView)) {
            return;
        }

        View fragmentView = findViewById(R.id.fragment_stadium);
        View seatingLayout = findViewById(R.id.seating_main_layout);

        int fragH = fragmentView.getMeasuredHeight();
        int seatH = seatingLayout.getMeasuredHeight();
        // The popup fills the space below the stadium fragment. For example, a seating layout 1600
        // px tall with a 1000 px fragment gives a popup 600 px tall, anchored at the bottom.
        int popH = seatH - fragH;

        seatingPopup = new PopupWindow(seatingPopupView,
                ViewGroup.LayoutParams.MATCH_PARENT, popH);

        // A background drawable is set together with outside-touchable and focusable, so a touch
        // outside the popup dismisses it.
        seatingPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        seatingPopup.setOutsideTouchable(true);
        seatingPopup.setFocusable(true);

        seatingPopup.showAtLocation((View) findViewById(R.id.seating_main_layout), Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurrySession.endSession(this);

        // Cancelling and clearing here lets onStart restart the section load when the screen
        // returns.
        if (sectionsTask != null) {
            sectionsTask.cancel(true);
            sectionsTask = null;
        }

        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        if (memoryTask != null) {
            memoryTask.cancel(true);
            memoryTask = null;
        }
    }

    private void loadSections() {
        sectionsTask = new LoadSectionsTask();
        sectionsTask.execute((Void)null);
    }

    /**
     * Reads the spinners from seatingPopupView, so onSeating must have built the popup first.
     * Nothing is saved while the section spinner still shows its placeholder.
     */
    public void submitSeating(View view) {
        if (!checkLoggedIn()) {
            return;
        }

        Spinner spinSection = (Spinner)seatingPopupView.findViewById(R.id.spinner_section);
        Spinner spinRow = (Spinner)seatingPopupView.findViewById(R.id.spinner_row);
        Spinner spinSeat = (Spinner)seatingPopupView.findViewById(R.id.spinner_seat);

        String section = String.valueOf(spinSection.getSelectedItem());
        String row = String.valueOf(spinRow.getSelectedItem());
        String seat = String.valueOf(spinSeat.getSelectedItem());

        if (section.equalsIgnoreCase("section")) {
            return;
        }

        if (userGameStatus != null) {
            userGameStatus.setSection(section);

            // A placeholder row or seat leaves the existing value unchanged rather than clearing
            // it.
            if (!row.equalsIgnoreCase("row")) {
                userGameStatus.setRow(row);
            }

            if (!seat.equalsIgnoreCase("seat")) {
                userGameStatus.setSeat(seat);
            }

            // A new save starts only when none is pending or the previous one was cancelled. A
            // second submit during a save changes the same status object but starts no new
            // request.
            if ((statusTask == null) || statusTask.isCancelled()) {
                statusTask = new SaveStatusTask();
                statusTask.execute(userGameStatus);
            }
        } else {
            LocationHelper manager = LocationHelper.getInstance(null);
            // Without location permission, the memory is saved with latitude and longitude of 0.0.
            double lat = 0.0;
            double lng = 0.0;

            if ((manager != null) && manager.hasPermission()) {
                lat = manager.getLatitude();
                lng = manager.getLongitude();
            }

            Status newStatus = new Status();

            newStatus.setSection(section);

            if (!row.equalsIgnoreCase("row")) {
                newStatus.setRow(row);
            }

            if (!seat.equalsIgnoreCase("seat")) {
                newStatus.setSeat(seat);
            }

            // Set locally right away so the list and fragment can show it. SaveMemoryTask later
            // replaces it with the server's version.
            userGameStatus = newStatus;

            Memory memory = new Memory();

            memory.setEvent(event);
            memory.setLatitude(lat);
            memory.setLongitude(lng);
            memory.setUserGameStatus(newStatus);

            if ((memoryTask == null) || memoryTask.isCancelled()) {
                memoryTask = new SaveMemoryTask();
                memoryTask.execute(memory);
            }
        }

        if (seatingPopup != null){
            seatingPopup.dismiss();
        }

        User user = MySeatApiClient.getInstance(this).getUserOrNull();
        // Null when the user's record could not be loaded, even though checkLoggedIn passed.
        if (user != null) {
            user.setUserGameStatus(userGameStatus);
        }

        // When the map holds no "current" group, one is created with this user. An empty group
        // gets the user added, and a one-entry group has its entry replaced. Groups with more
        // entries are left unchanged.
        if (usersByGroup == null || user == null) {
            // The user groups have not been delivered yet, or there is no user to place in them;
            // onUsersLoaded fills the list later.
        }
        else if (!usersByGroup.containsKey("current")) {
            List<User> currentUserList = new ArrayList<User>();
            currentUserList.add(user);
            usersByGroup.put("current", currentUserList);
        }
        else{
            if (usersByGroup.get("current").size() == 0) {
                usersByGroup.get("current").add(user);
            }
            else if(usersByGroup.get("current").size() == 1){
                usersByGroup.get("current").remove(0);
                usersByGroup.get("current").add(user);
            }
        }

        // Hides the seating buttons and reveals the attendee list.
        findViewById(R.id.seating_buttons_sections).setVisibility(View.GONE);
        findViewById(R.id.at_the_game_list).setVisibility(View.VISIBLE);

        if (usersByGroup != null) {
            populateUsers(usersByGroup);
        }


        // The fragment is replaced so that it is rebuilt with the updated status.
        showStadiumFragment();
    }

    private boolean setupSpinners(View view) {
        Spinner spinSection = (Spinner)view.findViewById(R.id.spinner_section);
        Spinner spinRow = (Spinner)view.findViewById(R.id.spinner_row);
        Spinner spinSeat = (Spinner)view.findViewById(R.id.spinner_seat);
        ArrayAdapter<String> adapter;
        boolean setup;

        // Returns false while any label list is missing. Otherwise it fills all three spinners.
        if ((sectionNames == null) || (rowNames == null) || (seatNames == null)) {
            setup = false;
        } else {
            setup = true;

            adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, sectionNames);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinSection.setAdapter(adapter);

            if (userGameStatus != null && userGameStatus.getSection() != null) {
                // Preselection matches the saved value by exact string. getPosition returns -1
                // when the value is not in the list.
                int idx = adapter.getPosition(userGameStatus.getSection());
                spinSection.setSelection(idx);
            }

            adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, rowNames);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinRow.setAdapter(adapter);

            if (userGameStatus != null && userGameStatus.getRow() != null) {
                int idx = adapter.getPosition(userGameStatus.getRow());
                spinRow.setSelection(idx);
            }

            adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, seatNames);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinSeat.setAdapter(adapter);

            if (userGameStatus != null && userGameStatus.getSeat() != null) {
                int idx = adapter.getPosition(userGameStatus.getSeat());
                spinSeat.setSelection(idx);
            }
        }

        return setup;
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The Login button hands this activity as the context to onLoginClicked. Cancel only
        // closes the dialog.
        builder.
            setTitle("Login").
            setMessage("You must login or sign up to post comments").
            setPositiveButton("Login", (d, w) -> onLoginClicked(EnterSeatingActivity.this, d, w)).
            setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void showNobodyMessage() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.empty);
        progressBar.setVisibility(View.GONE);

        // The view is kept in a field so populateUsers can hide it again once users appear.
        nobodyView = (TextView) findViewById(R.id.stadium_nobody);
        nobodyView.setVisibility(View.VISIBLE);
    }
}
