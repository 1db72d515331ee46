package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Inject a MapPropertySource into the Spring Environment.
 *
 * <p>Uses reflection throughout — no compile-time dependency on Spring classes.</p>
 *
 * <p><strong>CRITICAL:</strong> The whole inject() method is wrapped in catch(Throwable) so that
 * it never crashes the application. If Spring is not on the classpath, or if the
 * Environment structure has changed, we log a warning and return.</p>
 */
public class PropertySourceInjector {

    private static final String LOG_TITLE = "sp.config.core.injector";

    /**
     * Inject a MapPropertySource into the Environment under the given name.
     * If a PropertySource with the same name already exists, it is replaced.
     *
     * @param environment the Spring Environment (untyped to avoid compile-time dependency)
     * @param sourceName  the name for the PropertySource
     * @param properties  the property map to inject
     */
    public static void inject(Object environment, String sourceName,
                               Map<String, Object> properties) {
        // An empty map injects nothing. It also leaves any earlier source of the same name in
        // place; remove does that.
        if (environment == null || properties == null || properties.isEmpty()) {
            return;
        }
        try {
            // Step 1: Get MutablePropertySources from Environment
            Method getPropertySourcesMethod =
                    environment.getClass().getMethod("getPropertySources");
            Object mutableSources = getPropertySourcesMethod.invoke(environment);

            // Step 2: Load MapPropertySource class from the context classloader (or our own)
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = PropertySourceInjector.class.getClassLoader();
            }
            Class<?> mapPsClass = cl.loadClass("org.springframework.core.env.MapPropertySource");
            Object replaySource = mapPsClass
                    .getConstructor(String.class, Map.class)
                    .newInstance(sourceName, properties);

            // Step 3: Check if a PropertySource with this name already exists.
            Method containsMethod =
                    mutableSources.getClass().getMethod("contains", String.class);
            boolean exists = (Boolean) containsMethod.invoke(mutableSources, sourceName);

            // Step 4: Get PropertySource class for method lookup
            Class<?> psBaseClass = cl.loadClass("org.springframework.core.env.PropertySource");

            if (exists) {
                // Replace existing entry
                Method replaceMethod = mutableSources.getClass()
                        .getMethod("replace", String.class, psBaseClass);
                // replace keeps the existing position, so a source already present keeps its
                // current precedence.
                replaceMethod.invoke(mutableSources, sourceName, replaySource);
            } else {
                // Insert at highest priority (addFirst).
                Method addFirstMethod = mutableSources.getClass()
                        .getMethod("addFirst", psBaseClass);
                // addFirst gives a new source precedence over every other property source.
                addFirstMethod.invoke(mutableSources, replaySource);
            }
            LogManager.info(LOG_TITLE, "Injected PropertySource '" + sourceName
                    + "' with " + properties.size() + " properties");
        } catch (Throwable t) {
            // Never crash the application
            LogManager.warn(LOG_TITLE, "inject error: " + t.getMessage());
        }
    }

    /**
     * Remove a PropertySource from the Environment.
     *
     * @param environment the Spring Environment
     * @param sourceName  the PropertySource name to remove
     */
    public static void remove(Object environment, String sourceName) {
        if (environment == null) return;
        try {
            Method getPropertySourcesMethod =
                    environment.getClass().getMethod("getPropertySources");
            Object mutableSources = getPropertySourcesMethod.invoke(environment);

            // Check if it exists before removing.
            Method containsMethod =
                    mutableSources.getClass().getMethod("contains", String.class);
            // The contains check means the log line appears only when a source was actually
            // removed. Unknown names are ignored.
            boolean exists = (Boolean) containsMethod.invoke(mutableSources, sourceName);
            if (exists) {
                Method removeMethod =
                        mutableSources.getClass().getMethod("remove", String.class);
                removeMethod.invoke(mutableSources, sourceName);
                LogManager.info(LOG_TITLE, "Removed PropertySource '" + sourceName + "'");
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "remove error: " + t.getMessage());
        }
    }
}
