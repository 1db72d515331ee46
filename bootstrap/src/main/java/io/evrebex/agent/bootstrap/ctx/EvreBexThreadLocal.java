package io.evrebex.agent.bootstrap.ctx;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.Collections;

/**
 * A thread local whose values can be carried to another thread: Transmitter.capture() on the
 * submitting thread, replay(snapshot) on the worker, restore(backup) when the work is done.
 */
public class EvreBexThreadLocal<T> extends ThreadLocal<T> {

    private static final Set<EvreBexThreadLocal<?>> INSTANCES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public EvreBexThreadLocal() {
        INSTANCES.add(this);
    }

    /**
     * Moves the values of every EvreBexThreadLocal between threads.
     */
    public static class Transmitter {

        private Transmitter() {
        }

        /**
         * The current thread's values of every EvreBexThreadLocal.
         */
        public static Object capture() {
            Map<EvreBexThreadLocal<?>, Object> snapshot = new HashMap<>();
            synchronized (INSTANCES) {
                for (EvreBexThreadLocal<?> local : INSTANCES) {
                    snapshot.put(local, local.get());
                }
            }
            return snapshot;
        }

        /**
         * Sets the captured values on the current thread and returns its previous values.
         */
        public static Object replay(Object snapshot) {
            Object backup = capture();
            apply(snapshot);
            return backup;
        }

        public static void restore(Object backup) {
            apply(backup);
        }

        @SuppressWarnings("unchecked")
        private static void apply(Object values) {
            if (!(values instanceof Map)) {
                return;
            }
            for (Map.Entry<EvreBexThreadLocal<?>, Object> entry
                    : ((Map<EvreBexThreadLocal<?>, Object>) values).entrySet()) {
                EvreBexThreadLocal<Object> local = (EvreBexThreadLocal<Object>) entry.getKey();
                if (entry.getValue() == null) {
                    local.remove();
                } else {
                    local.set(entry.getValue());
                }
            }
        }
    }
}
