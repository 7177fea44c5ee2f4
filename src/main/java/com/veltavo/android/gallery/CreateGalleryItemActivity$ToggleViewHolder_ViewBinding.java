/*
 * Wires the toggle row's switch and its label into ToggleViewHolder fields, and nulls them on
 * unbind; the switch is requested as the SwitchButton class, so the view with id toggle in the row
 * layout must be that widget.
 */
package com.veltavo.android.gallery;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.gherbo.R;

public class CreateGalleryItemActivity$ToggleViewHolder_ViewBinding implements Unbinder {
  private CreateGalleryItemActivity.ToggleViewHolder target;

  public CreateGalleryItemActivity$ToggleViewHolder_ViewBinding(
      CreateGalleryItemActivity.ToggleViewHolder target, View source) {
    this.target = target;

    target.toggle = Utils.findRequiredViewAsType(source, R.id.toggle, "field 'toggle'", SwitchButton.class);
    target.addToEventLabel = Utils.findRequiredViewAsType(source, R.id.add_to_event_label, "field 'addToEventLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    CreateGalleryItemActivity.ToggleViewHolder target = this.target;
    // A repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toggle = null;
    target.addToEventLabel = null;
  }
}
