/*
 * Holds one process-wide registry in a static field that starts as a no-op and is swapped by
 * install. Callers fetch the current registry through instance() and call runAll, replaceAll, size
 * or version on it. The no-op ignores every call and reports zero for size and version, so callers
 * work the same before anything is installed.
 */
package io.evrebex.extension.attr;

import java.util.Collections;
import java.util.List;

public abstract class AttrExtractorRegistry {

    /**
     * volatile so a registry installed on one thread is seen by threads that call instance()
     * afterwards.
     */
    private static volatile AttrExtractorRegistry INSTANCE = new NoopRegistry();

    public static AttrExtractorRegistry instance() {
        return INSTANCE;
    }

    public static void install(AttrExtractorRegistry registry) {
        // Rejecting null keeps instance() from ever returning null.
        if (registry == null) {
            throw new IllegalArgumentException("registry");
        }
        INSTANCE = registry;
    }

    public abstract void replaceAll(List<AttrExtractor> newList);

    public abstract void runAll(EntryContext ctx, AttrSink out);

    public abstract int size();

    public abstract long version();

    private static final class NoopRegistry extends AttrExtractorRegistry {
        private static final List<AttrExtractor> EMPTY = Collections.emptyList();

        @Override
        public void replaceAll(List<AttrExtractor> newList) {
            // no-op
        }

        @Override
        public void runAll(EntryContext ctx, AttrSink out) {
            // no-op
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public long version() {
            return 0L;
        }
    }
}
