/*
 * Binds the comment-row views of MusicLiveStreamFragment.CommentViewHolder to its fields by id,
 * and nulls those fields again on unbind.
 */
package com.veltavo.android.events;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class MusicLiveStreamFragment$CommentViewHolder_ViewBinding implements Unbinder
{
    private MusicLiveStreamFragment.CommentViewHolder target;

    public MusicLiveStreamFragment$CommentViewHolder_ViewBinding(MusicLiveStreamFragment.CommentViewHolder target, View source)
    {
        this.target = target;

        // Each lookup is required: a missing view or one of another type makes it throw, with the
        // quoted field name in the message.
        target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
        target.commentText = Utils.findRequiredViewAsType(source, R.id.comment_text, "field 'commentText'", TextView.class);
        target.memberIcon = Utils.findRequiredViewAsType(source, R.id.member_icon, "field 'memberIcon'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        MusicLiveStreamFragment.CommentViewHolder target = this.target;
        // The first unbind nulls target, so calling unbind a second time throws instead of
        // clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.username = null;
        target.commentText = null;
        target.memberIcon = null;
    }
}
