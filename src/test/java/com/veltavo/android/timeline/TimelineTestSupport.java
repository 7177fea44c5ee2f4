/*
 * Test helpers for timeline screens. passSplash lets MainActivity's timed splash end. layOut gives
 * the window a real size so pagers create their pages. find searches an activity's fragments,
 * including nested ones, for the first fragment of a class. postMessages keeps only the message
 * text of memory items. find always lays the activity out first, so callers get fragments that
 * exist only after layout.
 */
package com.veltavo.android.timeline;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.veltavo.android.model.TimelineItem;

import java.util.ArrayList;
import java.util.List;

/** Finds a timeline among an activity's fragments and lists the posts it holds. */
public final class TimelineTestSupport {
    private TimelineTestSupport() {}

    /** Lets MainActivity's timed splash (1500 ms) end, after which it handles its link. */
    public static void passSplash() {
        // Advances the main looper by 1600 ms, past the splash's 1500 ms, so the delayed handler
        // that ends the splash runs; settle then lets the work it posts finish.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        com.veltavo.android.AppRun.settle();
    }

    /** Lays the window out at phone size, as a device does, so the tab pager creates its pages. */
    static void layOut(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        // Uses EXACTLY specs at 480×800 so the whole window gets a fixed size; without a measure
        // and layout a view pager has no width and creates no pages.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        com.veltavo.android.AppRun.settle();
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        layOut(activity);
        T found = find(activity.getSupportFragmentManager(), type);
        // Throws instead of returning null, listing the top-level fragments in the message so a
        // failing test shows what the activity did hold.
        if (found == null) throw new AssertionError("No " + type.getSimpleName() + " in " + activity + ": " + activity.getSupportFragmentManager().getFragments());
        return found;
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            // Checks a fragment before its children, so a matching parent is returned ahead of any
            // matching child. The search is depth-first in the manager's fragment order.
            if (type.isInstance(f)) return type.cast(f);
            // Only added fragments are searched inside, because a fragment that is not added has
            // no usable child manager state.
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The messages of the posts (memories) in the list. */
    static List<String> postMessages(List<TimelineItem> items) {
        List<String> out = new ArrayList<>();
        for (TimelineItem item : items) {
            // Items without a memory, such as tweets or scoring plays, are skipped. Order is kept
            // and duplicates are not removed, so callers can still detect them.
            if (item.getMemory() != null) out.add(item.getMemory().getMessage());
        }
        return out;
    }
}
