// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An immutable copy of the value at a place, taken when the event was made.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;
    private final Query order;

    DataSnapshot(String key, Object value, Query order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    /** The snapshot at a slash path below this one. */
    public DataSnapshot child(String path) {
        String[] parts = Values.split(path);
        return new DataSnapshot(parts.length == 0 ? key : parts[parts.length - 1], Values.get(value, parts), null);
    }

    /** The children, in the query's order (key order otherwise). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : Query.children(order, value)) {
            children.add(new DataSnapshot(child.getKey(), child.getValue(), null));
        }
        return children;
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return key;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    /** null, String, Boolean, Long, Double or a Map of these. */
    public Object getValue() {
        return Values.copyOut(value);
    }

    /**
     * The value as the given type: String, Boolean, a number type, Object, Map, or a model class built through its
     * no-arg constructor, its setters and public fields (properties it lacks are ignored).
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Values.convert(value, type);
    }
}
