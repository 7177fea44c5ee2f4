/*
 * Holds a list of integer scores and a map of named stats; getStat returns the mapped string, or
 * null when the name has no entry in the map.
 */
package com.veltavo.android.model;

import java.util.List;
import java.util.Map;

public class BoxScore {
    private List<Integer> boxScore;
    private Map<String, String> stats;

    public BoxScore(List<Integer> boxScore, Map<String, String> stats) {
        this.boxScore = boxScore;
        this.stats = stats;
    }

    public List<Integer> getBoxScore() {
        return boxScore;
    }

    public String getStat(String name) {
        if (stats.containsKey(name)) {
            return stats.get(name);
        }
        return null;
    }
}
