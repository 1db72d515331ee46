package io.evrebex.agent.bootstrap.log;

/**
 * Per-thread nesting of log calls, so a framework that hands a line on to another is captured once.
 */
public class LogCallDepth {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private LogCallDepth() {
    }

    /**
     * Raises the depth; true only for the outermost entry on this thread.
     */
    public static boolean enter() {
        return DEPTH.get()[0]++ == 0;
    }

    public static void exit() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }
}
