package io.evrebex.attr.runtime;

import io.evrebex.extension.attr.AttrSink;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread attribute scratch area. Writes through {@link #current()} land
 * in a thread-local map; {@link #drain()} hands out the collected entries
 * and {@link #clear()} discards them.
 *
 * <h3>Bounds</h3>
 *
 * <p>Empty names or values are ignored, any single value longer than
 * {@link #MAX_VALUE_LEN} is truncated, and writes of new names beyond
 * {@link #MAX_DISTINCT_NAMES} are silently dropped.
 *
 * <h3>Returned map is the live thread-local map</h3>
 *
 * <p>{@link #drain()} clears the slot so the same entries are not handed
 * out twice, but returns the underlying mutable map directly rather than
 * a copy.
 */
public final class AttrSinkBuffer {
    private AttrSinkBuffer() {}

    private static final int MAX_VALUE_LEN = 256;
    private static final int MAX_DISTINCT_NAMES = 64;

    private static final ThreadLocal<Map<String, String>> TL = new ThreadLocal<Map<String, String>>();

    private static final AttrSink SINK = new ThreadLocalSink();

    public static AttrSink current() {
        return SINK;
    }

    /** Returns the buffered map and clears the slot. Never null. */
    public static Map<String, String> drain() {
        Map<String, String> m = TL.get();
        if (m == null) {
            return Collections.emptyMap();
        }
        // The slot is removed before returning, so later puts on this thread start a fresh map and
        // never change the map handed out.
        TL.remove();
        return m;
    }

    /** Drops any buffered attributes that were not {@link #drain() drained}. */
    public static void clear() {
        TL.remove();
    }

    /** How many distinct attributes are currently buffered. */
    public static int size() {
        Map<String, String> m = TL.get();
        return m == null ? 0 : m.size();
    }

    /** Whether {@code name} is buffered. */
    public static boolean contains(String name) {
        Map<String, String> m = TL.get();
        return m != null && m.containsKey(name);
    }

    private static void put(String name, String value) {
        // Empty values are dropped. They do not clear an existing entry of the same name.
        if (name == null || name.isEmpty() || value == null || value.isEmpty()) {
            return;
        }
        Map<String, String> m = TL.get();
        if (m == null) {
            // Insertion order is kept. Overwriting a name keeps its first position.
            m = new LinkedHashMap<String, String>(8);
            TL.set(m);
        }
        // The cap counts distinct names only. At 64 names, a new name is dropped, but an existing
        // name can still be overwritten.
        if (m.size() >= MAX_DISTINCT_NAMES && !m.containsKey(name)) {
            return;
        }
        if (value.length() > MAX_VALUE_LEN) {
            // Cut by char count to the first 256 chars, after the cap check.
            value = value.substring(0, MAX_VALUE_LEN);
        }
        m.put(name, value);
    }

    /** Sink that writes into the current thread's buffer. */
    private static final class ThreadLocalSink implements AttrSink {
        @Override
        public void put(String name, String value) {
            AttrSinkBuffer.put(name, value);
        }
    }
}
