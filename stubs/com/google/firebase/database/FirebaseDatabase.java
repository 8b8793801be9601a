/* Stand-in for Firebase Realtime Database (not served in this registry): one tree per process,
 * kept in <standin.data.dir>/database.json (default target/standin-data) so a later process sees
 * what an earlier one wrote. Naming another folder in the property gives a fresh instance. */
package com.google.firebase.database;

import java.io.File;
import java.util.Collections;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Repo repo;

    private FirebaseDatabase(Repo repo) {
        this.repo = repo;
    }

    public static synchronized FirebaseDatabase getInstance() {
        File dir = new File(System.getProperty("standin.data.dir", "target/standin-data")).getAbsoluteFile();
        if (instance == null || !instance.repo.dir.equals(dir)) {
            instance = new FirebaseDatabase(new Repo(dir));
        }
        return instance;
    }

    static synchronized boolean uses(Repo repo) {
        return instance != null && instance.repo == repo;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
