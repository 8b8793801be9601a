/* Stand-in for Firebase Realtime Database (not served in this registry): an unchanging copy of the
 * data at a location or in a query's window. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference reference;
    private final Object node;
    /** Order of getChildren: the query's, or key order when null. */
    private final Query.Params order;

    DataSnapshot(DatabaseReference reference, Object node, Query.Params order) {
        this.reference = reference;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return reference.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** null, Boolean, Long, Double, String, Map<String, Object> or List<Object>. */
    public Object getValue() {
        return Repo.toValue(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convertToCustomClass(getValue(), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(reference.child(path), Repo.getAt(node, Repo.split(path)), null);
    }

    public boolean hasChild(String path) {
        return Repo.getAt(node, Repo.split(path)) != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Repo.window(order, node)) {
            children.add(new DataSnapshot(reference.child(entry.getKey()), entry.getValue(), null));
        }
        return children;
    }
}
