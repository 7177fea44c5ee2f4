// Stand-in for cruxlab SectionedRecyclerView: a section of the list, under the minified names the
// app calls (a: item count, b: view type, c: section index, d: data changed, e: bind, f: create;
// a_2 / b_2: header and item holders, whose a_4 is the item view).
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class a<VH extends a.b_2> {
    g manager;

    public static class a_2 {
        public final View a_4;
        int section = -1;

        public a_2(View itemView) {
            a_4 = itemView;
        }

        /** The index of the section the header is bound to, -1 before it is bound. */
        public int a() {
            return section;
        }
    }

    public static class b_2 extends RecyclerView.ViewHolder {
        public final View a_4;

        public b_2(View itemView) {
            super(itemView);
            a_4 = itemView;
        }
    }

    public abstract int a();

    public short b(int position) {
        return 0;
    }

    public int c() {
        return manager == null ? -1 : manager.sections.indexOf(this);
    }

    public void d() {
        if (manager != null) {
            manager.notifyChanged();
        }
    }

    public abstract void e(VH holder, int position);

    public abstract VH f(ViewGroup parent, short viewType);
}
