/*
 * Stand-in for io.realm.Realm (Realm Java 4.x, not served; the served 10.x needs Android native
 * libraries): an in-memory object store shared by every Realm instance of the process. Objects
 * made by createObject are the stored objects themselves, so what a setter changes is what later
 * queries see; where() queries read the models' realmGet$ accessors. Write transactions are
 * exclusive across threads, as in Realm. The store starts empty in each process and is not kept
 * on disk. cancelTransaction takes back objects created and deleted in the transaction, but not
 * values already set on objects (they are plain Java objects).
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;
    /** The instance in a write transaction; guarded by WRITE_LOCK. */
    private static Realm writer;

    private final List<RealmObject> createdInTransaction = new ArrayList<>();
    private final List<RealmObject> deletedInTransaction = new ArrayList<>();
    private boolean inTransaction;
    private boolean closed;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (!initialized) {
            initialized = true;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE_LOCK.lock();
        if (WRITE_LOCK.getHoldCount() > 1) {
            WRITE_LOCK.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction on this thread.");
        }
        inTransaction = true;
        writer = this;
    }

    public void commitTransaction() {
        checkInTransaction();
        endTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (STORE) {
            for (RealmObject object : createdInTransaction) {
                objectsOf(object.getClass()).remove(object);
                object.managed = false;
            }
            for (RealmObject object : deletedInTransaction) {
                objectsOf(object.getClass()).add(object);
                object.deleted = false;
            }
        }
        endTransaction();
    }

    /** Runs the transaction and commits it; if it throws, the transaction is cancelled. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            if (inTransaction) {
                commitTransaction();
            }
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        checkInTransaction();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
        object.managed = true;
        synchronized (STORE) {
            objectsOf(clazz).add(object);
        }
        createdInTransaction.add(object);
        return object;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A transaction still open is cancelled. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    /** Removes a stored object; only inside the write transaction held by this thread. */
    static void delete(RealmObject object) {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        synchronized (STORE) {
            objectsOf(object.getClass()).remove(object);
        }
        object.deleted = true;
        writer.deletedInTransaction.add(object);
    }

    /** The stored objects of a class, in creation order, as a copy. */
    static List<RealmObject> storedObjects(Class<?> clazz) {
        synchronized (STORE) {
            return new ArrayList<>(objectsOf(clazz));
        }
    }

    private static List<RealmObject> objectsOf(Class<?> clazz) {
        List<RealmObject> objects = STORE.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            STORE.put(clazz, objects);
        }
        return objects;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void endTransaction() {
        createdInTransaction.clear();
        deletedInTransaction.clear();
        inTransaction = false;
        writer = null;
        WRITE_LOCK.unlock();
    }
}
