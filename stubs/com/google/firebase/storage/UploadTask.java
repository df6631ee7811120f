// Stand-in for Firebase Storage's UploadTask, written for this project: only its TaskSnapshot is used.
package com.google.firebase.storage;

/**
 * Holds the snapshot type of a finished upload.
 */
public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
