/*
 * Base for music items that carry a release date, ordered so that sorting puts the newest release
 * first.
 */
package com.veltavo.android.music;

import java.util.Date;

public abstract class DatedMusicItem implements Comparable<DatedMusicItem> {
    protected Date released;

    public Date getCreated() {
        return this.released;
    }

    // Newest first
    @Override
    public int compareTo(DatedMusicItem other) {
        return other.getCreated().compareTo(getCreated());
    }
}
