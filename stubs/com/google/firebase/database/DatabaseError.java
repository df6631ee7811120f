// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * An error reported to a listener. The in-memory tree never fails; only a transaction whose handler
 * throws reports one.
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
