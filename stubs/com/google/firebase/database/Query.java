// Stand-in for the Firebase Realtime Database client: a location with optional ordering and
// filters, and the listeners on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    static final List<Reg> regs = new ArrayList<>();
    final String path;
    private final String orderBy;
    private final Object equal;
    private final Object start;
    private final int limit;

    Query(String path) { this(path, null, null, null, 0); }

    private Query(String path, String orderBy, Object equal, Object start, int limit) {
        this.path = String.join("/", FirebaseDatabase.segments(path));
        this.orderBy = orderBy;
        this.equal = equal;
        this.start = start;
        this.limit = limit;
    }

    /**
     * A second orderBy call replaces the first here; Firebase throws IllegalArgumentException
     * instead.
     */
    public Query orderByChild(String path) { return new Query(this.path, path, equal, start, limit); }
    /**
     * Only the String and double forms exist here; Firebase also takes boolean values.
     */
    public Query equalTo(String value) { return new Query(path, orderBy, value, start, limit); }
    public Query startAt(double value) { return new Query(path, orderBy, equal, value, limit); }
    /**
     * A limit of 0 or less is not refused as Firebase refuses it with IllegalArgumentException;
     * here it means no limit at all.
     */
    public Query limitToLast(int limit) { return new Query(path, orderBy, equal, start, limit); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(key(), view());
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public void removeEventListener(ValueEventListener listener) {
        regs.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    public void removeEventListener(ChildEventListener listener) {
        regs.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    String key() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    // What a listener here sees: the value at the path, or only the matching children in order.
    private Object view() {
        Object v = FirebaseDatabase.get(FirebaseDatabase.root, path);
        if (orderBy == null && equal == null && start == null && limit == 0) return v;
        List<Map.Entry<String, Object>> list = new ArrayList<>(FirebaseDatabase.children(v).entrySet());
        // Stable sort: children with equal values stay in key order.
        list.sort((a, b) -> orderBy == null ? 0 : compare(sortValue(a), sortValue(b)));
        list.removeIf(e -> equal != null && compare(sortValue(e), equal) != 0
                || start != null && compare(sortValue(e), start) < 0);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list.subList(limit > 0 ? Math.max(0, list.size() - limit) : 0, list.size())) {
            out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        return orderBy == null ? e.getKey() : FirebaseDatabase.get(e.getValue(), orderBy);
    }

    // Value order: null, false, true, numbers, strings, then maps.
    private static int compare(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private void register(Object listener) {
        Reg reg = new Reg(this, listener);
        regs.add(reg);
        reg.update(true);
    }

    static void changed() { for (Reg r : new ArrayList<>(regs)) r.update(false); }

    static class Reg {
        final Query query;
        final Object listener;
        private Object last;

        Reg(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        // Posts the calls for what changed since the last view; the first time, for all of it.
        void update(boolean first) {
            Object old = last;
            last = query.view();
            if (!first && Objects.equals(old, last)) return;
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(query.key(), last);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> before = FirebaseDatabase.children(old);
            Map<String, Object> after = FirebaseDatabase.children(last);
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) post(() -> l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())));
            }
            String previous = null;
            // onChildMoved is never posted; Firebase calls it when a child of an ordered query
            // changes place.
            for (Map.Entry<String, Object> e : after.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                String p = previous;
                if (!before.containsKey(e.getKey())) post(() -> l.onChildAdded(snapshot, p));
                else if (!before.get(e.getKey()).equals(e.getValue())) post(() -> l.onChildChanged(snapshot, p));
                previous = e.getKey();
            }
        }

        // Runs on the main thread later, unless the listener was removed by then.
        private void post(Runnable r) {
            FirebaseDatabase.post(() -> {
                if (regs.contains(this)) r.run();
            });
        }
    }
}
