/*
 * Connects each @BindView field of ScheduleItemViewHolder to its view in the row layout, and
 * clears the fields again on unbind. The constructor looks up every id in the source view and
 * assigns the result to the holder's package-private field. unbind then nulls those fields and the
 * stored target, so the holder no longer holds the views.
 */
package com.veltavo.android.greyCup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class ScheduleItemViewHolder_ViewBinding implements Unbinder {
    private ScheduleItemViewHolder target;

    public ScheduleItemViewHolder_ViewBinding(ScheduleItemViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws, naming the quoted field, when the id is absent from the
        // layout or the view is not of the given class. A layout that lacks one of these ids
        // therefore fails as soon as the holder is created, rather than later with a null field.
        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
        target.commentWrapper = Utils.findRequiredViewAsType(source, R.id.comment_wrapper, "field 'commentWrapper'", ViewGroup.class);
        target.nbCommentsLikesWrapper = Utils.findRequiredViewAsType(source, R.id.nb_comments_likes_wrapper, "field 'nbCommentsLikesWrapper'", ViewGroup.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.address = Utils.findRequiredViewAsType(source, R.id.address, "field 'address'", TextView.class);
        target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
        target.likeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'likeButton'", ViewGroup.class);
        target.btnComments = Utils.findRequiredViewAsType(source, R.id.btn_comments, "field 'btnComments'", ViewGroup.class);
        target.btnFavourite = Utils.findRequiredViewAsType(source, R.id.btn_favourite, "field 'btnFavourite'", ViewGroup.class);
        target.iconFavourite = Utils.findRequiredViewAsType(source, R.id.icon_favourite, "field 'iconFavourite'", ImageView.class);
        target.shareButton = Utils.findRequiredViewAsType(source, R.id.share_button, "field 'shareButton'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        ScheduleItemViewHolder target = this.target;
        // Nulling target on the first call makes a second unbind throw instead of clearing the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.image = null;
        target.commentWrapper = null;
        target.nbCommentsLikesWrapper = null;
        target.title = null;
        target.address = null;
        target.time = null;
        target.likeButton = null;
        target.btnComments = null;
        target.btnFavourite = null;
        target.iconFavourite = null;
        target.shareButton = null;
    }
}
