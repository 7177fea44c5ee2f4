/*
 * Holds column names, rows and detail rows as string maps, tags and a title, all set once in the
 * constructor; the getters return the same instances passed in.
 */
package com.veltavo.android.model;

import java.util.List;
import java.util.Map;

public class RankingTable {

    private List<String> names;
    /**
     * Nothing here checks that the keys in rows or details match the entries of names.
     */
    private List<Map<String, String>> rows;
    private List<Map<String, String>> details;
    private List<String> tags;
    private String title;

    public RankingTable(List<String> names, List<Map<String, String>> rows,
                        List<Map<String, String>> details, List<String> tags,
                        String title) {
        this.names = names;
        this.rows = rows;
        this.details = details;
        this.tags = tags;
        this.title = title;
    }

    public List<String> getNames() {
        return names;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }

    public List<Map<String, String>> getDetails() {
        return details;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }
}
