/*
 * Lets the user pick a venue for an event from a list and save that choice as a memory. When the
 * view is created, the fragment reads the event from the hosting activity's intent, binds an
 * adapter and starts a background fetch. The fetch returns two lists, nearby venues then others,
 * which are appended to the adapter in that order. Tapping a row marks it with a tinted checkmark,
 * remembers the venue and reveals the done menu item. Choosing done builds a Memory from the
 * event, venue and current coordinates and saves it in the background; success finishes the
 * activity and failure shows an error dialog.
 */
package com.veltavo.android.join;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Venue;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Location selector.
 */
public class SubLocationFragment extends ListFragment {
    private View rootView;
    private VenueAdapter venueAdapter;
    /**
     * Row view that currently shows the checkmark; kept so that row's checkmark can be hidden when
     * another row is tapped.
     */
    private View selectedRow;
    private Venue selectedVenue;
    /**
     * Set in onPrepareOptionsMenu, which hides it; onListItemClick shows it once a row is chosen.
     */
    private MenuItem doneItem;
    /**
     * Saved from onCreateView because VenueAdapter needs it to inflate rows.
     */
    private LayoutInflater inflater;
    /**
     * Running venue fetch, or null once it has finished or been cancelled.
     */
    private NearbyVenuesTask venuesTask;
    /**
     * Read from the activity intent's "event" extra and attached to the saved memory as is, even
     * if null.
     */
    private Event event;

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; VenueAdapter
     * stores it as the row's tag.
     */
    private class VenueViewHolder {
        private final DecimalFormat kmFormat = new DecimalFormat("0.# 'km'");
        private final DecimalFormat meterFormat = new DecimalFormat("### 'm'");

        private ImageView typeImage;
        private TextView nameLabel, locationLabel, distanceLabel, typeLabel;

        public VenueViewHolder(View root) {
            typeImage     = (ImageView)root.findViewById(R.id.location_image_type);
            nameLabel     = (TextView)root.findViewById(R.id.lbl_name);
            locationLabel = (TextView)root.findViewById(R.id.lbl_location);
            distanceLabel = (TextView)root.findViewById(R.id.lbl_distance);
            typeLabel     = (TextView)root.findViewById(R.id.lbl_type);
        }

        /**
         * Distances of 1000 or more are shown in kilometres with at most one decimal, smaller ones
         * in whole metres. For example, 1500 becomes "1.5 km", 1000 becomes "1 km" because the
         * optional decimal is dropped, and 850 becomes "850 m".
         */
        private String formatDistance(int d) {
            return (d >= 1000) ? kmFormat.format(d/1000.0) : meterFormat.format(d);
        }

        /**
         * Maps the literal text "null" to an empty label, so a category that arrives as that word
         * is not displayed.
         */
        private String textOrEmpty(String s) {
            return s.equals("null") ? "" : s;
        }

        public void bind(Venue venue) {
            LogoImageLoader image;

            // Venues with an image load it from its source URL; the others fall back to the
            // default avatar drawable.
            if (venue.getImage() != null)
                image = LogoImageLoader.withUrl(getContext(), venue.getImage().getSourceURL());
            else
                image = LogoImageLoader.withResource(getContext(), R.drawable.default_avatar);

            int color = getResources().getColor(R.color.lightgrey);
            image.loadIntoSized(typeImage, color, 1);

            nameLabel.setText(venue.getName());
            locationLabel.setText(venue.getAddress());
            distanceLabel.setText(formatDistance(venue.getDistance()));
            typeLabel.setText(textOrEmpty(venue.getCategory()));
        }
    }

    /**
     * Keeps venues in arrival order, so all nearby venues come before the others in the list. Each
     * pending flag starts true and is cleared by the first add of its kind.
     */
    private class VenueAdapter extends ArrayAdapter<Venue> {
        private boolean nearbyPending;
        private boolean otherPending;

        public VenueAdapter(Context context) {
            super(context, 0);
            nearbyPending = true;
            otherPending = true;
        }

        public void addNearby(Venue venue) {
            if (nearbyPending) {
                nearbyPending = false;
            }

            super.add(venue);
        }

        public void addOther(Venue venue) {
            if (otherPending) {
                otherPending = false;
            }

            super.add(venue);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VenueViewHolder holder;

            // convertView is null when there is no recycled row; a new row is then inflated and
            // its holder attached as the tag. Otherwise the holder stored on the recycled row is
            // reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.location_row, null);
                holder = new VenueViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VenueViewHolder)convertView.getTag();
            }

            holder.bind(getItem(position));
            return convertView;
        }
    }

    /**
     * Fetches venues off the main thread and hands the (nearby, others) pair to the adapter on the
     * main thread. A null result means the request failed.
     */
    private class NearbyVenuesTask extends AsyncTask<Void, Void, Pair<List<Venue>, List<Venue>>> {
        @Override
        protected Pair<List<Venue>, List<Venue>> doInBackground(Void... nope) {
            LocationHelper loc = LocationHelper.getInstance(null);
            double lat = 0, lon = 0;

            // Without a LocationHelper instance or location permission, the query is sent with
            // coordinates 0, 0.
            if (loc != null && loc.hasPermission()) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }

            try {
                // This task is passed to the client factory. A MySeatApiException is printed and
                // turned into a null result, which onPostExecute reports.
                return MySeatApiClient.getInstanceWithTask(getContext(), this).fetchVenues(lat, lon);
            } catch(MySeatApiException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Pair<List<Venue>, List<Venue>> data) {
            // Cleared first so that onDestroyView does not cancel a task that has already
            // finished.
            venuesTask = null;

            if (data != null) {
               List<Venue> nearby = data.first;
               List<Venue> others = data.second;

                // Nearby venues are added before the others, which fixes their order in the list.
                for (Venue v: nearby)
                    venueAdapter.addNearby(v);

                for (Venue v: others)
                    venueAdapter.addOther(v);

            } else {
                // Failure is only reported by a toast, and the list stays as it was.
                Toast.makeText(getContext(), "Could not find nearby venues!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Start venues query tasks.
     */
    private void loadVenues() {
        // The reference is kept so that onDestroyView can cancel the fetch.
        venuesTask = new NearbyVenuesTask();
        venuesTask.execute((Void)null);
    }

    /**
     * Save the selected location and finish.
     */
    private void saveLocation() {
        // Does nothing when no venue is selected. The done item starts hidden and is shown by
        // onListItemClick.
        if (selectedVenue != null) {
            LocationHelper loc = LocationHelper.getInstance(null);
            // As in the venue fetch, the coordinates stay 0, 0 without a helper or permission.
            double lat = 0, lon = 0;

            if (loc != null && loc.hasPermission()) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }

            Memory m = new Memory();
            m.setEvent(event);
            m.setVenue(selectedVenue);
            m.setLatitude(lat);
            m.setLongitude(lon);

            // The save runs in the background and returns the exception instead of throwing it.
            // That lets onPostExecute, on the main thread, choose between the error dialog and
            // success.
            AsyncTask<Memory, Void, MySeatApiException> saveTask = new AsyncTask<Memory, Void, MySeatApiException>() {
                @Override
                protected MySeatApiException doInBackground(Memory ...params) {
                    Memory m = params[0];

                    try {
                        MySeatApiClient.getInstanceWithTask(getContext(), this).saveMemory(m, "private", true, null);
                        return null;
                    } catch(MySeatApiException e) {
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(MySeatApiException err) {
                    if (err != null) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Error")
                                .setMessage(err.getMessage())
                                .setPositiveButton("OK", null)
                                .show();

                    } else {
                        Toast.makeText(getContext(), "Your location has been saved", Toast.LENGTH_SHORT).show();
                        // On success, the hosting activity is closed, which ends the selection
                        // screen.
                        getActivity().finish();
                    }
                }
            };

            saveTask.execute(m);
        }
    }

    /**
     * Handle venue entry clicks.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedVenue = venueAdapter.getItem(position);

        // Hides the checkmark on the previously tapped row, if any, before marking the new one.
        if (selectedRow != null) {
            ImageView checkmark = (ImageView)selectedRow.findViewById(R.id.location_selected_checkmark);
            checkmark.setVisibility(View.GONE);
        }

        // doneItem must already be set by onPrepareOptionsMenu when a row is clicked.
        doneItem.setVisible(true);
        selectedRow = v;

        ImageView checkmark = (ImageView)selectedRow.findViewById(R.id.location_selected_checkmark);
        DrawableTinter.tintImageView(getContext(), checkmark, R.color.theme_secondary);
        checkmark.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected are not called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_sub_location, container, false);
        venueAdapter = new VenueAdapter(getContext());
        setListAdapter(venueAdapter);

        event = getActivity().getIntent().getParcelableExtra("event");
        // Venues are fetched again every time the view is created.
        loadVenues();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps the fetch's onPostExecute from touching the adapter after the view is
        // gone, since AsyncTask calls onCancelled instead for a cancelled task.
        if (venuesTask != null) {
            venuesTask.cancel(true);
            venuesTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int id = mi.getItemId();

        if (id == R.id.done) {
            saveLocation();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onPrepareOptionsMenu(Menu m) {
        // The menu is cleared first so repeated calls don't add the items twice. The done item is
        // hidden again each time the menu is prepared.
        m.clear();
        getActivity().getMenuInflater().inflate(R.menu.enter_location_done, m);
        doneItem = m.findItem(R.id.done);
        doneItem.setVisible(false);
    }
}
