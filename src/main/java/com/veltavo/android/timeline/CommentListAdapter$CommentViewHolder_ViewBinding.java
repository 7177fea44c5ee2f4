/*
 * Fills the text and image fields of a CommentViewHolder from its row view, the way ButterKnife
 * does, and clears them again on unbind. Both lookups are required, so a row layout without either
 * id fails when the binding is created.
 */
package com.veltavo.android.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.gherbo.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CommentListAdapter$CommentViewHolder_ViewBinding implements Unbinder
{
    private CommentListAdapter.CommentViewHolder target;

    public CommentListAdapter$CommentViewHolder_ViewBinding(CommentListAdapter.CommentViewHolder target, View source)
    {
        this.target = target;
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
        target.image = Utils.findRequiredViewAsType(source, com.veltavo.gherbo.R.id.image, "field 'image'", ImageView.class);
    }

    public void unbind()
    {
        CommentListAdapter.CommentViewHolder target = this.target;
        // A second unbind finds target already null and throws, so each binding can be cleared
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        else {
            this.target = null;
            target.text = null;
            target.image = null;
        }
    }
}
