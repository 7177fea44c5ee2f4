/*
 * Shows one festival event's details, taken from the Event parcelled in the fragment arguments.
 * onCreate reads the event and a type code and logs an analytics event, then onCreateView fills
 * the description, image and date/time, and sets up the tickets, map and venue rows, hiding each
 * row whose source string is empty. Tapping a row opens a browser, the map screen or the venue
 * screen. The favourite switch starts a FavouriteTask with this fragment as listener, and
 * onFavourited takes the returned event and stores it through PrefsStore according to the type
 * code.
 */
package com.veltavo.android.events;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.favourite.FavouriteListener;
import com.veltavo.android.favourite.FavouriteTask;
import com.veltavo.android.greyCup.VenueDetailsActivity;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.FestivalEvent;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class FestivalEventDetailsFragment extends Fragment implements FavouriteListener
{
    private View rootView;


    private SwitchButton favouriteSwitch;
    private ImageView imageView;
    private TextView dateTimeText;

    private ViewGroup ticketsRow;
    private ViewGroup locationDetailsRowView;
    private View ticketsSeparator;

    /**
     * Comes from the "active_event" argument and is replaced in onFavourited, so the next toggle
     * hands FavouriteTask the latest favourite state rather than the one first passed in.
     */
    private Event event;
    private TextView descriptionText;
    private TextView locationText;
    private FavouriteTask favouriteTask;

    /**
     * Read from the "type" argument, with -1 when absent; onFavourited saves anything only for 0
     * and 1, so any other value just updates the event field.
     */
    private int eventType;

    public FestivalEventDetailsFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null)
        {
            this.event = args.getParcelable("active_event");
            this.eventType = args.getInt("type", -1);
            // The analytics payload holds only the event id as a string, for example an id of 42
            // is sent as "42" under "event_id".
            HashMap<String, String> map = new HashMap<>();
            map.put("event_id", String.valueOf(this.event.getId()));
            Analytics.tracker.logEventWithParams("Event Details", map);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_festival_event
                , container
                , false);
        final FestivalEvent festivalEvent = event.getFestivalEvent();


        descriptionText = (TextView) rootView.findViewById(R.id.description);
        // Image tags are stripped before parsing, so no images are embedded in the text; the lazy
        // match stops at the first closing bracket, e.g. "<p>Hi<img src=a.png>there</p>" becomes
        // "<p>Hi</p>"-style text "Hithere"; a tag split across lines is not matched because "."
        // does not cross newlines.
        String normalizedDescription = festivalEvent.getDescription()
                .replaceAll("<img.+?>", "");
        descriptionText.setText(Html.fromHtml(normalizedDescription));
        // Without this movement method, links produced by Html.fromHtml would render but could not
        // be tapped.
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        imageView = (ImageView) rootView.findViewById(R.id.image);
        if (festivalEvent.getImageFeatured() != null &&
                !festivalEvent.getImageFeatured().equals(""))
        {
            Picasso.get()
                    .load(festivalEvent.getImageFeatured())
                    .into(imageView);
        }
        else
        {
            // With no featured image the view is given a 16:9 height so the layout keeps its
            // shape, e.g. a width of 1080 gives 9 * 1080 / 16 = 607 after integer division.
            int width = ScreenMetrics.getInstance(getActivity()).getWidth();
            int newHeight = 9 * width / 16;
            imageView.getLayoutParams().height = newHeight;
        }

        dateTimeText = (TextView) rootView.findViewById(R.id.date_time);
        dateTimeText.setText(
                festivalEvent.getFormattedDate() + " / " + festivalEvent
                        .getTimeSlot());

        ticketsRow = (ViewGroup) rootView.findViewById(R.id.tickets_row);
        ticketsSeparator = rootView.findViewById(R.id.tickets_separator);


        // Only an exactly empty URL hides the row and its separator; any other string is passed to
        // Uri.parse when tapped.
        if (festivalEvent.getTicketsURL().equals(""))
        {
            ticketsRow.setVisibility(View.GONE);
            ticketsSeparator.setVisibility(View.GONE);
        }
        else
        {
            ticketsRow.setOnClickListener(view -> openTickets(festivalEvent, view));
        }

        ViewGroup showOnMapRow = (ViewGroup) rootView.findViewById(R.id.show_on_map_row);
        // The map row depends on the short location name, while the venue row further down depends
        // on the full location name, so either row can show without the other.
        if (festivalEvent.getLocationNameShort() == null || festivalEvent.getLocationNameShort()
                .equals(""))
        {
            showOnMapRow.setVisibility(View.GONE);
            rootView.findViewById(R.id.show_on_map_separator).setVisibility(View.GONE);
        }
        else
        {
            showOnMapRow.setOnClickListener(view -> openMap(festivalEvent, view));
        }

        favouriteSwitch = (SwitchButton) rootView.findViewById(R.id.add_favourite);
        // The switch starts from the event's stored favourite state; the listener is attached
        // afterwards, so this initial setChecked does not start a FavouriteTask.
        favouriteSwitch.setChecked(event.isHasFavourited());
        favouriteSwitch.setOnCheckedChangeListener(
                (compoundButton, b) -> onFavouriteToggled(compoundButton, b)
        );
        locationDetailsRowView = (ViewGroup) rootView.findViewById(R.id.location_details_row);
        if (festivalEvent.getLocationName() == null || festivalEvent.getLocationName().equals(""))
        {
            rootView.findViewById(R.id.location_details_separator).setVisibility(View.GONE);
            locationDetailsRowView.setVisibility(View.GONE);
        }
        else
        {
            locationText = (TextView) rootView.findViewById(R.id.txt_location_details);
            locationText.setText(festivalEvent.getLocationName());

            locationDetailsRowView.setOnClickListener(view -> openVenueDetails(festivalEvent, view));
        }


        return rootView;
    }

    private void openTickets(FestivalEvent festivalEvent, View view)
    {
        // ACTION_VIEW with an http(s) URI lets the system pick a browser or another app that
        // handles the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(festivalEvent.getTicketsURL()));
        startActivity(browserIntent);
    }

    private void openMap(FestivalEvent festivalEvent, View view)
    {
        Intent mapIntent = new Intent(getContext(), FragmentWrapperActivity.class);
        mapIntent.putExtra("fragment_type", "map");
        // The cast selects the Parcelable overload of putExtra, so the receiving screen reads the
        // event back under "festival_event".
        mapIntent.putExtra("festival_event", (Parcelable) festivalEvent);

        startActivity(mapIntent);
    }

    private void onFavouriteToggled(CompoundButton compoundButton, boolean isChecked)
    {
        // A new task starts only when none exists or the previous one was cancelled or finished,
        // so taps made while a request is running start no second request.
        if (favouriteTask == null
                || favouriteTask.isCancelled()
                || favouriteTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            // The task receives the favourite state from before this tap, plus this fragment as
            // listener, which receives the updated event in onFavourited.
            favouriteTask = new FavouriteTask(
                    getActivity(),
                    event.isHasFavourited(),
                    event,
                    this);
            favouriteTask.execute();
        }

        MySeatApiClient userSession = MySeatApiClient.getInstance(getContext());

        // For a user who is not logged in the switch is set back to unchecked, so it does not show
        // a favourite state that was not stored.
        if (!userSession.isLoggedIn())
        {
            compoundButton.setChecked(false);
        }
    }

    private void openVenueDetails(FestivalEvent festivalEvent, View view)
    {
        Intent venueIntent = new Intent(getContext(), VenueDetailsActivity.class);
        venueIntent.putExtra("festival_event", (Parcelable) festivalEvent);
        startActivity(venueIntent);
    }

    @Override
    public void onFavourited(Event event)
    {
        this.event = event;
        switch (eventType)
        {
            // Type 0 (opened from a venue) is stored for the venue and the schedule; type 1 (from
            // the schedule) only for the schedule.
            case 0:
                PrefsStore.saveUpdatedVenueEvent(getContext(), event);
                // fall through: type 0 is saved both ways
            case 1:
                PrefsStore.saveUpdatedScheduleEvent(getContext(), event);
                break;
            default:
                break;
        }

    }
}
