/*
 * Stand-in for io.realm.RealmQuery (Realm Java 4.x, not served): equality conditions on the fields
 * of one model class, read through the model's realmGet$<field> accessors, over the store of
 * the Realm stand-in.
 */
package io.realm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<Method, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(accessor(fieldName), value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.put(accessor(fieldName), value);
        return this;
    }

    /** Live results: they follow later changes to the store. */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(this);
    }

    public E findFirst() {
        realm.checkIfValid();
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    Realm getRealm() {
        return realm;
    }

    /** The stored objects that meet every condition now, in creation order. */
    List<E> matches() {
        List<E> result = new ArrayList<>();
        for (RealmObject object : Realm.storedObjects(clazz)) {
            E candidate = clazz.cast(object);
            if (meetsConditions(candidate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private boolean meetsConditions(E object) {
        try {
            for (Map.Entry<Method, Object> condition : conditions.entrySet()) {
                if (!Objects.equals(condition.getKey().invoke(object), condition.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    private Method accessor(String fieldName) {
        try {
            return clazz.getMethod("realmGet$" + fieldName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in class '" + clazz.getSimpleName() + "'.");
        }
    }
}
