package com.veltavo.android.greyCup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veltavo.android.MainActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.FestivalEvent;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

public class FestivalMapFragment extends Fragment implements Refreshable, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    public static final String TAG = FestivalMapFragment.class.getSimpleName();
    private View rootView;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private ImageViewTouch festivalMapView;
    private FestivalLoadTask loadTask;
    List<Event> mapEvents = new ArrayList<>();
    private boolean eventsLoaded = false;
    private TabHost tabHost;
    private final String festivalTabTag = "festival";
    private final String streetTabTag = "street";
    private FestivalEvent selectedFestivalEvent; // Single venue to show on the map, if one was given
    private boolean hasFestivalMarkers = false;

    private void openMainMenu() {
        // Only the main activity has a pager to reset
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).resetPager();
        }
    }

    /**
     * When dealing with displaying street map, if there is any events, zoom the map to account for all of the events or display
     * only the event the user is looking at (from list or map view).
     * @param googleMap passed in GoogleMap to perform zoom on
     * @param builder is the data of the latitude and longitude
     */
    private void zoomToEvents(GoogleMap googleMap, LatLngBounds.Builder builder) {
        // Zooming needs at least one loaded event and at least one point in the builder; an empty
        // LatLngBounds.Builder throws on build(), so hasFestivalMarkers guards that call.
        if (mapEvents.size() > 0 && hasFestivalMarkers) {
            if (selectedFestivalEvent == null) { //Zoom to all of the markers on the map
                LatLngBounds bounds = builder.build();
                // The 256 is padding in pixels around the bounds, so markers at the edges stay
                // clear of the map border.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 256));
            } else { // Default to a zoom level of 14 centred on the specified event
                // With a selected event, only markers sharing its short location name were
                // included, so the centre of the bounds is that venue (or the midpoint of all
                // matching venues).
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), 14));
            }
        }
    }

    /**
     * When user switches tab arg to tag, track analytics first time and send corresponding screen view.
     * @param tag argument for tab tag to track
     */
    private void trackMapTab(String tag) {
        // Track different screen name depending on map selected
        switch (tag) {
            // Switching on these fields works only because they are final Strings initialised with
            // constants, which Java treats as compile-time constants usable as case labels.
            case festivalTabTag:
                Analytics.tracker.trackScreen("Festival Map");
                break;
            case streetTabTag:
                Analytics.tracker.trackScreen("Street Map");
                break;
        }
    }

    /**
     * When user clicks on festival pin map, create Venue Details Activity.
     * @param marker argument of the marker pin selected
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Every marker gets its Event as tag when it is added, so the cast holds for markers
        // created here; a marker without a tag would throw here.
        FestivalEvent festivalEvent = ((Event)marker.getTag()).getFestivalEvent();
        Intent intent = new Intent(getActivity(), VenueDetailsActivity.class);
        intent.putExtra("festival_event", (Parcelable) festivalEvent);
        startActivity(intent);
    }

    /**
     * On refresh of the map tab, track street and festival map and set tab change listener.
     */
    @Override
    public void refresh() {
        // Track the map screen view first
        Analytics.tracker.trackScreen("Map");
        // Track initial loaded map buttons
        trackMapTab(tabHost.getCurrentTabTag());
        // Set tab change listener whenever tabs are changed to track it
        tabHost.setOnTabChangedListener(tag -> trackMapTab(tag));
    }

    /**
     * Creates festival markers on the street map, loading the events first when they are not loaded yet.
     * @param googleMap GoogleMap to create festival markers on
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Type 1 is GoogleMap.MAP_TYPE_NORMAL.
        googleMap.setMapType(1);

        LocationHelper locationHelper = LocationHelper.getInstance(getActivity());
        // The location layer is switched on only when requestPermission reports that permission is
        // available; otherwise the map shows no user position.
        if (locationHelper.requestPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
        // This method runs twice: first before events exist, when it centres on the configured
        // city and starts the load, and again from onPostExecute once events are in, when it adds
        // the markers.
        if (!eventsLoaded) {
            // Zoom 14 matches the single-venue zoom used later, so the view does not jump in scale
            // when markers appear.
            LatLng latLng = new LatLng(GameConfig.getLatitude(getContext()), GameConfig.getLongitude(getContext()));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            loadTask = new FestivalLoadTask();
            loadTask.execute();
        }
        else {
            {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Event e : mapEvents) {
                    LatLng latLng = new LatLng(e.getFestivalEvent().getLatitude(), e.getFestivalEvent().getLongitude());
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.festival_pin)));
                    marker.setTag(e);
                    // Every marker is added even when a single event is selected, but only
                    // matching ones extend the bounds and set hasFestivalMarkers.
                    if (selectedFestivalEvent == null) {
                        // Default to showing all festival markers when not specifying a single event
                        builder.include(latLng);
                        hasFestivalMarkers = true;
                    } else {
                        // Only show markers and add to bounds if event matches
                        if (selectedFestivalEvent.getLocationNameShort().equals(e.getFestivalEvent().getLocationNameShort())) {
                            builder.include(latLng);
                            marker.showInfoWindow();
                            hasFestivalMarkers = true;
                        }
                    }
                }
                googleMap.setOnInfoWindowClickListener(this);
                // The zoom waits for the map's callback because bounds-based camera updates need
                // the map to have been laid out; earlier calls can fail for a map with zero size.
                googleMap.setOnMapLoadedCallback(() -> zoomToEvents(googleMap, builder));
                // The map is stored only after markers exist, so a non-null field means markers
                // were placed.
                this.googleMap = googleMap;
            }
        }
    }

    /**
     * Loads the festival events that are placed as markers on the street map.
     */
    public class FestivalLoadTask extends AsyncTask<Integer, Void, List<Event>> {

        @Override
        protected List<Event> doInBackground(Integer... int0) {
            List<Pair<String, String>> filters = new ArrayList<>();
            //Filters
            filters.add(new Pair<>("on_schedule", "1"));
            // One page of up to 150 events is fetched at offset 0; events beyond the first page
            // never reach the map.
            int pageSize = 150;
            int offset = 0;
            try {
                return MySeatApiClient.getInstanceWithTask(getContext(), this).getTeamEventsPage(new Team(GameConfig.getVersionCode(getContext())), filters, pageSize, offset).getEvents();
            } catch (MySeatApiException e) {
                e.printStackTrace();
                // Null signals failure to onPostExecute, which then leaves eventsLoaded false and
                // adds no markers.
                return null;
            }
        }

        /**
         * Handle processing of results, to populate festival map pin details.
         */
        @Override
        protected void onPostExecute(List<Event> result) {
            // Cleared first so onDestroy does not cancel a task that has already finished.
            loadTask = null;
            if (result == null) {
                return;
            }
            for (Event event : result) {
                // Ignore non-festival events
                if (!event.getType().equals("festival_event")) {
                    continue;
                }
                // Events without a name, an address or a nonzero coordinate are skipped; a
                // latitude or longitude of exactly 0 is treated as missing rather than a real
                // position.
                if (event.getFestivalEvent().getLocationName() == null ||
                        event.getFestivalEvent().getLocationName().equals("") ||
                        event.getFestivalEvent().getLocationAddress() == null ||
                        event.getFestivalEvent().getLocationAddress().equals("") ||
                        event.getFestivalEvent().getLatitude() == 0 ||
                        event.getFestivalEvent().getLongitude() == 0) {
                    continue;
                }
                // Only the first event per short location name is kept, so several events at one
                // venue give a single marker; for example three events at the same hall add one
                // entry.
                boolean isNewName = true;
                for (Event e : mapEvents) {
                    if (event.getFestivalEvent().getLocationNameShort().equals(e.getFestivalEvent().getLocationNameShort())) {
                        isNewName = false;
                        break;
                    }
                }
                if (!isNewName) {
                    continue;
                }
                mapEvents.add(event);
            }
            eventsLoaded = true;
            // Requesting the map again re-enters onMapReady, now with eventsLoaded true, to draw
            // the markers.
            mapFragment.getMapAsync(FestivalMapFragment.this);

        }
    }

    /**
     * Creates the view display and either updates the active view of the tab or switches between them.
     * @param inflater Inflater for calling the tab view layout options
     * @param container Attached container for the tab layout view
     * @param savedInstanceState Data from the saved instance state
     * @return Updated View for the tab updated with its include layout data
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_grey_cup, container, false);
        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Set festival layout layered over the festival map background image
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(festivalTabTag);
        tabSpec.setContent(R.id.festival_content);
        // The indicator is inflated without a parent because TabHost attaches it itself.
        TextView tvFestivalIndicator = (TextView) inflater.inflate(R.layout.tab_left_map, null);
        tvFestivalIndicator.setText(R.string.festival_map);
        tabSpec.setIndicator(tvFestivalIndicator);
        tabHost.addTab(tabSpec);

        // Set street layout over festival layout to show in google map
        tabSpec = tabHost.newTabSpec(streetTabTag);
        tabSpec.setContent(R.id.street_content);
        TextView tvStreetIndicator = (TextView) inflater.inflate(R.layout.tab_right_map, null);
        tvStreetIndicator.setText(R.string.street_map);
        tabSpec.setIndicator(tvStreetIndicator);
        tabHost.addTab(tabSpec);

        // Load the festival map image into the zoomable view
        festivalMapView = (ImageViewTouch) rootView.findViewById(R.id.festival_map);
        // The festival map image is loaded from the value stored under the city name config key.
        Picasso.get().load(GameConfig.getCityName(this.getContext())).into(festivalMapView);
        if (getResources().getBoolean(R.bool.festival_map_can_zoom)) {
            festivalMapView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_WIDTH);
            // Double tapping resets the main activity's pager {@link MainActivity#resetPager}
            festivalMapView.setDoubleTapListener(() -> openMainMenu());
        } else {
            festivalMapView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            festivalMapView.setDoubleTapEnabled(false);
            festivalMapView.setScaleEnabled(false);
        }

        // When given a festival event as an argument, open the street map tab to show its marker
        if (getArguments() != null)
        {
            // A passed festival event switches to the street tab (index 1, added second above) and
            // limits zooming to that venue.
            selectedFestivalEvent = getArguments().getParcelable("festival_event");
            if (selectedFestivalEvent != null) {
                tabHost.setCurrentTab(1);
            }
        }
        if (getActivity() instanceof FragmentWrapperActivity) {
            // Hide the fragment's own title bar inside the wrapper activity
            rootView.findViewById(R.id.activity_title_bar).setVisibility(View.GONE);
            FragmentWrapperActivity activity = (FragmentWrapperActivity) getActivity();
            activity.getSupportActionBar().show();
            activity.setTitle(R.string.title_map);
            ActionBarStyler.styleTitle(activity);
        }
        // The map fragment is created only once per instance and added with the platform fragment
        // manager, not the support one, because MapFragment is a platform fragment.
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance();
            getActivity().getFragmentManager().beginTransaction()
                    .add(R.id.street_content, mapFragment)
                    .commitAllowingStateLoss();
        }
        mapFragment.getMapAsync(this);
        return rootView;
    }

    /**
     * Builds the info window view shown for a festival marker.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            Event event = (Event) marker.getTag();

            ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.grey_cup_pin_window, null);

            TextView title = view.findViewById(R.id.title);
            title.setText(event.getFestivalEvent().getLocationNameShort());

            String location = event.getFestivalEvent().getLocationAddress();
            // Only the first two comma-separated parts of the address are shown; "1 Main St,
            // Regina, SK" becomes "1 Main St, Regina". Addresses with no comma are shown
            // unchanged.
            String[] splitLoc = TextUtils.split(location, ",");
            if (splitLoc.length > 1) {
                location = splitLoc[0] + ", " + splitLoc[1];
            } else {
                location = event.getFestivalEvent().getLocationAddress();
            }
            TextView snippet = view.findViewById(R.id.snippet);
            snippet.setText(location);

            return view;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here keeps the default info window frame around the view built above.
            return null;
        }
    }

    /**
     * Cancels the event load if it is still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the load from calling back into a destroyed fragment with a map
        // request.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
