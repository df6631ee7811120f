// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Told the value at a place, on the main looper: at once, then after each change.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    /** Never called by this stand-in. */
    void onCancelled(DatabaseError error);
}
