// Stand-in for Urban Airship: the named user (u: set id) and its tag groups (q: edit them), kept in memory.
package com.urbanairship.push;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NamedUser {
    private String id;
    private final Map<String, Set<String>> tagGroups = new HashMap<>();

    public void u(String id) {
        this.id = id;
    }

    public Editor q() {
        return new Editor();
    }

    /** Collects tag changes; c() applies them. */
    public class Editor {
        private final Map<String, Set<String>> adds = new HashMap<>();
        private final Map<String, Set<String>> removes = new HashMap<>();

        public Editor a(String group, Set<String> tags) {
            adds.computeIfAbsent(group, k -> new HashSet<>()).addAll(tags);
            return this;
        }

        public Editor e(String group, Set<String> tags) {
            removes.computeIfAbsent(group, k -> new HashSet<>()).addAll(tags);
            return this;
        }

        /**
         * Only the in-memory groups change here, whereas the library sends the edits to Airship's
         * servers.
         */
        public void c() {
            for (Map.Entry<String, Set<String>> e : removes.entrySet()) {
                tagGroups.computeIfAbsent(e.getKey(), k -> new HashSet<>()).removeAll(e.getValue());
            }
            for (Map.Entry<String, Set<String>> e : adds.entrySet()) {
                tagGroups.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(e.getValue());
            }
        }
    }
}
