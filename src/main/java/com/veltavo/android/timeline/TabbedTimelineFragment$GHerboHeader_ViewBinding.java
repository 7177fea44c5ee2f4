package com.veltavo.android.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

/**
 * ButterKnife binder that fills GHerboHeader's fields from the event header row.
 */
public class TabbedTimelineFragment$GHerboHeader_ViewBinding implements Unbinder
{
    private TabbedTimelineFragment.GHerboHeader target;

    public TabbedTimelineFragment$GHerboHeader_ViewBinding(TabbedTimelineFragment.GHerboHeader target, View source)
    {
        this.target = target;
        target.topGradient = Utils.findRequiredView(source, R.id.top_gradient, "field 'topGradient'");
        target.roundedButton = Utils.findRequiredViewAsType(source, R.id.rounded_button, "field 'roundedButton'", LinearLayout.class);
        target.preOrderBtn = Utils.findRequiredViewAsType(source, R.id.pre_order_btn, "field 'preOrderBtn'", TextView.class);
        target.roundedButtonText = Utils.findRequiredViewAsType(source, R.id.rounded_button_text, "field 'roundedButtonText'", TextView.class);
        target.txtPreOrder = Utils.findRequiredViewAsType(source, R.id.txt_pre_order, "field 'txtPreOrder'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
        target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", TextView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.bgImage = Utils.findRequiredViewAsType(source, R.id.bg_image, "field 'bgImage'", ImageView.class);
        target.clickArea = Utils.findRequiredView(source, R.id.click_area, "field 'clickArea'");
    }

    public void unbind()
    {
        TabbedTimelineFragment.GHerboHeader target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.topGradient = null;
        target.roundedButton = null;
        target.preOrderBtn = null;
        target.roundedButtonText = null;
        target.txtPreOrder = null;
        target.date = null;
        target.location = null;
        target.title = null;
        target.bgImage = null;
        target.clickArea = null;
    }
}
