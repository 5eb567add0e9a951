// Stand-in for Firebase Realtime Database: one in-memory tree of sorted maps.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private final TreeMap<String, Object> root = new TreeMap<>();
    final LinkedHashMap<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private int pushCount;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * Keys here are a minus sign, 13-digit millis and a 6-digit counter, unlike real 20-character
     * push keys.
     */
    String newKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), ++pushCount);
    }

    DataSnapshot snapshot(String path) {
        Object node = root;
        for (String key : keys(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    @SuppressWarnings("unchecked")
    void set(String path, Object value) {
        String[] keys = keys(path);
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                if (value == null) return;
                node.put(keys[i], new TreeMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        // Removing the last child leaves an empty map here; real Firebase drops empty nodes,
        // reading null.
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], copy(value));
        for (Map.Entry<ValueEventListener, String> listener : new ArrayList<>(listeners.entrySet())) {
            String heard = listener.getValue();
            if (heard.isEmpty() || heard.equals(path) || path.startsWith(heard + "/") || heard.startsWith(path + "/"))
                listener.getKey().onDataChange(snapshot(heard));
        }
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            node.put((String) entry.getKey(), copy(entry.getValue()));
        return node;
    }
}
