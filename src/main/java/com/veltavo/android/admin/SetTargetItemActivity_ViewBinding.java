/*
 * Binds SetTargetItemActivity's list, progress bar and empty-state text to views found by id under
 * the given root view, and releases them on unbind.
 */
package com.veltavo.android.admin;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class SetTargetItemActivity_ViewBinding implements Unbinder {
    private SetTargetItemActivity activity;

    public SetTargetItemActivity_ViewBinding(SetTargetItemActivity activity, View view) {
        this.activity = activity;

        // findRequiredViewAsType throws when a view with that id is missing or of another type, so
        // the layout must contain all three.
        activity.itemsView = Utils.findRequiredViewAsType(view, R.id.items_view, "field 'itemsView'", RecyclerView.class);
        activity.loader = Utils.findRequiredViewAsType(view, R.id.loader, "field 'loader'", ProgressBar.class);
        activity.noItemsView = Utils.findRequiredViewAsType(view, R.id.no_items_view, "field 'noItemsView'", TextView.class);
    }

    @Override
    public void unbind() {
        SetTargetItemActivity activity = this.activity;
        // Clearing the stored activity first makes a repeated unbind throw.
        if (activity == null) throw new IllegalStateException("Bindings already cleared.");
        this.activity = null;

        activity.itemsView = null;
        activity.loader = null;
        activity.noItemsView = null;
    }
}
