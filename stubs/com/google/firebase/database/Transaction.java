// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Read-modify-write of one place, run by DatabaseReference.runTransaction.
 */
public class Transaction {
    private Transaction() {
    }

    /** Computes the new value from the current one; may run again if another write came first. */
    public interface Handler {
        Result doTransaction(MutableData currentData);

        /** Called on the main looper with a null error and the committed value. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /** What doTransaction returns. */
    public static class Result {
        final Object value;

        private Result(Object value) {
            this.value = value;
        }
    }

    /** Commits the data's value. */
    public static Result success(MutableData data) {
        return new Result(data.plain());
    }
}
