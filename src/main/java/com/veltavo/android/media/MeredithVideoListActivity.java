package com.veltavo.android.media;

/**
 * The same video list, under the name the dark theme and the sliding menu open.
 */
public class MeredithVideoListActivity extends VideoListActivity {
}
