// Stand-in for cruxlab SectionedRecyclerView: a section with a sticky header (minified name e_2;
// j: bind the header, k: create it, null for none; l: show or hide it).
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.ViewGroup;

public abstract class e_2<VH extends a.b_2, HVH extends a.a_2> extends a<VH> {
    boolean headerVisible;
    final boolean headerPinned;

    public e_2(boolean headerVisible, boolean headerPinned) {
        this.headerVisible = headerVisible;
        this.headerPinned = headerPinned;
    }

    public abstract void j(HVH headerHolder);

    public abstract HVH k(ViewGroup parent);

    public void l(boolean visible) {
        if (headerVisible != visible) {
            headerVisible = visible;
            d();
        }
    }
}
