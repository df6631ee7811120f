// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * The database: one in-memory tree per process.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Tree tree = new Tree();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(tree, new String[0]);
    }
}
