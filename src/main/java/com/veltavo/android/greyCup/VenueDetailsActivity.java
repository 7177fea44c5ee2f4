/*
 * Shows one venue's details and the scheduled events held there, in a single RecyclerView.
 * onCreate reads the FestivalEvent extra, logs an analytics event, sets up the list and starts
 * LoadEventsTask. That task fetches scheduled events in the background and keeps those whose
 * location address matches this venue. Position 0 is a header with the address, image and map
 * actions, and the other positions are ScheduleItemViewHolder rows over the events list. Favourite
 * changes come back through onFavourited, and onResume applies updates stored in PrefsStore, each
 * replacing the list entry with the same id.
 */
package com.veltavo.android.greyCup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.favourite.FavouriteListener;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.FestivalEvent;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VenueDetailsActivity extends AppCompatActivity implements FavouriteListener {
    /**
     * Taken from the "festival_event" Intent extra. onCreate uses it straight away, so a missing
     * extra throws.
     */
    private FestivalEvent festivalEvent;
    /**
     * Backs the schedule rows. It is filled in onPostExecute, and onFavourited and onResume
     * replace entries in it in place.
     */
    private List<Event> events = new ArrayList<>();

    @BindView(R.id.recycler)
    RecyclerView recycler;
    private LoadEventsTask loadTask;
    /**
     * Set once loading ends, whether with a result or by cancellation. The header reads it to hide
     * its progress bar.
     */
    private boolean loaded = false;

    @Override
    public void onFavourited(Event event) {
        // Saves the event first, then replaces the first entry with the same id and rebinds all
        // rows. An event whose id is not in the list is only saved.
        PrefsStore.saveUpdatedScheduleEvent(this, event);
        for (Event event1 : events) {
            if (event.getId() == event1.getId()) {
                events.set(events.indexOf(event1), event);
                recycler.getAdapter().notifyDataSetChanged();

                break;
            }
        }

    }


    /**
     * The item count is the number of events plus one for the header, so position p shows events[p
     * - 1]. For example, 3 events give 4 rows, and position 3 shows events[2].
     */
    private class VenueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int viewTypeTop = 0;
        private final int viewTypeSchedule = 1;

        private VenueAdapter() {
        }

        @Override
        public int getItemCount() {
            return events.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            if (viewHolder instanceof ScheduleItemViewHolder) {
                ((ScheduleItemViewHolder) viewHolder).bind(events.get(pos - 1));
            } else if (viewHolder instanceof TopItemViewHolder) {
                ((TopItemViewHolder) viewHolder).bindHeader();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case viewTypeTop:
                    View view = VenueDetailsActivity.this.getLayoutInflater().inflate(R.layout.row_venue_details, parent, false);
                    return new TopItemViewHolder(view);
                case viewTypeSchedule:
                    // Type 0 makes each row show the long date as its address and the location's
                    // sub-part after the time.
                    return new ScheduleItemViewHolder(VenueDetailsActivity.this.getLayoutInflater().inflate(R.layout.row_schedule_grey_cup, parent, false), VenueDetailsActivity.this, 0, VenueDetailsActivity.this);

            }
            // Reached only for a view type other than the two that getItemViewType returns.
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return viewTypeTop;
            }
            return viewTypeSchedule;


        }
    }

    public class TopItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.top_image)
        ImageView topImage;
        @BindView(R.id.address)
        TextView address;
        @BindView(R.id.progress_bar)
        ProgressBar progressBar;


        public TopItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * Hides the progress bar only after loaded is set. The rebind that onPostExecute triggers
         * is what applies this once the data arrives.
         */
        private void bindHeader() {
            if (loaded)
                progressBar.setVisibility(View.GONE);


            address.setText(festivalEvent.getLocationAddress());
            if (festivalEvent.getLocationImage() != null && !festivalEvent.getLocationImage().equals("")) {
                Picasso.get().load(
                        festivalEvent.getLocationImage()
                ).into(topImage);

            } else {
                // Without a location image, the image is sized to 16:9 of the tablet timeline
                // width or of the screen width. For example, a width of 1080 px gives 1080 * 9 /
                // 16 = 607 px of height after integer division.
                int width = getResources().getBoolean(R.bool.isTablet) ? (int) getResources().getDimension(R.dimen.timeline_width) : ScreenMetrics.getInstance(VenueDetailsActivity.this).getWidth();
                topImage.getLayoutParams().height = width * 9 / 16;
            }
        }

        @OnClick(R.id.row_address)
        public void onAddressClick() {
            Intent intent = new Intent(VenueDetailsActivity.this, FragmentWrapperActivity.class);
            intent.putExtra("fragment_type", "map");
            intent.putExtra("festival_event", (Parcelable) festivalEvent);
            startActivity(intent);

        }

        @OnClick(R.id.row_directions)
        public void onGetDirectionsClick() {
            // Builds a navigation query from the venue's latitude and longitude, and limits the
            // intent to the package named below.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + festivalEvent.getLatitude() + "," + festivalEvent.getLongitude()));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Phones are locked to portrait, while tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.festivalEvent = getIntent().getParcelableExtra("festival_event");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("location_name", festivalEvent.getLocationName());
        Analytics.tracker.logEventWithParams("Location Details", map);

        setContentView(R.layout.activity_venue_details);
        ButterKnife.bind(this);
        this.setTitle(festivalEvent.getLocationNameShort());
        recycler.setLayoutManager(new LinearLayoutManager(this));

        recycler.setAdapter(new VenueAdapter());
        ActionBarStyler.styleTitle(this);

        // Clears updates left over from earlier, so that the onResume following onCreate applies
        // only changes made after this screen opened.
        PrefsStore.clearUpdatedVenueEvents(this);

        loadTask = new LoadEventsTask();
        loadTask.execute();

    }


    /**
     * Runs the API call off the main thread. onPostExecute and onCancelled run on the main thread,
     * which is where events and loaded are changed.
     */
    public class LoadEventsTask extends AsyncTask<Integer, Void, List<Event>> {
        @Override
        protected List<Event> doInBackground(Integer... params) {
            List<Pair<String, String>> filters = new ArrayList<>();
            filters.add(new Pair<>("on_schedule", "1"));
            try {
                // Asks for one page of up to 150 events, starting at offset 0, with the
                // on_schedule filter, for team 614. An API error is printed and leads to null,
                // which onPostExecute treats as no events.
                return MySeatApiClient.getInstanceWithTask(VenueDetailsActivity.this, this).getTeamEventsPage(new Team(614L), filters, 150, 0).getEvents();
            } catch (MySeatApiException exception) {
                exception.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(List<Event> results) {
            loaded = true;

            loadTask = null;
            if (results != null) {
                for (Event event : results) {
                    // Skips events that have no festival event. The match is exact string equality
                    // on the location address.
                    if (event.getFestivalEvent() != null && festivalEvent.getLocationAddress().equals(event.getFestivalEvent().getLocationAddress())) {
                        events.add(event);
                    }

                }
            }
            // Rebound on failure too, so the header's progress bar goes once loading has ended.
            recycler.getAdapter().notifyDataSetChanged();


        }

        @Override
        protected void onCancelled() {
            // A cancelled load also counts as loaded, so a later rebind hides the progress bar,
            // but no rows are added.
            loaded = true;

            loadTask = null;
        }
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
    public void onResume() {
        super.onResume();

        // Each stored update replaces every entry with the same id. The stored updates are then
        // cleared so they are not applied twice, and all rows are rebound.
        for (Event event : PrefsStore.getUpdatedVenueEvents(this)) {
            for (Event event1 : events) {
                if (event.getId() == event1.getId()) {
                    events.set(events.indexOf(event1), event);
                }
            }
        }
        PrefsStore.clearUpdatedVenueEvents(this);
        recycler.getAdapter().notifyDataSetChanged();
    }
}
