// Stand-in for the Firebase Realtime Database client: writes held for when the connection drops.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    private final String path;

    OnDisconnect(String path) { this.path = path; }

    /**
     * The task is complete at once; Firebase completes it when the server has taken the write.
     */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.onDisconnect.put(path, value);
        return Tasks.forResult(null);
    }
}
