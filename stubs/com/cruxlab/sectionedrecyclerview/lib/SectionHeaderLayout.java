// Stand-in for cruxlab SectionedRecyclerView: shows, above the list, the header of the section at
// the top of the RecyclerView (g: attach to the list and its sections).
package com.cruxlab.sectionedrecyclerview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.IdentityHashMap;
import java.util.Map;

public class SectionHeaderLayout extends FrameLayout {
    private RecyclerView recyclerView;
    private g manager;
    private final Map<a, a.a_2> headers = new IdentityHashMap<>();

    public SectionHeaderLayout(Context context) {
        super(context);
    }

    public SectionHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void g(RecyclerView recyclerView, g manager) {
        this.recyclerView = recyclerView;
        this.manager = manager;
        manager.headerLayout = this;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                update();
            }
        });
        update();
    }

    @SuppressWarnings("unchecked")
    void update() {
        View shown = null;
        int position = recyclerView.getChildCount() == 0 ? 0
                : recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        int index = manager.locate(Math.max(position, 0))[0];
        if (index >= 0 && manager.sections.get(index) instanceof e_2) {
            e_2 section = (e_2) manager.sections.get(index);
            if (section.headerVisible) {
                a.a_2 holder = headers.containsKey(section) ? headers.get(section) : section.k(this);
                headers.put(section, holder);
                if (holder != null) {
                    holder.section = index;
                    section.j(holder);
                    shown = holder.a_4;
                }
            }
        }
        if (shown == null || shown.getParent() != this) {
            removeAllViews();
            if (shown != null) {
                addView(shown);
            }
        }
    }
}
