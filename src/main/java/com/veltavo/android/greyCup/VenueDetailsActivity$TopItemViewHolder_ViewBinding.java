/*
 * Binds the header row of VenueDetailsActivity. It fills the holder's address, image and progress
 * bar fields, and it attaches click listeners to the address and directions rows. Those listeners
 * call the holder's onAddressClick and onGetDirectionsClick. The two row views are kept in fields
 * so that unbind can remove the listeners as well as null the holder's fields.
 */
package com.veltavo.android.greyCup;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class VenueDetailsActivity$TopItemViewHolder_ViewBinding implements Unbinder {
    private VenueDetailsActivity.TopItemViewHolder target;

    /**
     * Held only so that unbind can detach the click listener set on each row.
     */
    private View addressRow;
    private View directionsRow;

    public VenueDetailsActivity$TopItemViewHolder_ViewBinding(final VenueDetailsActivity.TopItemViewHolder target,
                                                              View source) {
        this.target = target;

        target.address = Utils.findRequiredViewAsType(source, R.id.address, "field 'address'", TextView.class);
        target.topImage = Utils.findRequiredViewAsType(source, R.id.top_image, "field 'topImage'", ImageView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
        View view;
        view = Utils.findRequiredView(source, R.id.row_address, "method 'onAddressClick'");
        addressRow = view;
        // DebouncingOnClickListener drops a tap that comes right after another, so a quick double
        // tap starts one activity, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAddressClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.row_directions, "method 'onGetDirectionsClick'");
        directionsRow = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onGetDirectionsClick();
            }
        });
    }

    @Override
    public void unbind() {
        VenueDetailsActivity.TopItemViewHolder target = this.target;
        // Throws on a second unbind. Clearing the row listeners stops a later tap from calling
        // into the released holder.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.address = null;
        target.topImage = null;
        target.progressBar = null;

        addressRow.setOnClickListener(null);
        addressRow = null;
        directionsRow.setOnClickListener(null);
        directionsRow = null;
    }
}
