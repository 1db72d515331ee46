/*
 * Keeps the Spring bean factory that Apollo's post-processing hands over and uses it for two jobs:
 * finding a Spring ConversionService to back SpringTypedValueConverter, and reading Apollo
 * namespace properties out of the Spring Environment. captureBeanFactory must run first; until
 * then hasSpringContext is false, getAllConfigsFromSpring returns an empty map and
 * probeConversionService returns null. Extraction walks the environment's PropertySources
 * recursively, unpacks composite sources, and for each source whose class name contains
 * ConfigPropertySource reads its Apollo Config's namespace and properties by reflection into a map
 * keyed by namespace. Failures are logged and turned into null or empty results rather than
 * thrown.
 */
package io.evrebex.inst.config.apollo;

import com.ctrip.framework.apollo.Config;

import io.evrebex.agent.bootstrap.util.ReflectUtil;
import io.evrebex.inst.config.core.SpringTypedValueConverter;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

public class ApolloSpringConfigHelper {

    private static final String LOG_TITLE = "sp.apollo.spring";
    private static final String CONFIG_PROPERTY_SOURCE_NAME = "com.ctrip.framework.apollo.spring.config.ConfigPropertySource";
    private static final String APOLLO_PROPERTY_SOURCES_NAME = "ApolloPropertySources";

    /**
     * Shared by every method here and written only by captureBeanFactory with a non-null value, so
     * once set it stays set and later captures replace it. Volatile so a value stored during
     * Spring startup is seen by threads that extract configs afterwards.
     */
    private static volatile Object capturedBeanFactory = null;

    public static void captureBeanFactory(Object beanFactory) {
        if (beanFactory == null) {
            LogManager.warn(LOG_TITLE, "Attempted to capture null BeanFactory");
            return;
        }

        // Each call overwrites the previous factory and re-runs the converter installation against
        // the new one.
        capturedBeanFactory = beanFactory;
        LogManager.info(LOG_TITLE, "Captured Spring BeanFactory: " + beanFactory.getClass().getName());
        installTypedValueConverter();
    }

    /**
     * Installs a {@link SpringTypedValueConverter} backed by the
     * application's Spring {@code ConversionService}, and registers
     * {@link #probeConversionService()} for lazy refetch so a converter can
     * still be installed later when none is reachable yet.
     *
     * <p>The ConversionService is looked up in this order:
     *
     * <ol>
     *   <li>The {@code conversionService} bean of the captured
     *       application context.</li>
     *   <li>The captured BeanFactory's {@code getConversionService()}
     *       method via reflection.</li>
     *   <li>The ConversionService of the Spring {@code Environment}.</li>
     * </ol>
     *
     * <p>If all three come up empty, the fallback converter stays in place.
     */
    private static void installTypedValueConverter() {
        try {
            // Registered before the probe, so an empty probe here still leaves the refetch hook in
            // place for later attempts.
            SpringTypedValueConverter.registerLazyRefetch(ApolloSpringConfigHelper::probeConversionService);
            Object cs = probeConversionService();
            if (cs != null) {
                SpringTypedValueConverter.install(cs);
                LogManager.info(LOG_TITLE,
                        "TypedValueConverter installed from " + cs.getClass().getName());
            } else {
                LogManager.warn(LOG_TITLE, "No ConversionService yet \u2014 TypedValueConverter stays in fallback (lazy-refetch armed)");
            }
        } catch (Throwable t) {
            // Throwable is caught so a failing converter setup never propagates into the caller's
            // bean-factory post-processing; getMessage may be null and is then logged as null.
            LogManager.warn(LOG_TITLE, "installTypedValueConverter failed: "
                    + t.getMessage() + " \u2014 fallback converter still available");
        }
    }

    /**
     * Cheap structural probe — does {@code candidate} look like a
     * {@code ConversionService}? Matches on method shape, not on class
     * identity, so implementations loaded by other classloaders are
     * accepted too.
     */
    private static boolean isConversionServiceLike(Object candidate) {
        // Precondition: candidate is non-null, which every caller checks first. getMethod also
        // finds public methods inherited from superclasses or interfaces, so a subclass of a
        // Spring implementation qualifies.
        try {
            Class<?> cls = candidate.getClass();
            cls.getMethod("canConvert", Class.class, Class.class);
            cls.getMethod("convert", Object.class, Class.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /** Returns Spring's ConversionService if reachable, otherwise null. */
    private static Object probeConversionService() {
        if (capturedBeanFactory == null)
            return null;

        // 1. The `conversionService` bean of the application context.
        try {
            // Only an application context is asked for the bean; the name check comes first so
            // getBean is not called for a missing bean, and a bean of the wrong shape falls
            // through to step 2.
            if (capturedBeanFactory instanceof org.springframework.context.ConfigurableApplicationContext) {
                org.springframework.context.ConfigurableApplicationContext ctx =
                        (org.springframework.context.ConfigurableApplicationContext) capturedBeanFactory;
                if (ctx.containsBean("conversionService")) {
                    Object bean = ctx.getBean("conversionService");
                    if (bean != null && isConversionServiceLike(bean)) {
                        return bean;
                    }
                }
            }
        } catch (Throwable ignored) {
            // fall through
        }

        // 2. BeanFactory's own getConversionService(). Duck-typed so we
        //    accept any Spring implementation across peer classloaders.
        try {
            // getMethod fails for a factory without a public getConversionService, and a null or
            // wrong-shaped result is skipped; both cases continue with step 3.
            Object cs = capturedBeanFactory.getClass()
                    .getMethod("getConversionService")
                    .invoke(capturedBeanFactory);
            if (cs != null && isConversionServiceLike(cs)) {
                return cs;
            }
        } catch (Throwable ignored) {
            // this BeanFactory doesn't expose the method reflectively; move on
        }

        // 3. Environment as last resort.
        try {
            // Any null along this path ends the search with null, which installTypedValueConverter
            // treats as staying in fallback.
            ConfigurableEnvironment env = getEnvironment();
            if (env == null) return null;
            Object cs = env.getConversionService();
            if (cs == null || !isConversionServiceLike(cs)) return null;
            return cs;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean hasSpringContext() {
        return capturedBeanFactory != null;
    }

    public static Map<String, Properties> getAllConfigsFromSpring() {
        if (!hasSpringContext()) {
            LogManager.info(LOG_TITLE, "No Spring context captured, skipping Spring config extraction");
            return Collections.emptyMap();
        }

        try {
            // The environment is read at call time, so sources present when this runs are scanned,
            // not those present at capture.
            ConfigurableEnvironment environment = getEnvironment();
            if (environment == null) {
                LogManager.warn(LOG_TITLE, "Failed to get ConfigurableEnvironment from BeanFactory");
                return Collections.emptyMap();
            }

            // Example: sources holding Configs for namespaces application and db yield keys
            // application and db. If two sources report the same namespace, the one visited later
            // overwrites the earlier entry, and a namespace whose properties are empty is left
            // out.
            Map<String, Properties> result = new HashMap<>();
            Iterable<PropertySource<?>> propertySources = environment.getPropertySources();

            LogManager.info(LOG_TITLE, "Scanning PropertySources for Apollo configs...");

            for (PropertySource<?> propertySource : propertySources) {
                extractConfigsFromPropertySource(propertySource, result);
            }

            LogManager.info(LOG_TITLE, "Spring Environment configs count: " + result.size());
            return result;

        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Failed to extract configs from Spring: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    static ConfigurableEnvironment getEnvironment() {
        try {
            // An application context exposes its Environment directly. A bean factory has no
            // getEnvironment: it is asked for its "environment" bean, then through a public
            // getEnvironment method, and a result that is not a ConfigurableEnvironment yields
            // null.
            if (capturedBeanFactory instanceof org.springframework.context.ConfigurableApplicationContext) {
                org.springframework.context.ConfigurableApplicationContext context =
                    (org.springframework.context.ConfigurableApplicationContext) capturedBeanFactory;
                return context.getEnvironment();
            }
            if (capturedBeanFactory instanceof org.springframework.beans.factory.BeanFactory
                    && ((org.springframework.beans.factory.BeanFactory) capturedBeanFactory).containsBean("environment")) {
                Object environment = ((org.springframework.beans.factory.BeanFactory) capturedBeanFactory).getBean("environment");
                if (environment instanceof ConfigurableEnvironment) {
                    return (ConfigurableEnvironment) environment;
                }
            }

            // Also reached when the environment bean is missing or not a ConfigurableEnvironment;
            // a factory without a usable public getEnvironment ends in null either through the
            // type check below or through the catch.
            Object environment = ReflectUtil.getFieldOrInvokeMethod(
                    () -> capturedBeanFactory.getClass().getMethod("getEnvironment"),
                    capturedBeanFactory);
            if (environment instanceof ConfigurableEnvironment) {
                return (ConfigurableEnvironment) environment;
            }

            LogManager.warn(LOG_TITLE, "BeanFactory does not provide ConfigurableEnvironment");
            return null;
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error getting environment: " + e.getMessage());
            return null;
        }
    }

    private static void extractConfigsFromPropertySource(PropertySource<?> propertySource, Map<String, Properties> result) {
        if (propertySource == null) {
            return;
        }

        String propertySourceName = propertySource.getName();
        LogManager.info(LOG_TITLE, "  Scanning PropertySource: " + propertySourceName);

        // The Apollo composite and any other composite are unpacked the same way; this branch
        // differs only in its log line. Recursion handles composites nested at any depth, and
        // sources that are neither composite nor matched are ignored.
        if (APOLLO_PROPERTY_SOURCES_NAME.equals(propertySourceName) && propertySource instanceof CompositePropertySource) {
            LogManager.info(LOG_TITLE, "  Found ApolloPropertySources, extracting nested sources...");
            CompositePropertySource composite = (CompositePropertySource) propertySource;
            for (PropertySource<?> nestedSource : composite.getPropertySources()) {
                extractConfigsFromPropertySource(nestedSource, result);
            }
        } else if (propertySource instanceof CompositePropertySource) {
            CompositePropertySource composite = (CompositePropertySource) propertySource;
            for (PropertySource<?> nestedSource : composite.getPropertySources()) {
                extractConfigsFromPropertySource(nestedSource, result);
            }
        } else if (isConfigPropertySource(propertySource)) {
            LogManager.info(LOG_TITLE, "  Found ConfigPropertySource: " + propertySourceName);
            extractConfigFromPropertySource(propertySource, result);
        }
    }

    private static boolean isConfigPropertySource(PropertySource<?> propertySource) {
        String className = propertySource.getClass().getName();
        // The substring test already covers the exact name, so any class whose name contains
        // ConfigPropertySource is accepted, for example one named CachedConfigPropertySource; its
        // source must still be a Config to be used.
        boolean isMatch = className.equals(CONFIG_PROPERTY_SOURCE_NAME) ||
               className.contains("ConfigPropertySource");
        if (isMatch) {
            LogManager.info(LOG_TITLE, "    Matched ConfigPropertySource: " + className);
        }
        return isMatch;
    }

    private static void extractConfigFromPropertySource(PropertySource<?> propertySource, Map<String, Properties> result) {
        try {
            Object source = propertySource.getSource();

            // instanceof also rejects a null source, which is reported as null.
            if (!(source instanceof Config)) {
                LogManager.warn(LOG_TITLE, "    PropertySource source is not a Config instance: " + (source != null ? source.getClass().getName() : "null"));
                return;
            }

            Config config = (Config) source;
            String namespace = getNamespace(config);

            if (namespace == null) {
                LogManager.warn(LOG_TITLE, "    Failed to get namespace from Config");
                return;
            }

            Properties properties = getConfigProperties(config);

            // An empty or unreadable property set is not stored, so that namespace is absent from
            // the result instead of mapping to an empty Properties.
            if (properties != null && !properties.isEmpty()) {
                result.put(namespace, properties);
                LogManager.info(LOG_TITLE, "    Extracted config for namespace: " + namespace + ", properties count: " + properties.size());
            } else {
                LogManager.info(LOG_TITLE, "    Config properties is empty for namespace: " + namespace);
            }

        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "    Failed to extract config from PropertySource: " + e.getMessage());
        }
    }

    private static String getNamespace(Config config) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses. The
            // public getNamespace method is tried only when the field route returns something
            // other than a String; a throw from either route ends in null through the catch.
            Object namespace = ReflectUtil.getFieldOrInvokeMethod(
                    () -> config.getClass().getDeclaredField("m_namespace"),
                    config);

            if (namespace instanceof String) {
                return (String) namespace;
            }

            Object namespaceMethod = ReflectUtil.getFieldOrInvokeMethod(
                    () -> config.getClass().getMethod("getNamespace"),
                    config);
            if (namespaceMethod instanceof String) {
                return (String) namespaceMethod;
            }
            return null;
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "      Error getting namespace: " + e.getMessage());
            return null;
        }
    }

    private static Properties getConfigProperties(Config config) {
        try {
            Object configProperties = ReflectUtil.getFieldOrInvokeMethod(
                    () -> config.getClass().getDeclaredField("m_configProperties"),
                    config);

            // The field may hold the Properties directly or wrapped in an AtomicReference; for the
            // wrapper, whatever it holds at this moment is returned, which can be null and is then
            // skipped by the caller.
            if (configProperties instanceof AtomicReference) {
                AtomicReference<Properties> propertiesRef = (AtomicReference<Properties>) configProperties;
                return propertiesRef.get();
            } else if (configProperties instanceof Properties) {
                return (Properties) configProperties;
            } else {
                LogManager.warn(LOG_TITLE, "      m_configProperties is not AtomicReference or Properties: " + (configProperties != null ? configProperties.getClass().getName() : "null"));
                return null;
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "      Error getting config properties: " + e.getMessage());
            return null;
        }
    }

}
