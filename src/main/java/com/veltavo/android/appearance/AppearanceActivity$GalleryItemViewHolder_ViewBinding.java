/*
 * Binds the gallery view holder's image field to the ImageView with id image inside the given item
 * view, and Utils.findRequiredViewAsType fails there if it is missing or of another type. unbind
 * clears that field and the stored target, so a second unbind throws IllegalStateException.
 */
package com.veltavo.android.appearance;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class AppearanceActivity$GalleryItemViewHolder_ViewBinding implements Unbinder {
	private AppearanceActivity.GalleryItemViewHolder target;

	public AppearanceActivity$GalleryItemViewHolder_ViewBinding(AppearanceActivity.GalleryItemViewHolder target, View view) {
		this.target = target;

		target.image = Utils.findRequiredViewAsType(view, R.id.image, "field 'image'", ImageView.class);
	}

	@Override
	public void unbind() {
		AppearanceActivity.GalleryItemViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.image = null;
	}
}
