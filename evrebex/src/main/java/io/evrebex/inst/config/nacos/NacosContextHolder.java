package io.evrebex.inst.config.nacos;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;

/**
 * Static holder that stores the Spring {@code ApplicationContext} captured at startup.
 *
 * <p>The context is typed as {@code Object}; the caller is responsible for
 * casting to the appropriate Spring type.
 */
public final class NacosContextHolder {

    private static final String LOG_TITLE = "sp.nacos.context";

    /** The captured ApplicationContext (typed as Object). */
    private static volatile Object capturedContext;

    private NacosContextHolder() {
        // utility class
    }

    /**
     * Store the given application context. Null is ignored.
     *
     * @param context the Spring {@code ApplicationContext} (passed as {@code Object})
     */
    public static void captureContext(Object context) {
        if (context == null) {
            return;
        }
        // A later non-null context replaces an earlier one. The field is volatile, so other
        // threads see the new value.
        capturedContext = context;
        LogManager.info(LOG_TITLE, "Captured ApplicationContext: " + context.getClass().getName());
    }

    /**
     * Returns {@code true} if an ApplicationContext has been captured.
     */
    public static boolean hasContext() {
        return capturedContext != null;
    }

    /**
     * Retrieve the {@code BeanFactory} from the captured context via reflection.
     *
     * @return the bean factory object, the context itself if it has no
     *         {@code getBeanFactory()}, or {@code null} if no context is captured
     */
    public static Object getBeanFactory() {
        // Reads the volatile field once so the null check and the reflective call use the same
        // instance.
        Object ctx = capturedContext;
        if (ctx == null) {
            return null;
        }
        try {
            // getMethod finds only public methods. A missing method, an access failure or an
            // exception thrown by the call all fall through to returning the context itself.
            Method method = ctx.getClass().getMethod("getBeanFactory");
            return method.invoke(ctx);
        } catch (Throwable e) {
            // Fallback: the context itself may be a BeanFactory
            return ctx;
        }
    }
}
