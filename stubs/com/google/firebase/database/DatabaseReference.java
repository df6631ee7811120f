// Stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Random;

/**
 * A place in the tree. Writes are applied at once and their tasks are already successful.
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    /** Told on the main looper that a write is done; the error is always null here. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Tree tree, String[] path) {
        super(tree, path, BY_PRIORITY, null, null, null);
    }

    /** The place at a slash path below this one (a leading slash allowed). */
    public DatabaseReference child(String path) {
        String[] more = Values.split(path);
        String[] full = Arrays.copyOf(this.path, this.path.length + more.length);
        System.arraycopy(more, 0, full, this.path.length, more.length);
        return new DatabaseReference(tree, full);
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return key();
    }

    /** A new child under a unique key; keys of later pushes sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /**
     * Replaces the value here: null deletes; String, Boolean, numbers, maps, lists and model objects (public fields
     * and getters) are stored, whole numbers as Long and others as Double.
     */
    public Task<Void> setValue(Object value) {
        tree.write(path, Values.toPlain(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        tree.write(path, null);
        Tree.post(() -> listener.onComplete(null, this));
    }

    /**
     * Runs the handler on the current value and stores its result, running it again if another write came in
     * between; onComplete follows on the main looper.
     */
    public void runTransaction(Transaction.Handler handler) {
        Transaction.Result result;
        while (true) {
            Object current = tree.read(path);
            try {
                result = handler.doTransaction(new MutableData(current));
            } catch (RuntimeException e) {
                // As the real client does, an exception in the handler aborts the transaction.
                DatabaseError error = new DatabaseError("User code called from the Firebase Database runloop threw an exception: " + e);
                DataSnapshot unchanged = new DataSnapshot(getKey(), current, null);
                Tree.post(() -> handler.onComplete(error, false, unchanged));
                return;
            }
            if (tree.compareAndSet(path, current, result.value)) {
                break;
            }
        }
        DataSnapshot snapshot = new DataSnapshot(getKey(), result.value, null);
        Tree.post(() -> handler.onComplete(null, true, snapshot));
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i > 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < lastRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }
}
