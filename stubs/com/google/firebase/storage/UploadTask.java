/* Stand-in for Firebase Storage (not served in this registry): the task of putBytes; the file is
 * written when the task is made. */
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    /** The code reads nothing from a finished upload. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
