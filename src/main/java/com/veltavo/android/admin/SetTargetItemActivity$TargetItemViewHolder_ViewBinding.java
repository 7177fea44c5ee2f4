/*
 * Connects a TargetItemViewHolder to its row: the constructor finds the title TextView and
 * checkmark ImageView by id under the row view and stores them in the holder, and unbind clears
 * them again.
 */
package com.veltavo.android.admin;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SetTargetItemActivity$TargetItemViewHolder_ViewBinding implements Unbinder {
    private SetTargetItemActivity.TargetItemViewHolder target;

    public SetTargetItemActivity$TargetItemViewHolder_ViewBinding(SetTargetItemActivity.TargetItemViewHolder target, View view) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(view, com.veltavo.gherbo.R.id.title, "field 'title'", TextView.class);
		target.checkmark = Utils.findRequiredViewAsType(view, com.veltavo.gherbo.R.id.checkmark, "field 'checkmark'", ImageView.class);
    }

    @Override
    public void unbind() {
        SetTargetItemActivity.TargetItemViewHolder target = this.target;
        // Nulling target before clearing the fields makes unbind single-use, so a second call
        // finds null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.checkmark = null;
    }
}
