/* Stand-in for Firebase Storage (not served in this registry): objects are files under
 * <standin.data.dir>/storage/<path> (default target/standin-data). */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /**
     * Needs no initialized FirebaseApp, unlike the real getInstance, which then throws.
     */
    public static synchronized FirebaseStorage getInstance() {
        File root = new File(System.getProperty("standin.data.dir", "target/standin-data"), "storage").getAbsoluteFile();
        if (instance == null || !instance.root.equals(root)) {
            instance = new FirebaseStorage(root);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }
}
