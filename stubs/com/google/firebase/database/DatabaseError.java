// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * An error reported to a listener. The in-memory tree never fails, so callbacks get null instead.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
