package com.veltavo.android.timeline;

import com.veltavo.android.model.ApiModel;

/**
 * Told when a timeline model comes back changed (liked, commented) or was removed, hidden or
 * deleted from its menu.
 */
public interface ResultListener {
    void onItemLoaded(ApiModel model);

    void onItemUpdated(ApiModel model);
}
