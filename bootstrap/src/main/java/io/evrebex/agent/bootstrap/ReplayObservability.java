package io.evrebex.agent.bootstrap;

import java.lang.reflect.Method;

/**
 * Feature flag and lifecycle hooks for Replay Observability,
 * gated by the {@code sp.otel.enabled} system property.
 */
public class ReplayObservability {

    private ReplayObservability() {
    }

    /**
     * Starts Replay Observability for the current request context if enabled.
     *
     * @param context The ReplayCaseContext object.
     */
    public static void start(Object context) {
        // A null context is ignored, and nothing else is checked.
        if (context == null) {
            return;
        }

        try {
            // 1. Explicit Feature Gate (Default: true)
            String enabled = System.getProperty("sp.otel.enabled", "true");
            if (!"true".equalsIgnoreCase(enabled)) {
                return;
            }

            // 2. Resolve mode
            Class<?> ctxClass = context.getClass();
            // Reflection avoids a compile-time dependency on the context class. A missing isReplay
            // method or a non-Boolean result ends in the catch below, and a null result is treated
            // as record mode.
            java.lang.reflect.Method isReplayMethod = ctxClass.getMethod("isReplay");
            Boolean isReplay = (Boolean) isReplayMethod.invoke(context);
            
            if (Boolean.TRUE.equals(isReplay)) {
                // Replay mode - currently a no-op
            } else {
                // Record mode - do not intercept
                return;
            }
            
        } catch (Throwable e) {
            // Never let a failure escape to the caller; report it on stderr
            System.err.println("[ReplayObservability] Failed to start: " + e.getMessage());
        }
    }

    /**
     * Check if observability is enabled.
     *
     * @return true if sp.otel.enabled is "true" (the default)
     */
    public static boolean isActive() {
        // Any value other than a case-insensitive "true" disables the feature. An unset property
        // counts as enabled.
        String enabled = System.getProperty("sp.otel.enabled", "true");
        return "true".equalsIgnoreCase(enabled);
    }
}
