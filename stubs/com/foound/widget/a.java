// Stand-in for AmazingListView: its sectioned adapter, under the minified name a. getView shows a
// title on the first row of each section (a), and the list asks it to fill the pinned header (b);
// both get the row's position. c makes the row; e asks for the next page.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class a extends BaseAdapter implements SectionIndexer {
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = c(position, convertView, parent);
        int section = getSectionForPosition(position);
        a(view, position, section >= 0 && getPositionForSection(section) == position);
        return view;
    }

    protected abstract void e(int page);

    protected abstract void a(View view, int position, boolean displaySectionHeader);

    public abstract void b(View header, int section, int position);

    public abstract View c(int position, View convertView, ViewGroup parent);
}
