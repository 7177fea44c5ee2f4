/*
 * Binds a PostButtonViewHolder's button field to the btn_post_comment view as a TextView, and sets
 * it back to null on unbind. The lookup is required, so a missing view fails when the binding is
 * created.
 */
package com.veltavo.android.timeline;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class CommentListAdapter$PostButtonViewHolder_ViewBinding implements Unbinder
{
    private CommentListAdapter.PostButtonViewHolder target;

    public CommentListAdapter$PostButtonViewHolder_ViewBinding(CommentListAdapter.PostButtonViewHolder target, View source)
    {
        this.target = target;
        target.button = Utils.findRequiredViewAsType(source, R.id.btn_post_comment, "field 'button'", TextView.class);
    }

    public void unbind()
    {
        CommentListAdapter.PostButtonViewHolder target = this.target;
        // After the first unbind, target is null and any further call throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        else {
            this.target = null;
            target.button = null;
        }
    }
}
