/*
 * Keeps a registry of Spring Boot @ConfigurationProperties beans, keyed by bean name, each with
 * the prefix it binds, and pushes current environment values back into them on demand. rebindAll
 * walks the registry. For each bean it first tries Spring Boot's Binder, loaded reflectively. If
 * that fails, it calls public one-argument setters with values looked up under prefix plus a
 * kebab-case property name. Both paths read the environment through the bean factory held in the
 * static capturedBeanFactory field of ApolloSpringConfigHelper, so nothing can be rebound until
 * that field holds a factory.
 */
package io.evrebex.inst.config.apollo;

import io.evrebex.agent.bootstrap.util.ReflectUtil;
import io.evrebex.inst.config.core.SpringTypedValueConverter;
import io.evrebex.inst.runtime.log.LogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Helper for Apollo @ConfigurationProperties bean rebinding.
 *
 * Responsibilities:
 * 1. Register @ConfigurationProperties beans and their prefixes
 * 2. Rebind beans with updated configurations
 * 3. Use Spring Boot Binder API if available, fallback to manual injection
 */
public class ApolloConfigurationPropertiesHelper {

    private static final String LOG_TITLE = "sp.apollo.configprops";

    // Registry: beanName -> (bean, prefix)
    private static final Map<String, ConfigurationPropertiesBean> REGISTRY = new ConcurrentHashMap<>();

    // Spring Boot Binder API classes (lazy loaded)
    private static volatile Class<?> binderClass;
    /**
     * Set together with binderClass in initializeSpringBootClasses and used by rebindBean only
     * after that method returned true, so neither is null when used.
     */
    private static volatile Class<?> bindableClass;
    private static volatile Class<?> configurationPropertiesAnnotationClass;

    // Initialization flag
    private static volatile boolean initialized = false;
    /**
     * Read without the lock once initialized is true; because initialized is written last, a
     * thread that sees it set also sees this flag and the loaded classes.
     */
    private static volatile boolean springBootAvailable = false;

    /**
     * Register a @ConfigurationProperties bean
     * @param beanName Bean name
     * @param bean Bean instance
     * @param prefix Configuration prefix
     */
    public static void registerBean(String beanName, Object bean, String prefix) {
        // Beans without a prefix are ignored; a null beanName is not checked here and makes
        // ConcurrentHashMap.put throw NullPointerException.
        if (bean == null || prefix == null) {
            return;
        }

        ConfigurationPropertiesBean cpBean = new ConfigurationPropertiesBean(beanName, bean, prefix);
        // Registering the same name again replaces the earlier entry, and this class never removes
        // entries, so each name maps to its latest bean for the life of the class.
        REGISTRY.put(beanName, cpBean);

        LogManager.info(LOG_TITLE, "Registered @ConfigurationProperties bean: " + beanName
            + ", prefix: " + prefix + ", class: " + bean.getClass().getName());
    }

    /**
     * Check if any beans are registered
     */
    public static boolean hasRegisteredBeans() {
        return !REGISTRY.isEmpty();
    }

    /**
     * Get count of registered beans
     */
    public static int getRegisteredBeanCount() {
        return REGISTRY.size();
    }

    /**
     * Rebind all registered beans with current environment
     */
    public static void rebindAll() {
        if (REGISTRY.isEmpty()) {
            LogManager.info(LOG_TITLE, "No @ConfigurationProperties beans registered, skipping rebind");
            return;
        }

        if (!ApolloSpringConfigHelper.hasSpringContext()) {
            LogManager.warn(LOG_TITLE, "No Spring context available, cannot rebind");
            return;
        }

        LogManager.info(LOG_TITLE, "Rebinding " + REGISTRY.size() + " @ConfigurationProperties beans...");

        // ConcurrentHashMap iteration is weakly consistent, so beans registered during this loop
        // may or may not be rebound in this pass; each bean has its own try, so one failure does
        // not stop the rest.
        for (Map.Entry<String, ConfigurationPropertiesBean> entry : REGISTRY.entrySet()) {
            try {
                rebindBean(entry.getValue());
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Failed to rebind bean "
                    + entry.getKey() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Rebind a single bean using Spring Boot Binder API
     */
    private static void rebindBean(ConfigurationPropertiesBean cpBean) {
        // Try to use Spring Boot Binder API
        if (initializeSpringBootClasses()) {
            // An environment, a Binder and a Bindable are each required; a missing one sends the
            // bean to the fallback and returns, while any throwable in this block falls through to
            // the fallback call after the if.
            try {
                ConfigurableEnvironment environment = getEnvironment();
                if (environment == null) {
                    LogManager.warn(LOG_TITLE, "Cannot get Environment, using fallback rebind");
                    rebindBeanFallback(cpBean);
                    return;
                }

                // Create Binder
                Object binder = getBinderInstance(environment);
                if (binder == null) {
                    LogManager.warn(LOG_TITLE, "Cannot create Binder, using fallback rebind");
                    rebindBeanFallback(cpBean);
                    return;
                }

                // Create Bindable from bean instance
                Object bindable = createBindable(cpBean.getBean());
                if (bindable == null) {
                    LogManager.warn(LOG_TITLE, "Cannot create Bindable, using fallback rebind");
                    rebindBeanFallback(cpBean);
                    return;
                }

                // Bind
                Method bindMethod = binderClass.getMethod("bind", String.class, bindableClass);
                // Bindable.ofInstance makes Binder.bind write into the existing bean object
                // instead of creating a new one; the returned BindResult is not inspected.
                bindMethod.invoke(binder, cpBean.getPrefix(), bindable);

                LogManager.info(LOG_TITLE, "Successfully rebound bean: " + cpBean.getBeanName()
                    + ", prefix: " + cpBean.getPrefix());
                return;

            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Error rebinding bean " + cpBean.getBeanName()
                    + " with Binder API: " + e.getMessage() + ", using fallback");
            }
        } else {
            LogManager.warn(LOG_TITLE, "Spring Boot classes not available, using fallback rebind");
        }

        // Fallback: manual property injection
        rebindBeanFallback(cpBean);
    }

    /**
     * Fallback: Manually inject properties using reflection
     */
    private static void rebindBeanFallback(ConfigurationPropertiesBean cpBean) {
        try {
            // The environment is fetched again here, so when it is still null the method only logs
            // and the bean keeps its current values.
            ConfigurableEnvironment environment = getEnvironment();
            if (environment == null) {
                LogManager.warn(LOG_TITLE, "Cannot get Environment for fallback rebind");
                return;
            }

            Object bean = cpBean.getBean();
            String prefix = cpBean.getPrefix();

            // Look up each setter's property in the environment under the prefix
            Class<?> beanClass = bean.getClass();
            int failed = 0;
            // getMethods includes inherited public methods, so superclass setters take part, and
            // any public set* method with one parameter counts whatever its return type. Example:
            // with prefix app and setServerPort(int), the key is app.server-port; an environment
            // value of 8080 is converted for int and passed to the setter.
            for (Method method : beanClass.getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
                    String propertyName = getPropertyName(method.getName());
                    String fullKey = prefix + "." + propertyName;
                    String value = environment.getProperty(fullKey);

                    if (value != null) {
                        try {
                            Class<?> paramType = method.getParameterTypes()[0];
                            Object convertedValue = convertValue(value, paramType);
                            // A null conversion result skips the setter silently and is not
                            // counted in failed; keys missing from the environment are skipped the
                            // same way.
                            if (convertedValue != null) {
                                method.invoke(bean, convertedValue);
                                LogManager.info(LOG_TITLE, "  Set " + fullKey + " = " + value);
                            }
                        } catch (Throwable e) {
                            // Log setter errors and go on with the remaining properties
                            failed++;
                            // Reflective invoke wraps setter exceptions in
                            // InvocationTargetException, so the cause is logged when present.
                            Throwable cause = e.getCause() != null ? e.getCause() : e;
                            LogManager.warn(LOG_TITLE, "  Failed to set " + fullKey + ": " + cause);
                        }
                    }
                }
            }

            if (failed > 0) {
                LogManager.warn(LOG_TITLE, "Fallback rebind completed for: " + cpBean.getBeanName()
                    + " with " + failed + " failed properties");
            } else {
                LogManager.info(LOG_TITLE, "Fallback rebind completed for: " + cpBean.getBeanName());
            }

        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Fallback rebind failed for " + cpBean.getBeanName()
                + ": " + e.getMessage());
        }
    }

    /**
     * Initialize Spring Boot Binder API classes
     */
    private static boolean initializeSpringBootClasses() {
        // Double-checked initialisation: the volatile flag lets later calls return the cached
        // answer without locking, and the second check inside the lock stops two threads from
        // loading the classes twice.
        if (initialized) {
            return springBootAvailable;
        }

        synchronized (ApolloConfigurationPropertiesHelper.class) {
            if (initialized) {
                return springBootAvailable;
            }

            try {
                // The calling thread's context loader is preferred; this helper's own loader is
                // used only when the thread has none.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null) {
                    classLoader = ApolloConfigurationPropertiesHelper.class.getClassLoader();
                }

                binderClass = classLoader.loadClass("org.springframework.boot.context.properties.bind.Binder");
                bindableClass = classLoader.loadClass("org.springframework.boot.context.properties.bind.Bindable");
                configurationPropertiesAnnotationClass = classLoader.loadClass(
                    "org.springframework.boot.context.properties.ConfigurationProperties");

                springBootAvailable = true;
                LogManager.info(LOG_TITLE, "Spring Boot Binder API available");

            } catch (ClassNotFoundException e) {
                // Only ClassNotFoundException is caught; any other throwable leaves initialized
                // false and reaches the per-bean catch in rebindAll, so the next call tries again.
                springBootAvailable = false;
                LogManager.info(LOG_TITLE, "Spring Boot Binder API not available, will use fallback");
            }

            // Written after the class fields and springBootAvailable so the lock-free read sees
            // them; from here on the answer is cached and never rechecked.
            initialized = true;
            return springBootAvailable;
        }
    }

    /**
     * Get ConfigurableEnvironment from Spring context
     */
    private static ConfigurableEnvironment getEnvironment() {
        try {
            Object beanFactory = getBeanFactory();
            if (beanFactory == null) {
                return null;
            }

            // Try to get environment from beanFactory
            try {
                // Spring application contexts register their environment as a bean named
                // environment, so getBean is tried first; any failure here is ignored and
                // getEnvironment is tried next.
                Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
                Object env = getBeanMethod.invoke(beanFactory, "environment");
                if (env instanceof ConfigurableEnvironment) {
                    return (ConfigurableEnvironment) env;
                }
            } catch (Throwable e) {
                // Try alternative method
            }

            // Try getEnvironment method
            Object environment = ReflectUtil.getFieldOrInvokeMethod(
                () -> beanFactory.getClass().getMethod("getEnvironment"),
                beanFactory,
                new Object[0]
            );

            // Either lookup must yield a ConfigurableEnvironment; anything else gives null, which
            // callers treat as no environment.
            if (environment instanceof ConfigurableEnvironment) {
                return (ConfigurableEnvironment) environment;
            }

            return null;

        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error getting environment: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get bean factory from Spring context
     */
    private static Object getBeanFactory() {
        try {
            // If the field is missing, not static, inaccessible or still null, the result is null
            // and callers skip rebinding.
            Field field = ApolloSpringConfigHelper.class.getDeclaredField("capturedBeanFactory");
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Get Binder instance
     */
    private static Object getBinderInstance(ConfigurableEnvironment environment) {
        try {
            // Binder.get(environment)
            Method getMethod = binderClass.getMethod("get", Class.forName("org.springframework.core.env.Environment"));
            return getMethod.invoke(null, environment);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error creating Binder: " + e.getMessage());
            return null;
        }
    }

    /**
     * Create Bindable from bean instance
     */
    private static Object createBindable(Object bean) {
        try {
            // Bindable.ofInstance(bean)
            Method ofInstanceMethod = bindableClass.getMethod("ofInstance", Object.class);
            return ofInstanceMethod.invoke(null, bean);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error creating Bindable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Convert setter name to property name
     * setField -> field, setServerPort -> server-port
     */
    private static String getPropertyName(String setterName) {
        // Strips set and turns each uppercase letter into a hyphen plus its lowercase form, with
        // no hyphen at index 0: setServerPort gives ServerPort, S at 0 becomes s, P at 6 becomes
        // -p, result server-port. A name that is exactly set, or does not start with set, is
        // returned unchanged.
        if (setterName.startsWith("set") && setterName.length() > 3) {
            String name = setterName.substring(3);
            // Convert CamelCase to kebab-case
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c)) {
                    if (i > 0) {
                        result.append('-');
                    }
                    result.append(Character.toLowerCase(c));
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        }
        return setterName;
    }

    /**
     * Convert string value to target type
     */
    private static Object convertValue(String value, Class<?> targetType) {
        if (value == null || targetType == null) {
            return null;
        }

        try {
            // Any throwable from the converter becomes null, which rebindBeanFallback treats as a
            // reason to skip that setter.
            return SpringTypedValueConverter.convert(value, targetType);
        } catch (Throwable t) {
            // Conversion failed
            return null;
        }
    }

    /**
     * Extract prefix from @ConfigurationProperties annotation
     */
    public static String extractPrefix(Object bean) {
        if (bean == null) {
            return null;
        }

        try {
            Class<?> beanClass = bean.getClass();

            // Get @ConfigurationProperties annotation
            for (Annotation annotation : beanClass.getAnnotations()) {
                // The annotation is matched by class name, so no Spring Boot class has to be
                // loadable from this helper's class loader.
                String annotationName = annotation.annotationType().getName();
                if (annotationName.equals("org.springframework.boot.context.properties.ConfigurationProperties")) {
                    // Get prefix() method
                    Method prefixMethod = annotation.annotationType().getMethod("prefix");
                    // getAnnotations returns the plain JDK annotation, on which Spring's alias
                    // between prefix and value is not applied, so @ConfigurationProperties("app")
                    // has an empty prefix() and is found through value().
                    String prefix = (String) prefixMethod.invoke(annotation);
                    if (prefix != null && !prefix.isEmpty()) {
                        return prefix;
                    }

                    // Try value() method as fallback
                    Method valueMethod = annotation.annotationType().getMethod("value");
                    String value = (String) valueMethod.invoke(annotation);
                    if (value != null && !value.isEmpty()) {
                        return value;
                    }
                }
            }

            // Null when the annotation is absent or both attributes are empty; the instrumentation
            // then does not register the bean.
            return null;

        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error extracting prefix: " + e.getMessage());
            return null;
        }
    }

    /**
     * Check if bean has @ConfigurationProperties annotation
     */
    public static boolean hasConfigurationPropertiesAnnotation(Object bean) {
        if (bean == null) {
            return false;
        }

        try {
            Class<?> beanClass = bean.getClass();

            for (Annotation annotation : beanClass.getAnnotations()) {
                String annotationName = annotation.annotationType().getName();
                if (annotationName.equals("org.springframework.boot.context.properties.ConfigurationProperties")) {
                    return true;
                }
            }

            return false;

        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Holder for @ConfigurationProperties bean information
     */
    private static class ConfigurationPropertiesBean {
        /**
         * The bean reference is held strongly, so registered beans stay reachable from the static
         * registry.
         */
        private final String beanName;
        private final Object bean;
        private final String prefix;

        public ConfigurationPropertiesBean(String beanName, Object bean, String prefix) {
            this.beanName = beanName;
            this.bean = bean;
            this.prefix = prefix;
        }

        public String getBeanName() {
            return beanName;
        }

        public Object getBean() {
            return bean;
        }

        public String getPrefix() {
            return prefix;
        }
    }
}
