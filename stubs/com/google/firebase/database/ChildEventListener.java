// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Told about the children of a place, on the main looper. onChildMoved and onCancelled are never called here.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
