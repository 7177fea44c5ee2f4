/*
 * Looks up the plus-sign image and the new-event label in the create-new row by id and type,
 * assigns them to the holder's fields, and clears both on unbind; findRequiredViewAsType fails if
 * either id is absent or has another view type.
 */
package com.veltavo.android.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class CreateGalleryItemActivity$CreateNewViewHolder_ViewBinding implements Unbinder {
  private CreateGalleryItemActivity.CreateNewViewHolder target;

  public CreateGalleryItemActivity$CreateNewViewHolder_ViewBinding(
      CreateGalleryItemActivity.CreateNewViewHolder target, View source) {
    this.target = target;

    target.imgPlusSign = Utils.findRequiredViewAsType(source, R.id.img_plus, "field 'imgPlusSign'", ImageView.class);
    target.txtNewEvent = Utils.findRequiredViewAsType(source, R.id.txt_new_event, "field 'txtNewEvent'", TextView.class);
  }

  @Override
  public void unbind() {
    CreateGalleryItemActivity.CreateNewViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is nulled before the fields are cleared, so a repeat call throws instead of clearing
    // again.
    this.target = null;

    target.imgPlusSign = null;
    target.txtNewEvent = null;
  }
}
