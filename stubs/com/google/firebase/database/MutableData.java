// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * The value a transaction reads and changes.
 */
public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** null, String, Boolean, Long, Double or a Map of these. */
    public Object getValue() {
        return Values.copyOut(value);
    }

    /** Takes what DatabaseReference.setValue takes. */
    public void setValue(Object value) {
        this.value = Values.toPlain(value);
    }

    Object plain() {
        return value;
    }
}
