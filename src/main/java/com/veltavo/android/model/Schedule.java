/*
 * Holds a schedule as sections, each a Pair of a String and a list of string-keyed row maps, plus
 * a separate list of titles, both set only in the constructor.
 */
package com.veltavo.android.model;

import android.util.Pair;

import java.util.List;
import java.util.Map;

public class Schedule {

    private List<Pair<String,List<Map<String,String>>>> sections;
    private List<String> titles;

    public Schedule(List<Pair<String,List<Map<String,String>>>> sections, List<String> titles) {
        this.sections = sections;
        this.titles = titles;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<Pair<String,List<Map<String,String>>>> getSections() {
        return sections;
    }
}
