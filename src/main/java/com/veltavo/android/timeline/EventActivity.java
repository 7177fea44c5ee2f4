/*
 * Shows one event, game, festival event or meet, in its own activity. onCreate uses an Event
 * passed as "active_event" in the extras; if there is none, it starts a background fetch by
 * "event_id" and/or "game_id". Each fetch task reports through the shared lastError field and
 * calls showEvent on success, or shows an error dialog. showEvent picks a fragment by event type,
 * adds the event and an is_secondary flag to the intent extras, and puts the fragment in the
 * content area. Activity results go to the Twitter login client, the current fragment and the
 * account deactivator, and onDestroy cancels any fetch still running.
 */
package com.veltavo.android.timeline;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.veltavo.android.events.FestivalEventDetailsFragment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.user.AccountDeactivator;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Hosts a specific event within a standalone activity.
 */

public class EventActivity extends AppCompatActivity {

    /**
     * Set by showEvent. It stays null until an event of a known type has been shown.
     */
    private Fragment currentFragment = null;
    private AccountDeactivator sessionHandler;
    private EventFetchTask fetchEventTask;
    private GameFetchTask fetchGameTask;
    /**
     * Both fetch tasks clear and set this field, and their onPostExecute reads it to pick between
     * the error dialog and the result.
     */
    private MySeatApiException lastError;
    private TwitterAuthClient loginHandler;

    public class EventFetchTask extends AsyncTask<Long, Void, Event> {

        @Override
        public Event doInBackground(Long... params) {
            try {
                lastError = null;

                MySeatApiClient svc = MySeatApiClient.getInstanceWithTask(EventActivity.this, this);

                return svc.fetchEvent(params[0]);
            } catch (MySeatApiException e) {
                lastError = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(Event event) {
            // Cleared first, so onDestroy does not cancel a task that has already delivered its
            // result.
            fetchEventTask = null;

            // Skips all UI work when the task was cancelled or the activity is closing, so no
            // dialog is shown for an activity that is going away.
            if (isCancelled() || isFinishing() ) {
                return;
            }

            // A null error with a null event is still treated as a failure and gets a fixed
            // message.
            if (lastError == null) {
                if( event != null ) {
                    showEvent(event);
                } else {
                    new AlertDialog.Builder(EventActivity.this)
                            .setTitle("Error")
                            .setMessage("Unable to fetch event")
                            .setPositiveButton("OK", null).show();
                }
            } else {
                // Displays a dialog with the error
                new AlertDialog.Builder(EventActivity.this)
                        .setTitle("Error")
                        .setMessage(lastError.getMessage())
                        .setPositiveButton("OK", null).show();
            }
        }
    }


    public class GameFetchTask extends AsyncTask<Long, Void, Game> {

        @Override
        public Game doInBackground(Long... params) {
            try {
                lastError = null;

                MySeatApiClient svc = MySeatApiClient.getInstanceWithTask(EventActivity.this, this);

                return svc.getGame(params[0]);
            } catch (MySeatApiException e) {
                lastError = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(Game game) {
            fetchGameTask = null;

            if (isCancelled() || isFinishing() ) {
                return;
            }

            if (lastError == null) {
                // The fetched game is wrapped in an Event of type "game", so showEvent picks
                // GameTimelineFragment for it.
                Event event = new Event();
                if( game != null ) {
                    event.setType("game");
                    event.setGame(game);
                    showEvent(event);
                } else {
                    new AlertDialog.Builder(EventActivity.this)
                            .setTitle("Error")
                            .setMessage("Unable to fetch game")
                            .setPositiveButton("OK", null).show();
                }
            } else {
                // Displays a dialog with the error
                new AlertDialog.Builder(EventActivity.this)
                        .setTitle("Error")
                        .setMessage(lastError.getMessage())
                        .setPositiveButton("OK", null).show();
            }
        }
    }

    private void showEvent(Event event) {
        // The intent must carry extras: a null bundle here makes putParcelable below throw.
        Bundle args = getIntent().getExtras();

        switch (event.getType()) {

            case "festival_event":
                currentFragment = new FestivalEventDetailsFragment();
                setTitle(event.getFestivalEvent().getTitle());

                // Show the header bar
                if( getSupportActionBar() != null && getSupportActionBar().isShowing() == false  ) {
                    getSupportActionBar().show();
                }
                ActionBarStyler.styleTitle(this);
                break;

            case "game":
                currentFragment = new GameTimelineFragment();
                break;

            case "meet":
                currentFragment = new MeetTimelineFragment();
                break;

            // An unknown type is only logged and creates no new fragment.
            default:
                Log.i("EventActivity", "Unsupported event type " + event.getType());
        }

        if (currentFragment != null) {
            // Pass along the event object
            args.putParcelable("active_event", event);

            // Indicate this is part of another activity
            args.putBoolean("is_secondary", true);

            currentFragment.setArguments(args);
            // commitAllowingStateLoss lets the replace go ahead even after the activity state has
            // been saved, for example when a fetch finishes late, at the cost of that transaction
            // being lost on restore.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, currentFragment).commitAllowingStateLoss();
        }
    }

    public TwitterAuthClient getLoginHandler() {
        // Created on first use, so onActivityResult only passes results to it once some code has
        // asked for it.
        if (loginHandler == null) {
            loginHandler = new TwitterAuthClient();
        }

        return loginHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the login client, then the current fragment, then the account
        // deactivator, each only if it exists.
        super.onActivityResult(requestCode, resultCode, data);

        if (loginHandler != null) {
            loginHandler.onActivityResult(requestCode, resultCode, data);
        }

        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (sessionHandler != null) {
            sessionHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Don't rotate orientation on phones
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Disable the header bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Runs only on first creation. After the activity is recreated, currentFragment and
        // sessionHandler stay null, so activity results are not passed to them.
        if (savedInstanceState == null) {
            // Get the bundle passed in
            Bundle args = getIntent().getExtras();

            // Grab the active event if it was passed in
            Event event = args.getParcelable("active_event");

            // Fetch the event from the server if not passed in
            if ( event != null ) {
                showEvent(event);
            } else {
                // -1 marks a missing id. If the intent has both ids, both fetches run and each can
                // call showEvent.
                long eventId = getIntent().getLongExtra("event_id", -1);

                if( eventId != -1 ) {
                    fetchEventTask = new EventFetchTask();
                    fetchEventTask.execute(eventId);
                }

                long gameId = getIntent().getLongExtra("game_id", -1);

                if( gameId != -1 ) {
                    fetchGameTask = new GameFetchTask();
                    fetchGameTask.execute(gameId);
                }
            }

            sessionHandler = new AccountDeactivator(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background call, and a cancelled task does not run
        // onPostExecute, so no dialog follows.
        if (fetchEventTask != null) {
            fetchEventTask.cancel(true);
            fetchEventTask = null;
        }
        if (fetchGameTask != null) {
            fetchGameTask.cancel(true);
            fetchGameTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Common handler for all uses of this activity
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
