/*
 * Stand-in for io.realm.RealmResults (Realm Java 4.x, not served): the live result of a query.
 * Size and elements are read from the store at each access, so objects deleted or changed so they
 * no longer match drop out; iterating walks a snapshot taken when the iterator is made. Like
 * Realm's, it cannot be used once its Realm is closed.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        query.getRealm().checkIfValid();
        return query.matches().get(location);
    }

    @Override
    public int size() {
        query.getRealm().checkIfValid();
        return query.matches().size();
    }

    @Override
    public Iterator<E> iterator() {
        query.getRealm().checkIfValid();
        return Collections.unmodifiableList(new ArrayList<>(query.matches())).iterator();
    }
}
