/*
 * Attaches the event row's title label and checkmark image to an EventViewHolder by id, and
 * detaches them on unbind so the holder no longer points at those views.
 */
package com.veltavo.android.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class CreateGalleryItemActivity$EventViewHolder_ViewBinding implements Unbinder {
  private CreateGalleryItemActivity.EventViewHolder target;

  public CreateGalleryItemActivity$EventViewHolder_ViewBinding(
      CreateGalleryItemActivity.EventViewHolder target, View source) {
    this.target = target;

    target.eventTitle = Utils.findRequiredViewAsType(source, R.id.event_title, "field 'eventTitle'", TextView.class);
    target.imgCheckmark = Utils.findRequiredViewAsType(source, R.id.img_checkmark, "field 'imgCheckmark'", ImageView.class);
  }

  @Override
  public void unbind() {
    CreateGalleryItemActivity.EventViewHolder target = this.target;
    // After the first unbind the stored target is gone, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eventTitle = null;
    target.imgCheckmark = null;
  }
}
