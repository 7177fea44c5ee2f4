/*
 * Binds a game event row by putting the event title and venue into the inherited name and subtitle
 * views, then handing the event picture and title to the parent's bindPicture.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.view.View;

import com.veltavo.android.model.GameEvent;
import com.veltavo.android.stadium.StadiumItemsFragment;

/**
 * View holder for a Game Event
 */

public class GameEventHolder extends PictureItemHolder implements EventBinder {

    public GameEventHolder(Context context, View view) {
        super(context, view);
    }

    @Override
    public void bind(StadiumItemsFragment.ListItem item) {
        // Type 0 is a game event item
        if (item.getType() == 0) {
            // Items of any other type leave the views as they were.
            GameEvent ev = item.getGameEvent();
            nameView.setText(ev.getTitle());
            subtitleView.setText(ev.getVenue());
            bindPicture(ev.getPicture(), ev.getTitle());
        }
    }
}
