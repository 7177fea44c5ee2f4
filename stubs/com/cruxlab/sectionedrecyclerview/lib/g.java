// Stand-in for cruxlab SectionedRecyclerView: keeps the sections and serves them to a RecyclerView
// as one list (minified name g; O: count, N: get, L: the adapter, u/v: add, W: remove, a0/c0: replace).
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class g {
    final List<a> sections = new ArrayList<>();
    final Map<a, Short> headerTypes = new HashMap<>();
    SectionHeaderLayout headerLayout;
    private final Map<Integer, a> creators = new HashMap<>();

    private final RecyclerView.Adapter<a.b_2> adapter = new RecyclerView.Adapter<a.b_2>() {
        @Override
        public int getItemCount() {
            int count = 0;
            for (a section : sections) {
                count += section.a();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int[] at = locate(position);
            a section = sections.get(at[0]);
            int type = section.b(at[1]);
            creators.put(type, section);
            return type;
        }

        @Override
        public a.b_2 onCreateViewHolder(ViewGroup parent, int viewType) {
            return creators.get(viewType).f(parent, (short) viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(a.b_2 holder, int position) {
            int[] at = locate(position);
            sections.get(at[0]).e(holder, at[1]);
        }
    };

    /** The section index and the position within it of a list position, or {-1, -1}. */
    int[] locate(int position) {
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).a();
            if (position < size) {
                return new int[]{i, position};
            }
            position -= size;
        }
        return new int[]{-1, -1};
    }

    void notifyChanged() {
        adapter.notifyDataSetChanged();
        if (headerLayout != null) {
            headerLayout.update();
        }
    }

    public int O() {
        return sections.size();
    }

    public a N(int index) {
        return sections.get(index);
    }

    public RecyclerView.Adapter L() {
        return adapter;
    }

    public void u(e_2 section, short headerType) {
        a0(sections.size(), section, headerType, false);
    }

    public void v(j section) {
        c0(sections.size(), section, false);
    }

    public void W(int index) {
        sections.remove(index).manager = null;
        notifyChanged();
    }

    public void c0(int index, j section) {
        c0(index, section, true);
    }

    public void a0(int index, e_2 section, short headerType) {
        a0(index, section, headerType, true);
    }

    private void a0(int index, e_2 section, short headerType, boolean replace) {
        headerTypes.put(section, headerType);
        c0(index, section, replace);
    }

    private void c0(int index, a section, boolean replace) {
        if (replace) {
            sections.set(index, section).manager = null;
        } else {
            sections.add(index, section);
        }
        section.manager = this;
        notifyChanged();
    }
}
