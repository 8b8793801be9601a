/* Stand-in for Firebase Realtime Database (not served in this registry): the one tree of a
 * process, kept in <data dir>/database.json, and the listeners registered on it. A node is null,
 * Boolean, Long, Double, String or a non-empty TreeMap of children; nodes are never changed in
 * place (a write builds new maps along its path), so a snapshot can keep the node it was given.
 * Writes apply at once; events and write completions are posted to the main looper. Two processes
 * on one data folder are two devices on one database: each takes up what the other saved. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Repo {

    /** Keys that are 32-bit integers come first, in numeric order; then the others as strings. */
    static final Comparator<String> KEY_ORDER = Repo::compareKeys;

    private static final Pattern INTEGER_KEY = Pattern.compile("-?\\d{1,10}");
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    final File dir;
    private final File file;
    private Object root;
    /** The file's time when this process last read or saved it. */
    private FileTime seen;
    private final List<Registration> registrations = new ArrayList<>();

    Repo(File dir) {
        this.dir = dir;
        this.file = new File(dir, "database.json");
        dir.mkdirs();
        root = load();
        Thread watcher = new Thread(this::watch, "database.json watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Takes up what another process saved, with its events, while this is the process's database. */
    private void watch() {
        while (FirebaseDatabase.uses(this)) {
            synchronized (this) {
                if (!Objects.equals(seen, stamp())) write(Collections.emptyMap());
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private FileTime stamp() {
        try {
            return file.exists() ? Files.getLastModifiedTime(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean single;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.single = single;
        }
    }

    // ---- reading and writing ----

    Task<Void> set(List<String> path, Object value) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        changes.put(path, toNode(CustomClassMapper.serialize(value)));
        return write(changes);
    }

    /**
     * Firebase throws DatabaseException when one path in an update lies under another. Here the
     * paths are applied in the map's iteration order, so a nested path that comes before its
     * ancestor is overwritten by that ancestor's value.
     */
    Task<Void> update(List<String> path, Map<String, Object> values) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(entry.getKey()));
            changes.put(childPath, toNode(CustomClassMapper.serialize(entry.getValue())));
        }
        return write(changes);
    }

    private synchronized Task<Void> write(Map<List<String>, Object> changes) {
        Object oldRoot = root;
        Object newRoot = Objects.equals(seen, stamp()) ? root : load();
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            newRoot = setAt(newRoot, change.getKey(), 0, change.getValue());
        }
        root = newRoot;
        if (!changes.isEmpty()) save();
        List<Runnable> events = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.single) {
                continue;
            }
            Object oldNode = getAt(oldRoot, registration.query.path);
            Object newNode = getAt(newRoot, registration.query.path);
            if (Objects.equals(oldNode, newNode)) {
                continue;
            }
            if (registration.valueListener != null) {
                Object oldView = view(registration.query.params, oldNode);
                Object newView = view(registration.query.params, newNode);
                if (!Objects.equals(oldView, newView)) {
                    events.add(valueEvent(registration, newView));
                }
            } else {
                childEvents(registration, oldNode, newNode, events);
            }
        }
        // Firebase completes the write task only once the server has confirmed the write. Here the
        // task completes on the main looper, right after the events this write raised have run.
        TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        post(() -> {
            for (Runnable event : events) {
                event.run();
            }
            completion.setResult(null);
        });
        return completion.getTask();
    }

    // ---- listeners ----

    synchronized void addListener(Registration registration) {
        registrations.add(registration);
        Object node = getAt(root, registration.query.path);
        List<Runnable> events = new ArrayList<>();
        if (registration.valueListener != null) {
            events.add(valueEvent(registration, view(registration.query.params, node)));
        } else {
            childEvents(registration, null, node, events);
        }
        post(() -> {
            for (Runnable event : events) {
                event.run();
            }
        });
    }

    /** A listener removed through a plain reference is removed from every query at that location. */
    synchronized void removeListener(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(query.path)
                    && (query.params == null || query.params.equals(registration.query.params))) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private synchronized void finishSingle(Registration registration) {
        registration.active = false;
        registrations.remove(registration);
    }

    private Runnable valueEvent(Registration registration, Object view) {
        DataSnapshot snapshot = new DataSnapshot(registration.query.reference(), view, registration.query.params);
        return () -> {
            if (!registration.active) {
                return;
            }
            if (registration.single) {
                finishSingle(registration);
            }
            registration.valueListener.onDataChange(snapshot);
        };
    }

    /** Removed, added, moved and changed children between two states of the query's window. */
    private void childEvents(Registration registration, Object oldNode, Object newNode, List<Runnable> events) {
        Query.Params params = registration.query.params;
        ChildEventListener listener = registration.childListener;
        DatabaseReference reference = registration.query.reference();
        List<Map.Entry<String, Object>> oldWindow = window(params, oldNode);
        List<Map.Entry<String, Object>> newWindow = window(params, newNode);
        Map<String, Object> oldChildren = new HashMap<>();
        for (Map.Entry<String, Object> entry : oldWindow) {
            oldChildren.put(entry.getKey(), entry.getValue());
        }
        Map<String, Object> newChildren = new HashMap<>();
        for (Map.Entry<String, Object> entry : newWindow) {
            newChildren.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : oldWindow) {
            if (!newChildren.containsKey(entry.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(reference.child(entry.getKey()), entry.getValue(), null);
                events.add(() -> {
                    if (registration.active) {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        for (int i = 0; i < newWindow.size(); i++) {
            String key = newWindow.get(i).getKey();
            Object value = newWindow.get(i).getValue();
            String previous = i == 0 ? null : newWindow.get(i - 1).getKey();
            DataSnapshot snapshot = new DataSnapshot(reference.child(key), value, null);
            if (!oldChildren.containsKey(key)) {
                events.add(() -> {
                    if (registration.active) {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
            } else if (!oldChildren.get(key).equals(value)) {
                if (params != null && params.sortValueChanged(oldChildren.get(key), value)) {
                    moved.add(() -> {
                        if (registration.active) {
                            listener.onChildMoved(snapshot, previous);
                        }
                    });
                }
                changed.add(() -> {
                    if (registration.active) {
                        listener.onChildChanged(snapshot, previous);
                    }
                });
            }
        }
        events.addAll(moved);
        events.addAll(changed);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- queries ----

    /** The children a query sees, in its order; a plain location sees all children in key order. */
    static List<Map.Entry<String, Object>> window(Query.Params params, Object node) {
        if (!(node instanceof Map)) {
            return Collections.emptyList();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> children = (Map<String, Object>) node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(children.entrySet());
        // With no orderBy call, children here come in key order. Firebase orders such a query, and
        // a plain location, by priority first, and this stub stores no priorities.
        return params == null ? entries : params.apply(entries);
    }

    /** The node a query's snapshot holds: the node itself for a location, the window for a query. */
    static Object view(Query.Params params, Object node) {
        if (params == null) {
            return node;
        }
        TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : window(params, node)) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** Firebase order of values: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    static int compareKeys(String a, String b) {
        if (a.equals(b)) {
            return 0;
        }
        Integer intA = integerKey(a);
        Integer intB = integerKey(b);
        if (intA != null && intB != null) {
            int result = Integer.compare(intA, intB);
            return result != 0 ? result : Integer.compare(a.length(), b.length());
        } else if (intA != null) {
            return -1;
        } else if (intB != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer integerKey(String key) {
        if (!INTEGER_KEY.matcher(key).matches()) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    // ---- nodes ----

    static List<String> split(String path) {
        // Segments are not checked for '.', '#', '$', '[' or ']', which Firebase rejects with
        // DatabaseException in child() and orderByChild paths. Empty segments from doubled or edge
        // slashes are dropped.
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static Object getAt(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** A copy of node with value at path; maps left empty vanish. */
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> children = (Map<String, Object>) node;
            copy.putAll(children);
        }
        String key = path.get(index);
        Object child = setAt(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Plain value (Map, List, leaves) -> node. */
    private static Object toNode(Object value) {
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(entry.getValue());
                if (child != null) {
                    children.put((String) entry.getKey(), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i));
                if (child != null) {
                    children.put(String.valueOf(i), child);
                }
            }
        } else {
            return value;
        }
        return children.isEmpty() ? null : children;
    }

    /** Node -> what DataSnapshot.getValue() returns: children with keys 0..n read as a List. */
    static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> children = (Map<?, ?>) node;
        int maxIndex = -1;
        boolean arrayLike = true;
        for (Object key : children.keySet()) {
            Integer index = integerKey((String) key);
            if (index == null || index < 0) {
                arrayLike = false;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (arrayLike && maxIndex < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(maxIndex + 1, null));
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                list.set(integerKey((String) entry.getKey()), toValue(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            map.put((String) entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    /** 20 characters: 8 of time, 12 random, incremented within one millisecond so keys sort by creation. */
    static synchronized String nextPushId() {
        // The time part comes from the local clock. Firebase builds it from its estimate of server
        // time, so ids pushed here by two processes sort by their own clocks.
        long now = System.currentTimeMillis();
        boolean sameMillisecond = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameMillisecond) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            lastRandomChars[i]++;
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(id);
    }

    // ---- the file ----

    private Object load() {
        seen = stamp();
        if (!file.exists()) {
            return null;
        }
        try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            JsonReader reader = new JsonReader(in);
            if (reader.peek() == JsonToken.END_DOCUMENT) {
                return null;
            }
            return read(reader);
        } catch (IOException e) {
            throw new DatabaseException("Could not read " + file, e);
        }
    }

    private static Object read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    Object child = read(reader);
                    if (child != null) {
                        children.put(key, child);
                    }
                }
                reader.endObject();
                return children.isEmpty() ? null : children;
            }
            case BEGIN_ARRAY: {
                TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
                reader.beginArray();
                for (int i = 0; reader.hasNext(); i++) {
                    Object child = read(reader);
                    if (child != null) {
                        children.put(String.valueOf(i), child);
                    }
                }
                reader.endArray();
                return children.isEmpty() ? null : children;
            }
            case NUMBER: {
                String number = reader.nextString();
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return CustomClassMapper.normalize(Double.parseDouble(number));
                }
                return Long.parseLong(number);
            }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                return reader.nextString();
        }
    }

    /** Written to a temporary file and renamed, so a reader never sees half a file. */
    private void save() {
        try {
            File temporary = File.createTempFile("database", ".tmp", dir);
            try (Writer out = new OutputStreamWriter(Files.newOutputStream(temporary.toPath()), StandardCharsets.UTF_8)) {
                JsonWriter writer = new JsonWriter(out);
                writer.setIndent("  ");
                write(writer, root == null ? Collections.emptyMap() : root);
                writer.flush();
            }
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            seen = stamp();
        } catch (IOException e) {
            throw new DatabaseException("Could not save " + file, e);
        }
    }

    private static void write(JsonWriter writer, Object node) throws IOException {
        if (node instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                writer.name((String) entry.getKey());
                write(writer, entry.getValue());
            }
            writer.endObject();
        } else if (node instanceof Boolean) {
            writer.value(((Boolean) node).booleanValue());
        } else if (node instanceof Long) {
            writer.value((long) (Long) node);
        } else if (node instanceof Double) {
            writer.value((double) (Double) node);
        } else {
            writer.value((String) node);
        }
    }
}
