/*
 * Looks up the subscribe screen's views in the inflated layout, stores them in
 * ExclusiveInfoFragment's fields, and wires the monthly and yearly buttons to the fragment's
 * subscribeMonthly and subscribeYearly methods. The constructor does all the binding at once.
 * unbind undoes it and may run only once per instance. The two button views are also kept here, so
 * unbind can still detach their listeners after the fragment's fields are nulled.
 */
package com.veltavo.android.exclusive;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

/**
 * Binds the membership screen's views and its two subscribe buttons, and clears them in unbind.
 */
public class ExclusiveInfoFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is what makes a second unbind throw.
     */
    private ExclusiveInfoFragment target;

    /**
     * Held so unbind can remove the listener even though target.subscribeMonthly is cleared before
     * that.
     */
    private View subscribeMonthlyView;

    private View subscribeYearlyView;

    public ExclusiveInfoFragment_ViewBinding(ExclusiveInfoFragment target, View source) {
        this.target = target;

        View view;
        // Each findRequiredViewAsType throws if the id is missing from source or the view is not
        // of the given class. The quoted text only names the field in that error.
        target.becomeMember = Utils.findRequiredViewAsType(source, R.id.become_member, "field 'becomeMember'", TextView.class);
        target.youllGet = Utils.findRequiredViewAsType(source, R.id.youll_get, "field 'youllGet'", TextView.class);
        target.details = Utils.findRequiredViewAsType(source, R.id.details, "field 'details'", TextView.class);
        target.lblMonthlySavings = Utils.findRequiredViewAsType(source, R.id.lbl_monthly_savings, "field 'lblMonthlySavings'", TextView.class);
        // The view is looked up once and used both for the Button field and for the click. The
        // cast is a separate step so the listener goes on the plain view.
        view = Utils.findRequiredView(source, R.id.subscribe_monthly, "field 'subscribeMonthly' and method 'subscribeMonthly'");
        target.subscribeMonthly = Utils.castView(view, R.id.subscribe_monthly, "field 'subscribeMonthly'", Button.class);
        subscribeMonthlyView = view;
        // DebouncingOnClickListener lets a quick double tap through only once, so one tap starts
        // at most one subscribe call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The listener keeps the constructor's target parameter, not this.target, so it
                // keeps calling the fragment until unbind removes it.
                target.subscribeMonthly();
            }
        });
        view = Utils.findRequiredView(source, R.id.subscribe_yearly, "field 'subscribeYearly' and method 'subscribeYearly'");
        target.subscribeYearly = Utils.castView(view, R.id.subscribe_yearly, "field 'subscribeYearly'", Button.class);
        subscribeYearlyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.subscribeYearly();
            }
        });
        target.imgExclusive = Utils.findRequiredViewAsType(source, R.id.img_exclusive, "field 'imgExclusive'", ImageView.class);
        target.lblSpecialOffer = Utils.findRequiredViewAsType(source, R.id.lbl_special_offer, "field 'lblSpecialOffer'", TextView.class);
        target.leftRule = Utils.findRequiredView(source, R.id.left_rule, "field 'leftRule'");
        target.rightRule = Utils.findRequiredView(source, R.id.right_rule, "field 'rightRule'");
        target.textContainer = Utils.findRequiredViewAsType(source, R.id.text_container, "field 'textContainer'", ViewGroup.class);
        target.imgBiel = Utils.findRequiredViewAsType(source, R.id.img_biel, "field 'imgBiel'", ImageView.class);
        target.lblSubscriptionsUnavailable = Utils.findRequiredViewAsType(source, R.id.lbl_subscriptions_unavailable, "field 'lblSubscriptionsUnavailable'", TextView.class);
    }

    @Override
    public void unbind() {
        ExclusiveInfoFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so any later unbind throws instead of clearing again.
        this.target = null;

        target.becomeMember = null;
        target.youllGet = null;
        target.details = null;
        target.lblMonthlySavings = null;
        target.subscribeMonthly = null;
        target.subscribeYearly = null;
        target.imgExclusive = null;
        target.lblSpecialOffer = null;
        target.leftRule = null;
        target.rightRule = null;
        target.textContainer = null;
        target.imgBiel = null;
        target.lblSubscriptionsUnavailable = null;

        // Removing the listeners releases the fragment that the anonymous listeners captured,
        // which nulling the fields alone would not do.
        subscribeMonthlyView.setOnClickListener(null);
        subscribeMonthlyView = null;
        subscribeYearlyView.setOnClickListener(null);
        subscribeYearlyView = null;
    }
}
