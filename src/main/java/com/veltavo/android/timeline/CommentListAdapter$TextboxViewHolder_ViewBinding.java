/*
 * Binds a TextboxViewHolder's editText field to the comment_editor view, and releases it on
 * unbind. The required lookup fails at binding time if the row has no EditText with that id.
 */
package com.veltavo.android.timeline;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class CommentListAdapter$TextboxViewHolder_ViewBinding implements Unbinder
{
    private CommentListAdapter.TextboxViewHolder target;

    public CommentListAdapter$TextboxViewHolder_ViewBinding(CommentListAdapter.TextboxViewHolder target, View source)
    {
        this.target = target;
        target.editText = Utils.findRequiredViewAsType(source, R.id.comment_editor, "field 'editText'", EditText.class);
    }

    public void unbind()
    {
        CommentListAdapter.TextboxViewHolder target = this.target;
        // Unbinding twice throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        else {
            this.target = null;
            target.editText = null;
        }
    }
}
