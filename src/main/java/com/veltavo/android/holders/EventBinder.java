package com.veltavo.android.holders;

import com.veltavo.android.stadium.StadiumItemsFragment;

/**
 * Interface to make sure we can bind list items which are GameEvent/Standard Event (game) to this
 * stadium section
 */

public interface EventBinder {

    /**
     * Implementations pick the fields they need from the item; some check its type first.
     */
    void bind(StadiumItemsFragment.ListItem item);
}
