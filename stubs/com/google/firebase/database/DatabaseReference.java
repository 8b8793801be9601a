/* Stand-in for Firebase Realtime Database (not served in this registry): a location in the tree of
 * this process (see Repo); writes apply at once and are saved to the data folder. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Repo.split(pathString));
        return new DatabaseReference(repo, childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The location above this one; null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(repo, path.subList(0, path.size() - 1));
    }

    /** A child with a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(Repo.nextPushId());
    }

    /** POJOs, maps, lists and boxed values; null removes the location. */
    public Task<Void> setValue(Object value) {
        return repo.set(path, value);
    }

    /** Keys are paths relative to this location; a null value removes that path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return repo.update(path, update);
    }

    public Task<Void> removeValue() {
        return repo.set(path, null);
    }
}
