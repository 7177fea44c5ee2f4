/*
 * Lets the user pick a venue from a Foursquare venues/explore search and returns it to the caller
 * as a result extra. At start it reads the position and permission state from LocationHelper. With
 * permission it searches around the current coordinates, first waiting for a location broadcast if
 * none is known, and without it shows a no-location message. Pressing Enter in either text field
 * calls requestPermission and, when that returns true, searches with the typed query and place.
 * Each search runs in an AsyncTask that fills the ListView, and tapping an item returns it with
 * RESULT_OK and finishes.
 */
package com.veltavo.android.events;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.admin.AddEventActivity;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;

/**
 * Activity used to query Foursquare for nearby Venues. Lets the user search based on 'near' parameter
 * or lat/long parameters, and search for keywords with the 'query field'.
 */
public class FoursquareVenuePickerActivity extends AppCompatActivity
{

    private boolean hasLocation;
    /**
     * A value of 0 for either coordinate is read by searchWhenLocated as no position yet.
     */
    private double latitude;
    private double longitude;
    private EditText locationSearchInput;
    private EditText nearMeInput;
    private InputMethodManager inputMethodManager;
    /**
     * Replaced by each finished search on the background thread, then read in onPostExecute.
     */
    private ArrayList<FoursquareVenue> venues = new ArrayList<FoursquareVenue>();
    private VenueAdapter venueAdapter;
    /**
     * Cancelled and cleared in onPause and onStop.
     */
    private AsyncTask<Void, Void, MySeatApiException> searchTask;
    private TextView venuesNearText;
    private ListView venueListView;
    private LocationHelper locationHelper;
    private TextView noLocationText;
    /**
     * Non-null only while waiting for a position update; it is unregistered in onReceive, in
     * searchWhenLocated or in onDestroy.
     */
    private BroadcastReceiver locationReceiver;

    /**
     * Runs from onCreate and again when the settings screen returns (request code 20). It calls
     * LocationHelper.reset before getInstance, then reads the coordinates and permission state
     * afresh.
     */
    private void loadLocation()
    {
        LocationHelper.reset();
        locationHelper = LocationHelper.getInstance(this);
        latitude = locationHelper.getLatitude();
        longitude = locationHelper.getLongitude();
        hasLocation = locationHelper.hasPermission();
        if (hasLocation)
        {
            searchWhenLocated();
        }
        else
        {
            venueListView.setVisibility(View.GONE);
            noLocationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Consumes only an Enter key-down; other keys and key-ups return false so the EditText handles
     * them. The search runs only when requestPermission returns true.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event)
    {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            boolean popup = locationHelper.requestPermission();
            if (popup)
            {
                searchVenues(locationSearchInput.getText().toString(), nearMeInput.getText().toString());
                venueListView.setVisibility(View.VISIBLE);
                noLocationText.setVisibility(View.GONE);
            }

            return true;
        }
        return false;
    }

    private boolean onNearMeKey(View v, int keyCode, KeyEvent event)
    {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {

            // Same as onSearchKey: a search with both fields runs only when requestPermission
            // returns true.
            if (locationSearchInput.getText() != null)
            {
                boolean popup = locationHelper.requestPermission();
                if (popup)
                {
                    searchVenues(locationSearchInput.getText().toString(), nearMeInput.getText().toString());

                    venueListView.setVisibility(View.VISIBLE);
                    noLocationText.setVisibility(View.GONE);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Opens this app's system details page; request code 20 makes onActivityResult call
     * loadLocation when the user comes back.
     */
    private void openAppSettings(DialogInterface dialogInterface, int whichButton)
    {
        Intent permissionsIntent = new Intent();
        permissionsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.parse("package:" + getPackageName());
        permissionsIntent.setData(uri);
        startActivityForResult(permissionsIntent, 20);
    }

    private void searchWhenLocated()
    {
        venueListView.setVisibility(View.VISIBLE);
        noLocationText.setVisibility(View.GONE);

        // Both coordinates must be nonzero: latitude 0 with longitude 12.5 still waits for a
        // broadcast.
        if (longitude != 0 && latitude != 0)
        {
            searchVenues(null, null);
        }
        else
        {
            // No position yet: search once the location update broadcast arrives
            if (locationReceiver != null)
            {
                // Drops any earlier waiting receiver first, so at most one is registered.
                unregisterReceiver(locationReceiver);
                locationReceiver = null;
            }
            BroadcastReceiver receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    latitude = locationHelper.getLatitude();
                    longitude = locationHelper.getLongitude();
                    // The receiver is one-shot: it unregisters itself before searching with the
                    // new coordinates.
                    unregisterReceiver(this);
                    locationReceiver = null;
                    searchVenues(null, null);
                }
            };

            IntentFilter updateFilter = new IntentFilter();
            updateFilter.addAction("com.veltavo.android.latitude_longitude_updated");
            registerReceiver(receiver, updateFilter);
            locationReceiver = receiver;
        }
    }

    /**
     * Builds the request URL from whichever inputs are non-empty and starts a new search task. A
     * non-empty near takes the place of coordinates; otherwise ll uses the stored values, so
     * latitude 48.1 and longitude 11.5 give ll=48.1,11.5 with Java's default double formatting.
     */
    public void searchVenues(String query, String near)
    {
        // Hides the soft keyboard if it is shown.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (venueAdapter != null)
        {
            // Clears the old results at once, so stale venues are not shown while the new search
            // runs.
            venueAdapter.clear();
            venueAdapter.notifyDataSetChanged();
        }

        String venueUrl =
                "https://api.foursquare.com/v2/venues/explore?";



        // Query and near are URL encoded, so spaces or '&' in the input do not change the
        // request.
        if (query != null && !query.equals(""))
        {
            venueUrl += "query=" + Uri.encode(query) + "&";
        }
        if (near != null && !near.equals(""))
        {
            venueUrl += "near=" + Uri.encode(near) + "&";
            venuesNearText.setText(getResources().getString(R.string.location_near) + " " + near);
        }
        else
        {
            venueUrl += "ll=" + latitude + "," + longitude + "&";
            venuesNearText.setText(getResources().getString(R.string.locations_near_you));
        }

        // The client_id and client_secret values come from GameConfig; the fixed tail asks for
        // venue photos and at most 100 results.
        venueUrl += "client_id=" + GameConfig.getTileUrl(getApplicationContext()) + "&client_secret=" + GameConfig.getTileServer(getApplicationContext()) +
                "&venuePhotos=1&limit=100&v=20170823";

        final String finalVenueUrl = venueUrl;

        searchTask = new AsyncTask<Void, Void, MySeatApiException>()
        {
            @Override
            protected MySeatApiException doInBackground(Void... voids)
            {
                try
                {
                    // Runs the request off the main thread; its MySeatApiException is returned so
                    // onPostExecute can show the message.
                    venues = VenueSearchClient.searchVenues(finalVenueUrl);
                }
                catch (MySeatApiException e)
                {
                    return e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException error)
            {
                if (error != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FoursquareVenuePickerActivity.this);
                    builder.setMessage(error.getMessage())
                          .setCancelable(false)
                          .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // An empty result hides the list and shows the no-location text instead of an
                    // empty list.
                    if (venues.size() > 0)
                    {
                        // A new adapter is made for each successful search, and it is the one the
                        // next searchVenues call clears.
                        venueAdapter = new VenueAdapter(getApplicationContext(), venues);
                        venueListView.setAdapter(venueAdapter);
                        venueListView.setOnItemClickListener((adapterView, view, i, l) -> onVenueClick(adapterView, view, i, l));
                    }
                    else
                    {
                        venueListView.setVisibility(View.GONE);
                        noLocationText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Returns the tapped venue as the parcelable "venue" extra. AddEventActivity.class
            // only sets the component on this result Intent; that activity is not started.
            private void onVenueClick(AdapterView adapterView, View view, int i, long l)
            {
                FoursquareVenue venue = (FoursquareVenue) venueListView.getItemAtPosition(i);
                Intent intent = new Intent(getApplicationContext(), AddEventActivity.class);
                intent.putExtra("venue", venue);
                setResult(RESULT_OK, intent);
                finish();

            }
        };
        searchTask.execute();
    }

    // Handles the result of the location permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only request code 1 is handled. On a grant it starts LocationHelper, rereads the
        // coordinates and searches around the user; on a denial it offers the app settings page.
        switch (requestCode)
        {
            case 1:
            {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    locationHelper.start();
                    latitude = locationHelper.getLatitude();
                    longitude = locationHelper.getLongitude();
                    hasLocation = locationHelper.hasPermission();

                    searchWhenLocated();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_location)
                            .setPositiveButton(R.string.go_to_settings, (dialog, which) -> openAppSettings(dialog, which))
                            .setNegativeButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 20 is the request code from openAppSettings; location state is reloaded whatever the
        // result code.
        if (requestCode == 20)
        {
            loadLocation();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep the default orientation.
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_four_square_venue_picker);
        ActionBarStyler.styleTitle(this);

        (findViewById(R.id.main_layout)).requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        locationSearchInput = findViewById(R.id.search_location_et);
        nearMeInput = findViewById(R.id.near_me_et);
        venuesNearText = findViewById(R.id.venues_near_tv);
        venueListView = findViewById(R.id.venue_list_view);
        noLocationText = findViewById(R.id.no_location_found_tv);

        // Must come after the views are found, since it may change list visibility or start a
        // search at once.
        loadLocation();

        // The key handlers use locationHelper, which loadLocation has just set.
        locationSearchInput.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
        nearMeInput.setOnKeyListener((v, keyCode, event) -> onNearMeKey(v, keyCode, event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // cancel(true) stops onPostExecute from running for that search, and nothing restarts the
        // search on resume.
        if (searchTask != null)
        {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (searchTask != null)
        {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes a receiver still waiting for a position, so no search starts after the activity
        // is destroyed.
        if (locationReceiver != null)
        {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
    }

}
