// Stand-in for cruxlab SectionedRecyclerView: a section without a header (minified name j).
package com.cruxlab.sectionedrecyclerview.lib;

public abstract class j<VH extends a.b_2> extends a<VH> {
}
