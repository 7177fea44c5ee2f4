/*
 * Registers shadow classes for TabHost, TabSpec and ViewAnimator that hold no state and add no
 * behaviour. Once they are listed in the Robolectric configuration, they take the place of
 * Robolectric's own shadows for those widgets, so the framework's code for them runs.
 */
package com.veltavo.android;

import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The framework's own TabHost and ViewAnimator run, as on a device, in place of Robolectric's
 * shadows (named in robolectric.properties): those lay each tab's indicator over the whole TabHost
 * instead of in its TabWidget, and show no child of a ViewAnimator for an index past the last,
 * where a device shows the first.
 */
public final class DeviceWidgets {
    /**
     * Only a holder for the nested shadow classes, so it is never instantiated.
     */
    private DeviceWidgets() {}

    /**
     * Extending ShadowViewGroup while overriding nothing leaves every TabHost method to the
     * framework's implementation.
     */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {}

    /**
     * Unlike the other two, this one extends nothing, because TabSpec is not a view.
     */
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {}

    @Implements(ViewAnimator.class)
    public static class DeviceViewAnimator extends ShadowViewGroup {}
}
