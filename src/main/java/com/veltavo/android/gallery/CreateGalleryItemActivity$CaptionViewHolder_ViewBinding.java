/*
 * Binds the caption row's EditText to CaptionViewHolder.mCaption through ButterKnife, then nulls
 * it on unbind; the constructor must run first, and unbind may run only once.
 */
package com.veltavo.android.gallery;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class CreateGalleryItemActivity$CaptionViewHolder_ViewBinding implements Unbinder {
  private CreateGalleryItemActivity.CaptionViewHolder target;

  public CreateGalleryItemActivity$CaptionViewHolder_ViewBinding(
      CreateGalleryItemActivity.CaptionViewHolder target, View source) {
    this.target = target;

    target.mCaption = Utils.findRequiredViewAsType(source, R.id.caption, "field 'mCaption'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateGalleryItemActivity.CaptionViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binder is released once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaption = null;
  }
}
