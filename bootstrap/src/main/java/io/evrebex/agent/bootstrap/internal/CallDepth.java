package io.evrebex.agent.bootstrap.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * A per-thread nesting counter for one advice class, so only the outermost call acts.
 */
public class CallDepth {
    private static final ThreadLocal<Map<Class<?>, CallDepth>> DEPTHS =
            ThreadLocal.withInitial(HashMap::new);

    private int depth;

    private CallDepth() {
    }

    public static CallDepth forClass(Class<?> clazz) {
        return DEPTHS.get().computeIfAbsent(clazz, k -> new CallDepth());
    }

    public int getAndIncrement() {
        return depth++;
    }

    public int decrementAndGet() {
        return --depth;
    }
}
