/* Stand-in for Firebase Storage (not served in this registry): an object path; the object is the
 * file <data dir>/storage/<path>. A missing object fails the task with an Exception carrying the
 * real SDK's message. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final FirebaseStorage storage;
    /** Without leading or trailing slashes; empty for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.append(childPath.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, childPath.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    /**
     * Writes the file before returning and ignores the metadata, whereas the real putBytes uploads
     * in the background and stores the content type.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        File file = file();
        try {
            synchronized (storage) {
                file.getParentFile().mkdirs();
                File temporary = File.createTempFile("upload", ".tmp", file.getParentFile());
                Files.write(temporary.toPath(), bytes);
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    /** Fails if the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(notFound());
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public StreamDownloadTask getStream() {
        StreamDownloadTask task = new StreamDownloadTask();
        try {
            task.succeed(new StreamDownloadTask.TaskSnapshot(new FileInputStream(file())));
        } catch (IOException e) {
            task.fail(notFound());
        }
        return task;
    }

    /** A file:// Uri of the stored object. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.<Uri>forException(notFound());
    }

    public Task<Void> delete() {
        synchronized (storage) {
            return file().delete() ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(notFound());
        }
    }

    private File file() {
        return new File(storage.root, path);
    }

    /**
     * A plain Exception here, where the real SDK fails with a StorageException carrying an
     * object-not-found code.
     */
    private static Exception notFound() {
        return new Exception("Object does not exist at location.");
    }

    @Override
    public String toString() {
        // Always names the bucket local here, where the real SDK names the app's bucket.
        return "gs://local/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
