// Stand-in for Firebase Storage's StorageReference, written for this project: a path in FirebaseStorage's folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file in storage, named by a slash path.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(segment);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    /**
     * Writes the bytes, creating folders; fails with the IOException if the file can't be written.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        File file = storage.file(path);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), bytes);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * An http URL on the loopback interface; fails when the file isn't there.
     */
    public Task<Uri> getDownloadUrl() {
        if (!storage.file(path).isFile()) {
            return Tasks.forException(new FileNotFoundException("No object at " + path));
        }
        return Tasks.forResult(storage.downloadUrl(path));
    }

    /**
     * Removes the file; fails when it isn't there.
     */
    public Task<Void> delete() {
        if (!storage.file(path).isFile() || !storage.file(path).delete()) {
            return Tasks.forException(new FileNotFoundException("No object at " + path));
        }
        return Tasks.forResult(null);
    }
}
