// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Thrown when a value can't be converted to or from a model class.
 */
public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
