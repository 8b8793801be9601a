/* Stand-in for Firebase Storage (not served in this registry): the task of getStream, as
 * firebase-ui's FirebaseImageLoader uses it (Tasks.await, then TaskSnapshot.getStream). */
package com.google.firebase.storage;

import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask() {
    }

    public static class TaskSnapshot {
        private final InputStream stream;

        TaskSnapshot(InputStream stream) {
            this.stream = stream;
        }

        /** The stored object; the caller closes it. */
        public InputStream getStream() {
            return stream;
        }
    }
}
