package io.evrebex.inst.config.spring;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Re-applies {@code @Value} set-methods to their bean instances.
 *
 * <p>Beans keep whatever values were injected into them through {@code @Value(...)} setters, even
 * after the environment's properties change. This class indexes, per singleton bean, the
 * one-argument methods carrying a {@code @Value} expression and caches the bean instance. On
 * {@link #refresh(Object, Object)} each method is re-invoked with the value resolved from the
 * current environment, so the bean's state matches the environment again.
 *
 * <p><b>Skip list.</b> Beans whose class names start with one of {@code SKIP_CLASS_PREFIXES}
 * (Spring/Apache/Crypto/Security internals) are never touched.
 */
public final class StaticFieldValueRefresher {

    private static final String LOG_TITLE = "sp.spring.config.staticField";

    /** Class-name prefixes whose beans we always skip (Spring / infra internals). */
    private static final Set<String> SKIP_CLASS_PREFIXES = new HashSet<>(Arrays.asList(
            "org.springframework.",
            "org.apache.",
            "cn.hutool.crypto.",
            "javax.crypto.",
            "java.security.",
            "org.bouncycastle."
    ));

    /**
     * className -> list of one-argument Method instances annotated with {@code @Value(...)},
     * declared on that class or its superclasses.
     */
    private static final Map<String, List<Method>> VALUE_METHOD_INDEX = new ConcurrentHashMap<>();

    /** className -> captured bean instance. Used to re-invoke {@code @Value} setters. */
    private static final Map<String, Object> BEAN_INSTANCES = new ConcurrentHashMap<>();

    private StaticFieldValueRefresher() {}

    /**
     * Walk all singletons in the given {@code beanFactory} and index the ones whose class has at
     * least one {@code @Value} setter.
     *
     * @param beanFactory the Spring context — typically a {@code ConfigurableApplicationContext}.
     */
    public static void captureValueMethods(Object beanFactory) {
        if (beanFactory == null) {
            return;
        }
        try {
            String[] beanNames = beanDefinitionNames(beanFactory);
            // Methods are resolved by reflection on the runtime class. If any is missing, the
            // whole pass ends in the outer catch with a single warning.
            Method getBean = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingleton = beanFactory.getClass().getMethod("isSingleton", String.class);

            int total = 0;
            for (String name : beanNames) {
                try {
                    // Non-singletons are skipped, because a cached instance would not be the one
                    // other beans use.
                    if (!((Boolean) isSingleton.invoke(beanFactory, name))) {
                        continue;
                    }
                    Object bean = getBean.invoke(beanFactory, name);
                    if (bean == null) {
                        continue;
                    }
                    // A failure on one bean is swallowed so the rest are still scanned.
                    total += indexBean(bean);
                } catch (Throwable ignore) {
                    // Keep scanning — one failing bean shouldn't kill the whole pass.
                }
            }
            if (total > 0) {
                LogManager.info(LOG_TITLE, "Captured " + total + " @Value setter methods across "
                        + VALUE_METHOD_INDEX.size() + " beans");
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "Error capturing @Value methods: " + t.getMessage());
        }
    }

    private static int indexBean(Object bean) {
        Class<?> concrete = bean.getClass();
        if (shouldSkip(concrete)) {
            return 0;
        }
        List<Method> hits = new ArrayList<>();
        // Walks superclasses up to but excluding Object, including private methods. A setter
        // overridden in a subclass is collected from both classes. Invoking either one dispatches
        // to the override, so it runs twice per refresh.
        for (Class<?> current = concrete; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method m : current.getDeclaredMethods()) {
                if (m.getParameterCount() != 1) {
                    continue;
                }
                if (SpringConfigHelper.getValueAnnotationExpression(m) != null) {
                    hits.add(m);
                }
            }
        }
        if (hits.isEmpty()) {
            return 0;
        }
        // Keyed by concrete class name. For two singletons of one class, the last one scanned
        // replaces the method list and the cached instance.
        VALUE_METHOD_INDEX.put(concrete.getName(), hits);
        BEAN_INSTANCES.put(concrete.getName(), bean);
        return hits.size();
    }

    /**
     * Snapshot of the class names whose beans we've indexed.
     */
    public static Set<String> valueBearingBeanClassNames() {
        // Copied so callers cannot modify the index.
        return new HashSet<>(VALUE_METHOD_INDEX.keySet());
    }

    /** Package-private accessor for tests. */
    static Object getCachedBean(String className) {
        return BEAN_INSTANCES.get(className);
    }

    /**
     * Re-invoke every indexed {@code @Value} setter with the value resolved from the current
     * environment.
     *
     * @param beanFactory the Spring context (used to pick up beans not yet indexed)
     * @param environment the Spring environment (used to resolve placeholders)
     * @return number of setter invocations performed
     */
    public static int refresh(Object beanFactory, Object environment) {
        // An empty index is still topped up below, so beans created later are discovered.
        if (environment == null) {
            return 0;
        }
        Method resolveMethod;
        try {
            // Looked up once per refresh. A placeholder that cannot be resolved throws on invoke,
            // which the per-method catch logs.
            resolveMethod = environment.getClass().getMethod(
                    "resolveRequiredPlaceholders", String.class);
        } catch (NoSuchMethodException e) {
            LogManager.warn(LOG_TITLE, "Environment has no resolveRequiredPlaceholders(String)");
            return 0;
        }

        // Populate beanInstances from the factory on the fly, in case beans were created after
        // the capture pass (e.g. lazy init).
        topUpBeanInstances(beanFactory);

        int invoked = 0;
        for (Map.Entry<String, List<Method>> entry : VALUE_METHOD_INDEX.entrySet()) {
            String className = entry.getKey();
            Object bean = BEAN_INSTANCES.get(className);
            if (bean == null) {
                continue;
            }
            for (Method m : entry.getValue()) {
                try {
                    String expr = SpringConfigHelper.getValueAnnotationExpression(m);
                    if (expr == null) {
                        continue;
                    }
                    String resolvable = SpringConfigHelper.extractResolvable(expr);
                    if (resolvable == null) {
                        continue;
                    }
                    Object resolved = resolveMethod.invoke(environment, resolvable);
                    if (resolved == null) {
                        continue;
                    }
                    // The resolved value is converted from its string form, for example "8080" for
                    // an int parameter.
                    Class<?> paramType = m.getParameterTypes()[0];
                    Object converted = SpringConfigHelper.convertToType(String.valueOf(resolved), paramType);
                    // An Object parameter is invoked even when conversion returned null. A
                    // primitive or other typed parameter with no conversion is skipped instead of
                    // invoked with null.
                    if (converted == null && paramType != Object.class) {
                        // Fall back to the raw string only for String parameters;
                        // other unconverted types are skipped.
                        if (paramType == String.class) {
                            converted = String.valueOf(resolved);
                        } else {
                            continue;
                        }
                    }
                    // Needed for private and non-public setters. A failure here lands in the
                    // per-method catch.
                    m.setAccessible(true);
                    m.invoke(bean, converted);
                    invoked++;
                } catch (Throwable t) {
                    LogManager.warn(LOG_TITLE, "Failed to re-invoke @Value setter "
                            + className + "." + m.getName() + ": " + t.getMessage());
                }
            }
        }
        if (invoked > 0) {
            LogManager.info(LOG_TITLE, "Re-invoked " + invoked + " @Value setter methods");
        }
        return invoked;
    }

    private static void topUpBeanInstances(Object beanFactory) {
        if (beanFactory == null) {
            return;
        }
        try {
            String[] beanNames = beanDefinitionNames(beanFactory);
            Method getBean = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingleton = beanFactory.getClass().getMethod("isSingleton", String.class);
            for (String name : beanNames) {
                try {
                    if (!((Boolean) isSingleton.invoke(beanFactory, name))) {
                        continue;
                    }
                    Object bean = getBean.invoke(beanFactory, name);
                    if (bean == null) {
                        continue;
                    }
                    String className = bean.getClass().getName();
                    // Only classes not yet indexed are scanned. An indexed class keeps its
                    // existing instance.
                    if (!VALUE_METHOD_INDEX.containsKey(className)) {
                        // Beans not yet indexed — try to discover value methods on the fly.
                        if (!shouldSkip(bean.getClass())) {
                            int added = indexBean(bean);
                            if (added > 0) {
                                LogManager.info(LOG_TITLE, "Lazily indexed @Value setters on " + className);
                            }
                        }
                    } else {
                        // putIfAbsent keeps the instance cached earlier, even if the factory now
                        // returns another one.
                        BEAN_INSTANCES.putIfAbsent(className, bean);
                    }
                } catch (Throwable ignore) {
                    // keep going
                }
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "Error topping up bean instances: " + t.getMessage());
        }
    }

    private static String[] beanDefinitionNames(Object beanFactory) throws Exception {
        Method getNames = beanFactory.getClass().getMethod("getBeanDefinitionNames");
        // A null result becomes a NullPointerException, handled by the caller's outer catch.
        return (String[]) Objects.requireNonNull(getNames.invoke(beanFactory));
    }

    private static boolean shouldSkip(Class<?> clazz) {
        String name = clazz.getName();
        for (String prefix : SKIP_CLASS_PREFIXES) {
            // Prefixes end with a dot, so only whole package names match.
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Test hook — wipe the index state. */
    static void resetForTesting() {
        VALUE_METHOD_INDEX.clear();
        BEAN_INSTANCES.clear();
    }
}
