// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The in-memory tree and its listeners. Safe from any thread; events are posted to the main looper in the order
 * the writes happened, each with its own immutable snapshot.
 */
final class Tree {
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized Object read(String[] path) {
        return Values.get(root, path);
    }

    synchronized void write(String[] path, Object plain) {
        Object old = root;
        root = Values.with(root, path, 0, plain);
        for (Registration registration : registrations) {
            registration.changed(old, root);
        }
    }

    /** Writes only if the value at path is still the expected one. */
    synchronized boolean compareAndSet(String[] path, Object expected, Object plain) {
        if (!Objects.equals(read(path), expected)) {
            return false;
        }
        write(path, plain);
        return true;
    }

    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration registration = new Registration(query, valueListener, childListener);
        registrations.add(registration);
        registration.start(root);
    }

    synchronized void readOnce(Query query, ValueEventListener listener) {
        new Registration(query, listener, null).start(root);
    }

    synchronized void unlisten(Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.valueListener == listener || registration.childListener == listener) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean removed;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void start(Object root) {
            Object view = query.view(Values.get(root, query.path));
            if (valueListener != null) {
                postValue(view);
                return;
            }
            String previous = null;
            for (Map.Entry<String, Object> child : Query.children(query, view)) {
                postChild(0, child, previous);
                previous = child.getKey();
            }
        }

        void changed(Object oldRoot, Object newRoot) {
            Object before = Values.get(oldRoot, query.path);
            Object after = Values.get(newRoot, query.path);
            if (before == after) {
                return;
            }
            before = query.view(before);
            after = query.view(after);
            if (Objects.equals(before, after)) {
                return;
            }
            if (valueListener != null) {
                postValue(after);
                return;
            }
            Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> newChildren = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
            for (Map.Entry<String, Object> child : Query.children(query, before)) {
                if (!newChildren.containsKey(child.getKey())) {
                    postChild(2, child, null);
                }
            }
            String previous = null;
            // This diff yields only added, changed and removed events; this stub never calls
            // onChildMoved, unlike the Firebase client, which calls it when a child's place in the
            // query's order changes.
            for (Map.Entry<String, Object> child : Query.children(query, after)) {
                Object was = oldChildren.get(child.getKey());
                if (was == null) {
                    postChild(0, child, previous);
                } else if (!was.equals(child.getValue())) {
                    postChild(1, child, previous);
                }
                previous = child.getKey();
            }
        }

        private void postValue(Object view) {
            DataSnapshot snapshot = new DataSnapshot(query.key(), view, query);
            post(() -> {
                if (!removed) {
                    valueListener.onDataChange(snapshot);
                }
            });
        }

        /** kind: 0 added, 1 changed, 2 removed. */
        private void postChild(int kind, Map.Entry<String, Object> child, String previous) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue(), null);
            post(() -> {
                if (removed) {
                    return;
                }
                if (kind == 0) {
                    childListener.onChildAdded(snapshot, previous);
                } else if (kind == 1) {
                    childListener.onChildChanged(snapshot, previous);
                } else {
                    childListener.onChildRemoved(snapshot);
                }
            });
        }
    }
}
