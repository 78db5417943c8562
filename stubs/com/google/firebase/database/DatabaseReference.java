// Stand-in for the Firebase Realtime Database client: a location in the in-memory tree to read
// and write.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(String path) { super(path); }

    public DatabaseReference child(String path) {
        return new DatabaseReference(FirebaseDatabase.join(this.path, path));
    }

    public DatabaseReference push() { return child(FirebaseDatabase.pushKey()); }
    public String getKey() { return key(); }
    /**
     * The task is complete on return, whereas Firebase completes it once the server confirms the
     * write.
     */
    public Task<Void> setValue(Object value) { return updateChildren(Collections.singletonMap("", value)); }
    public Task<Void> removeValue() { return setValue(null); }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        }
        FirebaseDatabase.write(values);
        return Tasks.forResult(null);
    }

    public OnDisconnect onDisconnect() { return new OnDisconnect(path); }

    // Runs the handler on the main thread later, on the value as it is then; an abort writes nothing.
    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.post(() -> {
            Object[] data = {FirebaseDatabase.get(FirebaseDatabase.root, path)};
            boolean committed = handler.doTransaction(new MutableData(data, "")).success;
            if (committed) FirebaseDatabase.write(Collections.singletonMap(path, data[0]));
            DataSnapshot snapshot = new DataSnapshot(getKey(), FirebaseDatabase.get(FirebaseDatabase.root, path));
            FirebaseDatabase.post(() -> handler.onComplete(null, committed, snapshot));
        });
    }

    /**
     * Gives only the path; Firebase gives the database's full URL.
     */
    @Override
    public String toString() { return "/" + path; }
}
