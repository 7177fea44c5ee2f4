package com.veltavo.android.timeline;

/**
 * Called when a non-member taps members-only content; the host opens the membership screen.
 */
public interface TimelineRefreshListener {
    void onRefresh();
}
