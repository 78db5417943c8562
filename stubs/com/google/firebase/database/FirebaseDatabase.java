// Stand-in for the Firebase Realtime Database client: one in-memory JSON tree shared by the whole
// process, with the helpers that read, write and order it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    // Key order: integer-like keys by number first, then the other keys as strings.
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    // The tree: TreeMaps (never changed once built, so snapshots share them), String, Long,
    // Double, Boolean; null when empty.
    static Object root;
    // onDisconnect writes, held by path; they would apply when the connection drops, which never
    // happens here.
    static final Map<String, Object> onDisconnect = new LinkedHashMap<>();
    private static long pushCount;

    public static FirebaseDatabase getInstance() { return INSTANCE; }
    public DatabaseReference getReference() { return new DatabaseReference(""); }
    /**
     * No path check here; Firebase throws DatabaseException for '.', '#', '$', '[' or ']' in a
     * path.
     */
    public DatabaseReference getReference(String path) { return new DatabaseReference(path); }

    /** For tests only: empties the tree and drops every listener and held onDisconnect write. */
    public static void reset() {
        root = null;
        Query.regs.clear();
        onDisconnect.clear();
    }

    /** For tests only: how many listeners are attached. */
    public static int listenerCount() { return Query.regs.size(); }

    static Integer index(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static String join(String path, String child) { return String.join("/", segments(path + "/" + child)); }

    static Object get(Object node, String path) {
        for (String k : segments(path)) node = node instanceof Map ? ((Map<String, Object>) node).get(k) : null;
        return node;
    }

    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    // A copy of node with value (already normalized, null deletes) at path; node stays unchanged.
    static Object with(Object node, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        if (value == null && !(node instanceof Map)) return node;
        Map<String, Object> m = new TreeMap<>(KEYS);
        m.putAll(children(node));
        Object child = with(m.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) m.remove(path.get(0));
        else m.put(path.get(0), child);
        return m.isEmpty() ? null : m;
    }

    // A value as the server stores it: whole numbers as Long, other numbers as Double, lists and
    // app objects as maps, ServerValue.TIMESTAMP as the time now; nulls and empty maps vanish.
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        // Uses the device clock; Firebase fills in the server's time.
        if (v.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
        if (v instanceof List) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Object o : (List<?>) v) m.put(String.valueOf(m.size()), o);
            v = m;
        }
        if (!(v instanceof Map)) return normalize(MAPPER.convertValue(v, Object.class));
        Map<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            Object c = normalize(e.getValue());
            if (c != null) out.put(String.valueOf(e.getKey()), c);
        }
        return out.isEmpty() ? null : out;
    }

    // A value as the client hands it out: fresh maps, and a list for a map keyed like an array.
    static Object export(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        boolean array = true;
        int max = -1;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            out.put(e.getKey(), export(e.getValue()));
            Integer i = index(e.getKey());
            array &= i != null && i >= 0;
            if (i != null) max = Math.max(max, i);
        }
        if (!array || max >= 2 * out.size()) return out;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) list.add(out.get(String.valueOf(i)));
        return list;
    }

    // Writes each path's value, then tells the listeners whose view changed.
    static void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            root = with(root, segments(e.getKey()), normalize(e.getValue()));
        }
        Query.changed();
    }

    // The time, then a counter, both fixed width, so keys sort in creation order; the leading '-'
    // keeps them from reading as integer keys.
    static String pushKey() {
        // Firebase's push keys use eight characters of time and twelve random ones from a
        // 64-character alphabet; here only the creation order of the keys is kept.
        return String.format(Locale.ROOT, "-%013d%06d", System.currentTimeMillis(), ++pushCount);
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
