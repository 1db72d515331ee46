package io.evrebex.inst.runtime.context;

import java.util.Objects;

/**
 * Re-entrancy guard for recording: an instrumented call made inside another instrumented call of
 * the same thread (a driver's executeQuery calling its own execute, say) must be recorded once, by
 * the outermost advice. enter() on every advice entry, exitAndValidate() on every exit; only the
 * exit that closes the outermost enter returns true.
 *
 * <p>The depth belongs to the case the thread works for, so a depth left over from an earlier case
 * (an exit never reached) does not silence the next one.
 */
public class RepeatedCollectManager {

    private static final ThreadLocal<Depth> DEPTH = new ThreadLocal<>();

    private RepeatedCollectManager() {
    }

    public static void enter() {
        String traceId = currentTraceId();
        Depth depth = DEPTH.get();
        if (depth == null || !Objects.equals(depth.traceId, traceId)) {
            depth = new Depth(traceId);
            DEPTH.set(depth);
        }
        depth.count++;
    }

    /**
     * @return true when this exit closes the outermost enter; false for nested exits and for an
     *         exit without an enter
     */
    public static boolean exitAndValidate() {
        Depth depth = DEPTH.get();
        if (depth == null) {
            return false;
        }
        depth.count--;
        if (depth.count > 0) {
            return false;
        }
        DEPTH.remove();
        return depth.count == 0;
    }

    private static String currentTraceId() {
        SpContext context = ContextManager.currentContext();
        return context != null ? context.getTraceId() : null;
    }

    private static final class Depth {
        private final String traceId;
        private int count;

        private Depth(String traceId) {
            this.traceId = traceId;
        }
    }
}
