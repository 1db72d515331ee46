package io.evrebex.inst.disruptor;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each Disruptor event object to its captured snapshot. Keys are weak and compared by
 * identity, so a collected event's entry is dropped on the next put or size check. Public, with a
 * public get: the handler advices that read it are inlined into user classes.
 */
public final class DisruptorContextStore {

  private DisruptorContextStore() {}

  private static final ReferenceQueue<Object> REF_QUEUE = new ReferenceQueue<>();
  /** Disruptor event → captured {@code Transmitter} snapshot, keyed weakly by event identity. */
  private static final ConcurrentHashMap<IdentityWeakKey, Object> EVENT_SNAPSHOT =
      new ConcurrentHashMap<>();

  static void put(final Object event, final Object snapshot) {
    if (event == null) {
      return;
    }
    if (snapshot == null) {
      EVENT_SNAPSHOT.remove(new IdentityWeakKey(event, null));
      return;
    }
    // Drops entries whose events were collected before adding, so the map stays bounded by the
    // live events.
    expunge();
    EVENT_SNAPSHOT.put(new IdentityWeakKey(event, REF_QUEUE), snapshot);
  }

  public static Object get(final Object event) {
    if (event == null) {
      return null;
    }
    // Lookup-only key with no queue, so discarding it never puts it on REF_QUEUE.
    return EVENT_SNAPSHOT.get(new IdentityWeakKey(event, null));
  }

  private static void expunge() {
    Reference<?> ref;
    while ((ref = REF_QUEUE.poll()) != null) {
      // A cleared key equals only itself, so removal works by passing the queued reference object
      // itself.
      EVENT_SNAPSHOT.remove(ref);
    }
  }

  /** Test-only: entry count after dropping keys whose events were collected. */
  static int sizeForTest() {
    expunge();
    return EVENT_SNAPSHOT.size();
  }

  /** Test-only: removes all entries and drains the reference queue. */
  static void clearForTest() {
    EVENT_SNAPSHOT.clear();
    while (REF_QUEUE.poll() != null) {
      // drain
    }
  }

  static final class IdentityWeakKey extends WeakReference<Object> {
    private final int cachedHash;

    IdentityWeakKey(final Object referent, final ReferenceQueue<Object> queue) {
      super(referent, queue);
      // Hash is fixed here, so it stays the same after the referent is cleared and expunge can
      // still find the bucket.
      this.cachedHash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
      return cachedHash;
    }

    @Override
    public boolean equals(final Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof IdentityWeakKey)) {
        return false;
      }
      final Object mine = get();
      final Object theirs = ((IdentityWeakKey) other).get();
      // A cleared key never equals another key, so a lookup can never hit a stale entry.
      return mine != null && mine == theirs;
    }
  }
}
