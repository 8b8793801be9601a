/* Stand-in for Firebase Realtime Database (not served in this registry): a location with an
 * optional order, range and limit; listeners see the children inside that window, in its order
 * (null < false < true < numbers < strings < objects, ties by key). */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final Repo repo;
    final List<String> path;
    /** null for a plain location. */
    final Params params;

    Query(Repo repo, List<String> path, Params params) {
        this.repo = repo;
        this.path = path;
        this.params = params;
    }

    DatabaseReference reference() {
        return new DatabaseReference(repo, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addListener(new Repo.Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addListener(new Repo.Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addListener(new Repo.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeListener(this, listener);
    }

    /** Everything is local already. */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * Firebase throws if this query already has an order; here the new order simply replaces the
     * earlier one.
     */
    public Query orderByChild(String childPath) {
        Params next = params();
        next.orderBy = Params.CHILD;
        next.orderChild = Repo.split(childPath);
        return new Query(repo, path, next);
    }

    /**
     * Firebase throws on a second startAt for the same query; here the later bound replaces the
     * earlier one.
     */
    public Query startAt(double value) {
        Params next = params();
        next.hasStart = true;
        next.start = CustomClassMapper.normalize(value);
        return new Query(repo, path, next);
    }

    /**
     * Firebase throws for a limit below one, or when the query already has a limit. Here either
     * limit call replaces any earlier limit, and zero or less means no limit at all (see apply).
     */
    public Query limitToFirst(int limit) {
        Params next = params();
        next.limit = limit;
        next.fromLast = false;
        return new Query(repo, path, next);
    }

    public Query limitToLast(int limit) {
        Params next = params();
        next.limit = limit;
        next.fromLast = true;
        return new Query(repo, path, next);
    }

    private Params params() {
        return params == null ? new Params() : params.copy();
    }

    /** Order, range and limit of a query. */
    static final class Params implements Comparator<Map.Entry<String, Object>> {
        static final int KEY = 0;
        static final int CHILD = 1;

        int orderBy = KEY;
        List<String> orderChild = Collections.emptyList();
        boolean hasStart;
        Object start;
        int limit;
        boolean fromLast;

        Params copy() {
            Params copy = new Params();
            copy.orderBy = orderBy;
            copy.orderChild = orderChild;
            copy.hasStart = hasStart;
            copy.start = start;
            copy.limit = limit;
            copy.fromLast = fromLast;
            return copy;
        }

        private Object sortValue(Object node) {
            return Repo.getAt(node, orderChild);
        }

        boolean sortValueChanged(Object oldNode, Object newNode) {
            return orderBy == CHILD && Repo.compareValues(sortValue(oldNode), sortValue(newNode)) != 0;
        }

        @Override
        public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
            if (orderBy == CHILD) {
                int result = Repo.compareValues(sortValue(a.getValue()), sortValue(b.getValue()));
                if (result != 0) {
                    return result;
                }
            }
            return Repo.compareKeys(a.getKey(), b.getKey());
        }

        /** Compares a child with a range bound: its key by key order, else its ordered value. */
        private int compareToBound(Map.Entry<String, Object> entry, Object bound) {
            if (orderBy == KEY) {
                return Repo.compareKeys(entry.getKey(), (String) bound);
            }
            return Repo.compareValues(sortValue(entry.getValue()), bound);
        }

        List<Map.Entry<String, Object>> apply(List<Map.Entry<String, Object>> entries) {
            List<Map.Entry<String, Object>> inRange = new ArrayList<>();
            for (Map.Entry<String, Object> entry : entries) {
                if (!hasStart || compareToBound(entry, start) >= 0) {
                    inRange.add(entry);
                }
            }
            inRange.sort(this);
            if (limit > 0 && inRange.size() > limit) {
                return fromLast
                        ? new ArrayList<>(inRange.subList(inRange.size() - limit, inRange.size()))
                        : new ArrayList<>(inRange.subList(0, limit));
            }
            return inRange;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Params)) {
                return false;
            }
            Params other = (Params) o;
            return orderBy == other.orderBy && orderChild.equals(other.orderChild)
                    && hasStart == other.hasStart && Objects.equals(start, other.start)
                    && limit == other.limit && fromLast == other.fromLast;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orderBy, orderChild, start, limit, fromLast);
        }
    }
}
