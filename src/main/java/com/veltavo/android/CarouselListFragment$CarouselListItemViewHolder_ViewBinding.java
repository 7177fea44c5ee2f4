/*
 * Binds the views of one carousel row into the holder's fields by id, and clears them again. The
 * constructor runs when the holder calls ButterKnife.bind(this, itemView), so every field is set
 * before the holder's constructor goes on to hide or clip views. unbind nulls the same fields and
 * fails if it is called a second time.
 */
package com.veltavo.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.gherbo.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CarouselListFragment$CarouselListItemViewHolder_ViewBinding implements Unbinder {
    /**
     * Holds the holder until unbind; null means the bindings were already cleared.
     */
    private CarouselListFragment.CarouselListItemViewHolder target;

    /**
     * Each lookup fails with an exception whose message carries the given field description if the
     * row layout lacks that id, so a layout edit that drops a view fails here rather than later in
     * bindItem.
     */
    public CarouselListFragment$CarouselListItemViewHolder_ViewBinding(CarouselListFragment.CarouselListItemViewHolder target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, (int)R.id.title, "field 'title'", TextView.class);
        // separator is typed as a plain View, so it uses the untyped lookup with no cast.
        target.separator = Utils.findRequiredView(source, (int)com.veltavo.gherbo.R.id.separator, "field 'separator'");
        target.image = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.image, "field 'image'", ImageView.class);
        target.commentWrapper = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.comment_wrapper, "field 'commentWrapper'", ViewGroup.class);
        target.nbCommentsLikesWrapper = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.nb_comments_likes_wrapper, "field 'nbCommentsLikesWrapper'", ViewGroup.class);
        target.likeButton = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.like_button, "field 'likeButton'", ViewGroup.class);
        target.btnComments = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.btn_comments, "field 'btnComments'", ViewGroup.class);
        target.shareButton = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.share_button, "field 'shareButton'", ViewGroup.class);
        // shareContainer is bound to the like_comment_share_container id, not to a share-specific
        // id.
        target.shareContainer = Utils.findRequiredViewAsType(source, (int)com.veltavo.gherbo.R.id.like_comment_share_container, "field 'shareContainer'", ViewGroup.class);
    }

    /**
     * Must be called at most once; a second call throws because target is already null.
     */
    public void unbind() {
        CarouselListFragment.CarouselListItemViewHolder target = this.target;
        if(target != null) {
            this.target = null;

            target.title = null;
            target.separator = null;
            target.image = null;
            target.commentWrapper = null;
            target.nbCommentsLikesWrapper = null;
            target.likeButton = null;
            target.btnComments = null;
            target.shareButton = null;
            target.shareContainer = null;
        } else {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }
}
