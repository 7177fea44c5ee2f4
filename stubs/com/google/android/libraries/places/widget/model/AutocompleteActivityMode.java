// Stand-in for the Places SDK: how the place picker shows.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
