// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A place in the tree with an order for its children and optional startAt/endAt bounds (inclusive).
 */
public class Query {
    static final int BY_PRIORITY = 0;
    static final int BY_KEY = 1;
    static final int BY_CHILD = 2;

    final Tree tree;
    final String[] path;
    final int orderBy;
    final String[] orderPath;
    final Object start;
    final Object end;

    Query(Tree tree, String[] path, int orderBy, String[] orderPath, Object start, Object end) {
        this.tree = tree;
        this.path = path;
        this.orderBy = orderBy;
        this.orderPath = orderPath;
        this.start = start;
        this.end = end;
    }

    /** Orders children by the value at the given child path (a leading slash allowed). */
    public Query orderByChild(String path) {
        return new Query(tree, this.path, BY_CHILD, Values.split(path), start, end);
    }

    public Query orderByKey() {
        return new Query(tree, path, BY_KEY, null, start, end);
    }

    /** No priorities are stored, so this is key order. */
    public Query orderByPriority() {
        return new Query(tree, path, BY_PRIORITY, null, start, end);
    }

    public Query startAt(String value) {
        return new Query(tree, path, orderBy, orderPath, value, end);
    }

    public Query endAt(String value) {
        return new Query(tree, path, orderBy, orderPath, start, value);
    }

    /** Calls the listener with the current value, then after each change; returns the listener. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.listen(this, listener, null);
        return listener;
    }

    /** Calls the listener once with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.readOnce(this, listener);
    }

    /** Calls onChildAdded for each child, then the listener's methods on each later change; returns the listener. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.listen(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.unlisten(listener);
    }

    String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** The node's children between the bounds, in this query's order (key order for a null query). */
    static List<Map.Entry<String, Object>> children(Query query, Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> child = (Map.Entry<String, Object>) e;
                if (query == null || query.inBounds(child)) {
                    children.add(child);
                }
            }
        }
        children.sort((a, b) -> {
            if (query != null && query.orderBy == BY_CHILD) {
                int byValue = Values.compareValues(Values.get(a.getValue(), query.orderPath),
                        Values.get(b.getValue(), query.orderPath));
                if (byValue != 0) {
                    return byValue;
                }
            }
            return Values.compareKeys(a.getKey(), b.getKey());
        });
        return children;
    }

    /** What this query sees of the node: the node itself, or with bounds only the children within them. */
    Object view(Object node) {
        if (start == null && end == null || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children(this, node)) {
            map.put(child.getKey(), child.getValue());
        }
        return map.isEmpty() ? null : map;
    }

    private boolean inBounds(Map.Entry<String, Object> child) {
        return (start == null || compareOrdered(child, start) >= 0) && (end == null || compareOrdered(child, end) <= 0);
    }

    private int compareOrdered(Map.Entry<String, Object> child, Object bound) {
        if (orderBy == BY_KEY) {
            return Values.compareKeys(child.getKey(), String.valueOf(bound));
        }
        Object value = orderBy == BY_CHILD ? Values.get(child.getValue(), orderPath) : null;
        return Values.compareValues(value, bound);
    }
}
