/*
 * Binds the back, forward and navigation-container fields of the web view activity and routes
 * clicks on back, forward and reload to the activity's methods. The clicked views are kept so
 * unbind can detach their listeners and null the fields; a second unbind throws.
 */
package com.veltavo.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class GreyCupWebviewActivity_ViewBinding implements Unbinder {
    private GreyCupWebviewActivity target;

    /**
     * The views are kept here, not only in the activity, because reload has no field and its
     * listener must still be cleared on unbind.
     */
    private View backView;
    private View forwardView;
    private View reloadView;

    public GreyCupWebviewActivity_ViewBinding(final GreyCupWebviewActivity target, View source) {
        this.target = target;

        View view;

        // One lookup serves both the field and the click handler; the description names both, for
        // the error raised if the id is missing.
        view = Utils.findRequiredView(source, (int)R.id.back, "field 'back' and method 'back'");
        // castView fails with an exception if the view with this id is not an ImageView.
        target.back = Utils.castView(view, (int)R.id.back, "field 'back'", ImageView.class);
        this.backView = view;
        // The debouncing listener drops a click that arrives while an earlier one is still being
        // handled, so one tap triggers at most one back().
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }

        });
        view = Utils.findRequiredView(source, (int)R.id.forward, "field 'forward' and method 'forward'");
        target.forward = Utils.castView(view, (int)R.id.forward, "field 'forward'", ImageView.class);
        this.forwardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.forward();
            }

        });
        target.navigationControls = Utils.findRequiredViewAsType(source, (int)R.id.navigationControls, "field 'navigationControls'", ViewGroup.class);
        // reload is bound as a method only; the activity has no field for this view.
        view = Utils.findRequiredView(source, (int)R.id.reload, "method 'reload'");
        this.reloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.reload();
            }

        });

    }

    public void unbind() {
        GreyCupWebviewActivity target = this.target;
        if(target != null) {
            this.target = null;

            target.back = null;
            target.forward = null;
            target.navigationControls = null;

            // Detaching the listeners stops the views from holding on to the activity through the
            // anonymous classes.
            this.backView.setOnClickListener(null);
            this.backView = null;
            this.forwardView.setOnClickListener(null);
            this.forwardView = null;
            this.reloadView.setOnClickListener(null);
            this.reloadView = null;
        } else {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }
}
