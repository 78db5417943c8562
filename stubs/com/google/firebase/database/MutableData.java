// Stand-in for the Firebase Realtime Database client: the value a transaction reads and changes.
package com.google.firebase.database;

/**
 * Lacks getKey, getChildren and getChildrenCount, which Firebase's MutableData has.
 */
public class MutableData {
    // data[0] is the transaction's copy of the value, shared by this and its children.
    private final Object[] data;
    private final String path;

    MutableData(Object[] data, String path) {
        this.data = data;
        this.path = path;
    }

    public Object getValue() { return FirebaseDatabase.export(FirebaseDatabase.get(data[0], path)); }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convertValue(getValue(), valueType);
    }

    public void setValue(Object value) {
        data[0] = FirebaseDatabase.with(data[0], FirebaseDatabase.segments(path), FirebaseDatabase.normalize(value));
    }

    public MutableData child(String path) {
        return new MutableData(data, FirebaseDatabase.join(this.path, path));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(data[0], FirebaseDatabase.join(this.path, path)) != null;
    }
}
