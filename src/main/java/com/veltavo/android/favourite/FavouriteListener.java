/*
 * Callback that receives the event returned after a favourite toggle succeeds.
 */
package com.veltavo.android.favourite;

import com.veltavo.android.model.Event;

public interface FavouriteListener {
    void onFavourited(Event updatedItem);
}
