/*
 * Binds a list of FoursquareVenue objects to list rows. getCount and getItem read straight from
 * the list passed to the constructor, and getView reuses or inflates a row, then fills in the
 * name, a circle-cropped logo loaded with Picasso, and one line that joins address and city. The
 * adapter keeps the caller's list by reference. clear() empties that same list and does not notify
 * observers, so the owner must tell the view to redraw.
 */
package com.veltavo.android.events;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class VenueAdapter extends BaseAdapter {
    private ArrayList<FoursquareVenue> venues;
    private Context context;
    private LayoutInflater inflater;

    public VenueAdapter(Context context, ArrayList<FoursquareVenue> venues) {
        this.context = context;
        this.venues = venues;
        // The inflater is fetched once here and reused by every getView call.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear() {
        venues.clear();
    }

    @Override
    public int getCount() {
        return venues.size();
    }

    @Override
    public Object getItem(int position) {
        return venues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an item's id changes whenever the list order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A non-null view is a recycled row of this same layout and is refilled as is. Only a null
        // one is inflated, with attachToRoot false because the AdapterView adds the row to the
        // parent itself.
        if (view == null) {
            view = inflater.inflate(R.layout.list_venue_row, parent, false);
        }

        TextView venueNameView = view.findViewById(R.id.venue_name);
        TextView venueAddressView = view.findViewById(R.id.venue_address);
        ImageView venueImageView = view.findViewById(R.id.venue_image);

        FoursquareVenue venue = (FoursquareVenue) getItem(position);

        venueNameView.setText(venue.getName());

        // A null or empty logo URL skips the load and clears the image that a recycled row
        // may still show from whichever venue used it before.
        if (venue.getLogoUrl() != null && !venue.getLogoUrl().equals("")) {
            Picasso.get()
                    .load(venue.getLogoUrl())
                    .transform(new CropCircleTransformation())
                    .into(venueImageView);
        } else {
            Picasso.get().cancelRequest(venueImageView);
            venueImageView.setImageDrawable(null);
        }

        // Example: address "12 Main St" with city "Springfield" gives "12 Main St, Springfield". A
        // null address gives just "Springfield", a null city leaves the address alone, and both
        // null leave the line empty.
        String address = venue.getAddress() != null ? venue.getAddress() : "";
        if (venue.getCity() != null) {
            if (!address.equals("")) {
                address += ", ";
            }
            address += venue.getCity();
        }
        venueAddressView.setText(address);

        return view;
    }
}
