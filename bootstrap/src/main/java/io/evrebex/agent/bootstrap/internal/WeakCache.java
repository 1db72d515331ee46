package io.evrebex.agent.bootstrap.internal;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A map whose keys are held weakly and compared by identity. When a key is collected its value is
 * handed to onEvict on a later access.
 */
public class WeakCache<K, V> {
    private final Map<IdentityWeakKey<K>, V> map = new ConcurrentHashMap<>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<>();
    private final Consumer<V> onEvict;

    public WeakCache(Consumer<V> onEvict) {
        this.onEvict = onEvict;
    }

    public V get(K key) {
        expunge();
        return key == null ? null : map.get(new IdentityWeakKey<>(key, null));
    }

    public void put(K key, V value) {
        expunge();
        map.put(new IdentityWeakKey<>(key, queue), value);
    }

    public V remove(K key) {
        expunge();
        return key == null ? null : map.remove(new IdentityWeakKey<>(key, null));
    }

    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            V value = map.remove(ref);
            if (value != null && onEvict != null) {
                onEvict.accept(value);
            }
        }
    }

    private static final class IdentityWeakKey<K> extends WeakReference<K> {
        private final int hash;

        IdentityWeakKey(K key, ReferenceQueue<K> queue) {
            super(key, queue);
            this.hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof IdentityWeakKey)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((IdentityWeakKey<?>) o).get();
        }
    }
}
