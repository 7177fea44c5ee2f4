/*
 * Shows a main event row as a title and a picture. The picture variant is chosen from the event's
 * image set to best fit the picture view's layout size, then loaded with Picasso. Unlike the game
 * holders, bind does not check the item type.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.view.View;

import com.veltavo.android.model.GameEvent;
import com.veltavo.android.model.Image;
import com.veltavo.android.stadium.StadiumItemsFragment;
import com.squareup.picasso.Picasso;

/**
 * View holder for the main event item (it has a picture and a name)
 */

public class PictureEventHolder extends PictureItemHolder implements EventBinder {

    public PictureEventHolder(Context context, View view) {
        super(context, view);
    }

    @Override
    public void bind(StadiumItemsFragment.ListItem item) {
        GameEvent ev = item.getGameEvent();
        nameView.setText(ev.getTitle());
        Image image = ev.getPicture().getBestImage(pictureView.getLayoutParams().width,
                pictureView.getLayoutParams().height);

        Picasso.get()
                .load(image.getSourceURL())
                .into(pictureView);
    }
}
