/*
 * Connects WaiverActivity to its layout. The constructor looks up each required view by id and
 * assigns it, cast to the declared type, to the activity's package-visible fields. It then
 * attaches click listeners that forward the agree and add-minor buttons to the activity's handler
 * methods. The description strings are used only in the exception thrown when a required view is
 * missing or has the wrong type.
 */
package com.veltavo.android;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class WaiverActivity_ViewBinding implements Unbinder {
    private WaiverActivity target;
    private View viewBtnAgree;
    private View viewBtnAddMinor;

    public WaiverActivity_ViewBinding(final WaiverActivity target, View source) {
        this.target = target;
        target.waiver = Utils.findRequiredViewAsType(source, R.id.waiver, "field 'waiver'", WebView.class);
        target.nameEmail = Utils.findRequiredViewAsType(source, R.id.name_email, "field 'nameEmail'", TextView.class);
        target.acceptedBox = Utils.findRequiredViewAsType(source, R.id.accepted_box, "field 'acceptedBox'", ViewGroup.class);
        target.containerAddMinor = Utils.findRequiredViewAsType(source, R.id.container_add_minor, "field 'containerAddMinor'", LinearLayout.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
        viewBtnAgree = Utils.findRequiredView(source, R.id.btn_agree, "method 'onBtnAgreeClick'");
        // DebouncingOnClickListener drops further clicks until the current one has been handled,
        // so a quick double tap calls each handler once.
        viewBtnAgree.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnAgreeClick();
            }
        });
        viewBtnAddMinor = Utils.findRequiredView(source, R.id.btn_add_minor, "method 'onBtnAddMinorClick'");
        viewBtnAddMinor.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnAddMinorClick();
            }
        });
    }

    /**
     * Does nothing, so the activity keeps its view references after unbinding.
     */
    @Override
    public void unbind() {
    }
}
