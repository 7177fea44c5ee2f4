/*
 * Sets the activity's recycler field by id when ButterKnife.bind(this) runs in onCreate. unbind
 * nulls the field again and throws if it is called a second time.
 */
package com.veltavo.android.greyCup;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class VenueDetailsActivity_ViewBinding implements Unbinder {
    private VenueDetailsActivity target;

    public VenueDetailsActivity_ViewBinding(VenueDetailsActivity target, View source) {
        this.target = target;

        // Throws at bind time if activity_venue_details has no RecyclerView with this id.
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        VenueDetailsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recycler = null;
    }
}
