/*
 * Shows the details of either a merchant or a game event. For a merchant it shows the description,
 * the sections it serves and a seating panel, and it hides the map. For an event it shows the
 * title, date, venue, a picture and a map with a marker. The event comes from the intent or, given
 * only an id, is fetched in the background. The map is requested only once gameEvent is set,
 * because onMapReady reads its coordinates.
 */
package com.veltavo.android.stadium;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.join.StadiumFragment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.GameEvent;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Merchant;
import com.veltavo.android.model.Status;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

public class StadiumMerchantActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Merchant merchant;
    private Event event;
    private Status userGameStatus;
    private GameEvent gameEvent;
    /**
     * Holds -1 when the intent has no id. Only a value above 0 triggers a fetch.
     */
    private Long gameEventId = null;
    private MapFragment mapFragment;
    private GoogleMap googleMap;

    private TextView locationOrSections;
    private TextView listHeader;
    private TextView description;
    private View mapContainer;
    private ImageView image;
    private StadiumFragment seatingFragment;
    /**
     * Kept so onStop can cancel a fetch that is still running.
     */
    private AsyncTask<Void, Void, MySeatApiException> loadTask;

    private void loadEvent() {

        // Failures are returned as the result, not thrown, so the main thread can show them in
        // onPostExecute.
        loadTask = new AsyncTask<Void, Void, MySeatApiException>() {

            @Override
            protected MySeatApiException doInBackground(Void... voids) {
                try {
                    MySeatApiClient client = MySeatApiClient.getInstanceWithTask(StadiumMerchantActivity.this, this);
                    // Assigned on the background thread and read after completion in
                    // onPostExecute.
                    gameEvent = client.getGameEvent(gameEventId);
                } catch (MySeatApiException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException e) {
                if (e != null) {
                    new AlertDialog.Builder(StadiumMerchantActivity.this)
                            .setTitle("Error")
                            .setMessage(e.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                }

                // A failed fetch leaves gameEvent null, so only the error dialog appears.
                if (gameEvent != null) {
                    bindEventDetails();
                    if (mapFragment != null) {
                        // mapFragment is looked up in onStart, which runs before this task can
                        // finish.
                        mapFragment.getMapAsync(StadiumMerchantActivity.this);
                    }
                }
            }
        };

        loadTask.execute((Void[]) null);
    }

    /**
     * Requires a non-null gameEvent and the views found in onCreate.
     */
    private void bindEventDetails() {

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(gameEvent.getTitle());
        }
        setTitle(gameEvent.getTitle());

        // The date goes into the description view and is scanned for links, phone numbers and
        // addresses.
        description.setText(gameEvent.getDate());
        Linkify.addLinks(description, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        mapContainer.setVisibility(View.VISIBLE);
        listHeader.setText(getResources().getString(R.string.event_details));
        locationOrSections.setText(getResources().getString(R.string.event_location) + " " + gameEvent.getVenue());

        if (image != null) {
            // Asks for a picture twice as wide as the map container is tall. For example, a
            // container height of 300 requests 600 by 300.
            Image res = gameEvent.getPicture().getBestImage(2 * mapContainer.getLayoutParams().height, mapContainer.getLayoutParams().height);

            Picasso.get()
                    .load(res.getSourceURL())
                    .into(image);
        }

        ActionBarStyler.styleTitle(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Centres the camera on the venue at zoom 15 and opens the marker's info window at once.
        LatLng eventLocation = new LatLng(gameEvent.getLatitude(), gameEvent.getLongitude());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(eventLocation, 15.0f));

        MarkerOptions options = new MarkerOptions()
                .title(gameEvent.getTitle())
                .position(eventLocation);

        googleMap.addMarker(options).showInfoWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        merchant = getIntent().getParcelableExtra("merchant");
        gameEvent = getIntent().getParcelableExtra("game_event");
        gameEventId = getIntent().getLongExtra("game_event_id", -1);
        event = getIntent().getParcelableExtra("event");
        userGameStatus = getIntent().getParcelableExtra("user_game_status");

        // The tracked screen name depends only on whether a merchant was passed.
        if (merchant != null) {
            Analytics.tracker.trackScreen("Stadium Merchant Details");
        } else {
            Analytics.tracker.trackScreen("Stadium Event Details");
        }

        setContentView(R.layout.activity_merchant_details);

        listHeader = (TextView) findViewById(R.id.list_header);
        locationOrSections = (TextView) findViewById(R.id.location_or_sections);
        description = (TextView) findViewById(R.id.description);
        mapContainer = findViewById(R.id.map_container);
        image = (ImageView) findViewById(R.id.image);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurrySession.startSession(this);

        // Looked up on every start. The map is requested here only when the event is already
        // known.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (gameEvent != null) {
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }

        // A merchant takes precedence over an event. The map is hidden and the seating panel is
        // shown.
        if (merchant != null) {
            this.setTitle(merchant.getName());

            description.setText(merchant.getDescription());
            Linkify.addLinks(description, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            mapContainer.setVisibility(View.GONE);
            listHeader.setText(getResources().getString(R.string.details));
            findViewById(R.id.fragment_stadium).setVisibility(View.VISIBLE);

            seatingFragment = StadiumFragment.newInstance(event, merchant, userGameStatus, null);
            // All intent extras become the panel's arguments, replacing those set by newInstance.
            seatingFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_stadium, seatingFragment).commit();

            // Joins the sections with commas. For example, "A", "B" and "C" give "A, B, C".
            String sep = "";
            StringBuilder sections = new StringBuilder();
            for (String section : merchant.getSections()) {
                sections.append(sep);
                sections.append(section);
                sep = ", ";
            }
            locationOrSections.setText(getResources().getString(R.string.merchant_sections) + " " + sections.toString());

            ActionBarStyler.styleTitle(this);
        } else if (this.gameEvent != null) {
            bindEventDetails();
        } else {
            // With no merchant, no event and no valid id, nothing is bound.
            if (gameEventId > 0) {
                loadEvent();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so no dialog or binding happens
            // after the activity stops.
            loadTask.cancel(true);
            loadTask = null;
        }
        FlurrySession.endSession(this);
    }
}
