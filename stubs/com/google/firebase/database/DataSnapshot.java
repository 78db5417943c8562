// Stand-in for the Firebase Realtime Database client: an unchanging view of a value in the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public boolean exists() { return value != null; }
    public Object getValue() { return FirebaseDatabase.export(value); }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convertValue(getValue(), valueType);
    }

    /**
     * Keys holding '.', '#', '$', '[' or ']' are not refused here; Firebase throws
     * DatabaseException.
     */
    public DataSnapshot child(String path) {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), FirebaseDatabase.get(value, path));
    }

    public boolean hasChild(String path) { return child(path).exists(); }
    public long getChildrenCount() { return FirebaseDatabase.children(value).size(); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            out.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return out;
    }
}
