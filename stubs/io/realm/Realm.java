/*
 * Stand-in for io.realm.Realm (Realm Java 4.x, not served; the served 10.x needs Android native
 * libraries): an object store shared by every Realm instance of the process. Objects made by
 * createObject are the stored objects themselves, so what a setter changes is what later queries
 * see; where() queries read the models' realmGet$ accessors. Write transactions are exclusive
 * across threads, as in Realm. Each commit saves the store as JSON in
 * <standin.data.dir>/realm.json (default target/standin-data), which a later process takes up, as
 * Realm keeps its objects on the device; naming another folder in the property gives that folder's
 * store. cancelTransaction takes back objects created and deleted in the transaction, but not
 * values already set on objects (they are plain Java objects).
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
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
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();
    /** The file the store was read from and is saved to. */
    private static File file;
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
        File kept = new File(System.getProperty("standin.data.dir", "target/standin-data"), "realm.json").getAbsoluteFile();
        if (!kept.equals(file)) {
            load(kept);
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
        save();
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

    /** Takes up the store kept in that file (empty if there is none). */
    private static void load(File kept) {
        synchronized (STORE) {
            STORE.clear();
            file = kept;
            if (!kept.exists()) {
                return;
            }
            try {
                JsonObject json = GSON.fromJson(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8), JsonObject.class);
                for (Map.Entry<String, JsonElement> objects : json.entrySet()) {
                    Class<?> clazz = Class.forName(objects.getKey());
                    for (JsonElement element : objects.getValue().getAsJsonArray()) {
                        RealmObject object = (RealmObject) GSON.fromJson(element, clazz);
                        object.managed = true;
                        objectsOf(clazz).add(object);
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not read " + kept, e);
            }
        }
    }

    private static void save() {
        synchronized (STORE) {
            JsonObject json = new JsonObject();
            for (Map.Entry<Class<?>, List<RealmObject>> objects : STORE.entrySet()) {
                json.add(objects.getKey().getName(), GSON.toJsonTree(objects.getValue()));
            }
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Could not save " + file, e);
            }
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
