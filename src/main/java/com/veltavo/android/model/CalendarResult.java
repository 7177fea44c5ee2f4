/*
 * Holds a list of events, a list of filters and a label, all set once in the constructor; the
 * getters return the same list instances, so changes a caller makes to them show through.
 */
package com.veltavo.android.model;

import java.util.List;

public class CalendarResult {

    private List<Event> events;
    private List<Filter> filters;

    private String label;

    public CalendarResult(List<Event> events, List<Filter> filters, String label) {
        this.events = events;
        this.filters = filters;
        this.label = label;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public String getLabel() {
        return label;
    }
}
