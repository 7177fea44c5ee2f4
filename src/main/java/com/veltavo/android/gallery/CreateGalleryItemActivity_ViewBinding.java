/*
 * Binds the activity's camera icon, upload status text, both picker buttons and the recycler by
 * id, and routes clicks on the two buttons to onTakeNewClick and onChsExistingClick. The button
 * views are kept in fields so unbind can detach their listeners after nulling the activity's
 * fields; a second unbind throws.
 */
package com.veltavo.android.gallery;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class CreateGalleryItemActivity_ViewBinding implements Unbinder {
  private CreateGalleryItemActivity target;

  private View btnTakeNewView;

  private View btnChsExistingView;

  public CreateGalleryItemActivity_ViewBinding(final CreateGalleryItemActivity target, View source) {
    this.target = target;

    View view;
    target.iconCamera = Utils.findRequiredViewAsType(source, R.id.icon_camera, "field 'iconCamera'", ImageView.class);
    target.uploadStatus = Utils.findRequiredViewAsType(source, R.id.upload_status, "field 'uploadStatus'", TextView.class);
    // The buttons use findRequiredView and then castView because the plain View is also needed to
    // attach the listener and to keep for unbind.
    view = Utils.findRequiredView(source, R.id.btn_take_new, "field 'btnTakeNew' and method 'onTakeNewClick'");
    target.btnTakeNew = Utils.castView(view, R.id.btn_take_new, "field 'btnTakeNew'", Button.class);
    btnTakeNewView = view;
    // DebouncingOnClickListener ignores clicks that arrive before its posted re-enable runs, so
    // taps in quick succession reach the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTakeNewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_choose_existing, "field 'btnChsExisting' and method 'onChsExistingClick'");
    target.btnChsExisting = Utils.castView(view, R.id.btn_choose_existing, "field 'btnChsExisting'", Button.class);
    btnChsExistingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChsExistingClick();
      }
    });
    target.captionAndEventRecycler = Utils.findRequiredViewAsType(source, R.id.caption_and_event_recycler, "field 'captionAndEventRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CreateGalleryItemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconCamera = null;
    target.uploadStatus = null;
    target.btnTakeNew = null;
    target.btnChsExisting = null;
    target.captionAndEventRecycler = null;

    // Listeners are removed before the references are dropped, so the buttons no longer call into
    // the released activity.
    btnTakeNewView.setOnClickListener(null);
    btnTakeNewView = null;
    btnChsExistingView.setOnClickListener(null);
    btnChsExistingView = null;
  }
}
