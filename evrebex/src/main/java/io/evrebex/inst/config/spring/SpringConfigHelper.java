package io.evrebex.inst.config.spring;

import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.ConstructionFieldTracker;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Central helper for Spring configuration record/replay.
 *
 * <h3>Initialization model</h3>
 * The app's {@code ApplicationContext} is handed to {@link #captureContext(Object)}. Record and
 * replay do nothing until a context has been captured.
 *
 * <h3>Record</h3>
 * {@link #recordAllConfigs()} snapshots the entire {@code org.springframework.core.env.Environment}
 * into a {@link java.util.Properties} object and stores it via {@link SpringConfigExtractor}.
 *
 * <h3>Replay</h3>
 * {@link #replayConfigs(java.util.function.Supplier, java.util.function.Supplier)} reads recorded
 * properties and injects a highest-priority {@code MapPropertySource} into the Environment, then
 * refreshes all beans with {@code @Value} and {@code @ConfigurationProperties} fields.
 *
 * <p>All Spring API calls use reflection so this class compiles without Spring on the classpath.</p>
 */
public class SpringConfigHelper {

    private static final String LOG_TITLE = "sp.spring.config";

    /**
     * The add, replace, remove and skip steps all match the replay source by this one name.
     */
    private static final String REPLAY_PROPERTY_SOURCE_NAME = "sp-replay-spring-config";
    /**
     * Record and replay look up data by these keys. Changing one means earlier recordings are no
     * longer found on replay.
     */
    private static final String CONFIG_KEY = "spring:environment";
    private static final String POSTCONSTRUCT_CONFIG_KEY = "spring:postConstruct";

    /**
     * The captured ApplicationContext.
     * Stored as Object to avoid compile-time dependency on Spring.
     */
    private static volatile Object capturedContext;

    // ---- Context capture ----

    /**
     * Stores the ApplicationContext and scans its beans for construction fields and
     * static field / enum mappings.
     */
    public static void captureContext(Object context) {
        if (context == null) return;
        // Stored before the scans so getBeanFactory below finds it. Null is ignored and leaves any
        // earlier context in place.
        capturedContext = context;
        LogManager.info(LOG_TITLE, "Captured ApplicationContext: " + context.getClass().getName());

        Object beanFactory = getBeanFactory();
        try {
            // Each scan group has its own catch, so a failure is logged without undoing the
            // capture. In the second group, a failure in captureValueMethods also skips
            // scanRelationships.
            ConstructionFieldTracker.scanBeans(beanFactory);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error scanning construction fields: " + e.getMessage());
        }

        // Build the static field / enum mappings used to refresh stale JVM globals.
        try {
            StaticFieldValueRefresher.captureValueMethods(beanFactory);
            EnumStaticFieldRebinder.scanRelationships(beanFactory);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error scanning static field / enum mappings: " + e.getMessage());
        }
    }

    /**
     * Returns true if the ApplicationContext has been captured.
     */
    public static boolean hasContext() {
        return capturedContext != null;
    }

    // ---- Record ----

    /**
     * Snapshot all PropertySources and record their merged properties.
     */
    public static void recordAllConfigs() {
        if (!hasContext()) return;

        if (!SpringConfigExtractor.needRecord()) {
            return;
        }

        SpringConfigExtractor extractor = SpringConfigExtractor.tryCreateExtractor();
        if (extractor == null) return;

        try {
            Properties allProps = snapshotEnvironment();
            // An empty snapshot records nothing, including the PostConstruct properties below.
            if (allProps == null || allProps.isEmpty()) return;

            extractor.record(CONFIG_KEY, allProps);
            LogManager.info(LOG_TITLE, "Recorded " + allProps.size() + " Spring config properties");

            // Also record properties used by @PostConstruct methods
            if (PostConstructEnvTracker.hasTrackedAccesses()) {
                Properties postConstructProps = PostConstructEnvTracker.getTrackedProperties();
                extractor.record(POSTCONSTRUCT_CONFIG_KEY, postConstructProps);
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error recording Spring configs: " + e.getMessage());
        }
    }

    /**
     * Snapshot the entire Environment's PropertySources into a single Properties object.
     */
    private static Properties snapshotEnvironment() {
        try {
            Object env = getEnvironment();
            if (env == null) return null;

            // Environments without getPropertySources fail here, the snapshot returns null, and
            // nothing is recorded.
            Method getPropertySourcesMethod = env.getClass().getMethod("getPropertySources");
            Object propertySources = getPropertySourcesMethod.invoke(env);

            // getProperty(String) resolves values through the Environment, expanding ${...} placeholders
            Method getPropertyMethod = env.getClass().getMethod("getProperty", String.class);

            Properties allProps = new Properties();

            // Iterate PropertySources in order (first = highest priority in Spring);
            // keys already present are kept, so the highest-priority source wins
            for (Object propertySource : (Iterable<?>) propertySources) {
                if (shouldSkip(propertySource)) continue;
                extractProperties(propertySource, env, getPropertyMethod, allProps);
            }

            return allProps;
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error snapshotting Environment: " + e.getMessage());
            return null;
        }
    }

    /**
     * Check if a PropertySource should be skipped (system sources, our replay source).
     */
    private static boolean shouldSkip(Object propertySource) {
        try {
            Method getNameMethod = propertySource.getClass().getMethod("getName");
            String name = (String) getNameMethod.invoke(propertySource);
            // Sources without a name are skipped. The checks below match by prefix or substring,
            // so any name merely containing "ConfigPropertySource" is dropped too. Excluding the
            // replay source keeps replayed values out of a new recording.
            if (name == null) return true;
            // Skip system properties and environment variables
            if (name.startsWith("systemProperties") || name.startsWith("systemEnvironment")) return true;
            // Skip Apollo sources
            if (name.contains("Apollo") || name.contains("ConfigPropertySource")) return true;
            // Skip random
            if (name.startsWith("random")) return true;
            // Skip ourselves
            if (name.equals(REPLAY_PROPERTY_SOURCE_NAME)) return true;
            return false;
        } catch (Throwable e) {
            // A source whose name cannot be read is skipped, so it never adds keys.
            return true;
        }
    }

    /**
     * Extract properties from a PropertySource into the target Properties object.
     * For CompositePropertySource, recurses into children.
     */
    private static void extractProperties(Object propertySource, Object env, Method getPropertyMethod,
                                           Properties allProps) {
        try {
            String className = propertySource.getClass().getName();

            // Handle CompositePropertySource — recurse into children
            if (className.contains("CompositePropertySource")) {
                // Composites are detected by class name, so any class whose name contains
                // "CompositePropertySource" takes this path. Children are filtered by shouldSkip
                // like top-level sources, and a failure here drops the rest of the composite
                // without logging.
                try {
                    Method getSourcesMethod = propertySource.getClass().getMethod("getPropertySources");
                    Collection<?> nested = (Collection<?>) getSourcesMethod.invoke(propertySource);
                    for (Object nestedPs : nested) {
                        if (!shouldSkip(nestedPs)) {
                            extractProperties(nestedPs, env, getPropertyMethod, allProps);
                        }
                    }
                } catch (Throwable e) {
                    // Skip composite if we can't recurse
                }
                // The composite's own getPropertyNames is never used; its keys come only from its
                // children.
                return;
            }

            // Handle EnumerablePropertySource
            try {
                // Only NoSuchMethodException is caught here. If getPropertyNames exists but
                // throws, the outer catch logs it and this source adds no keys.
                Method getPropertyNamesMethod = propertySource.getClass().getMethod("getPropertyNames");
                String[] propertyNames = (String[]) getPropertyNamesMethod.invoke(propertySource);
                if (propertyNames != null) {
                    for (String key : propertyNames) {
                        if (!allProps.containsKey(key)) {
                            // Resolve the value through Environment to expand ${} placeholders
                            try {
                                // The value comes from the whole Environment, not from this
                                // source. A key listed here may therefore carry the value of a
                                // higher source that shouldSkip filtered out, with placeholders
                                // already expanded.
                                Object value = getPropertyMethod.invoke(env, key);
                                if (value != null) {
                                    allProps.put(key, String.valueOf(value));
                                }
                            } catch (Throwable e) {
                                // Skip properties that can't be resolved
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                // Not an EnumerablePropertySource — skip
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error extracting properties from " +
                    propertySource.getClass().getName() + ": " + e.getMessage());
        }
    }

    // ---- Replay ----

    /**
     * Read recorded Spring config, inject a MapPropertySource at highest priority,
     * and refresh all beans.
     */
    public static void replayConfigs(Supplier<String> recordIdSupplier,
                                      Supplier<String> versionSupplier) {
        if (!hasContext()) return;

        String recordId = recordIdSupplier.get();
        // A missing record id returns before any state change, and the version supplier is then
        // never called.
        if (recordId == null || recordId.isEmpty()) return;
        String configVersion = versionSupplier.get();

        // Replay state is updated before the version check. An empty version still records the new
        // record id but injects nothing.
        SpringConfigExtractor.updateReplayState(recordId, configVersion);

        if (configVersion == null || configVersion.isEmpty()) return;

        replayFromStorage();
    }

    /**
     * Load recorded config from storage, inject as highest-priority PropertySource,
     * and trigger refresh pipeline.
     */
    private static void replayFromStorage() {
        try {
            Properties recorded = SpringConfigExtractor.replay(CONFIG_KEY);
            if (recorded == null || recorded.isEmpty()) {
                LogManager.info(LOG_TITLE, "No recorded Spring config found for replay");
                return;
            }

            Object env = getEnvironment();
            if (env == null) {
                LogManager.warn(LOG_TITLE, "Cannot get Environment for replay");
                return;
            }

            Method getPropertySourcesMethod = env.getClass().getMethod("getPropertySources");
            Object mutableSources = getPropertySourcesMethod.invoke(env);

            // Build MapPropertySource with recorded values (as raw config key-value pairs)
            Map<String, Object> map = new HashMap<>();
            // stringPropertyNames keeps only entries whose key and value are both Strings, so
            // other entries are dropped.
            for (String key : recorded.stringPropertyNames()) {
                map.put(key, recorded.getProperty(key));
            }

            // Spring classes are loaded through the context class loader when present, else
            // through this class's own loader, because this class does not link against Spring.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = SpringConfigHelper.class.getClassLoader();
            Class<?> mapPsClass = cl.loadClass("org.springframework.core.env.MapPropertySource");
            Object replaySource = mapPsClass.getConstructor(String.class, Map.class)
                    .newInstance(REPLAY_PROPERTY_SOURCE_NAME, map);

            // Check if already exists (replay called again) — use replace, else addFirst
            Method containsMethod = mutableSources.getClass().getMethod("contains", String.class);
            // A repeated replay replaces the existing source in place and keeps its position. Only
            // the first injection uses addFirst, which puts it ahead of every other source. Either
            // way, at most one source with this name exists.
            boolean exists = (boolean) containsMethod.invoke(mutableSources, REPLAY_PROPERTY_SOURCE_NAME);
            if (exists) {
                Class<?> psBaseClass = cl.loadClass("org.springframework.core.env.PropertySource");
                Method replaceMethod = mutableSources.getClass().getMethod("replace", String.class, psBaseClass);
                replaceMethod.invoke(mutableSources, REPLAY_PROPERTY_SOURCE_NAME, replaySource);
            } else {
                Class<?> psBaseClass = cl.loadClass("org.springframework.core.env.PropertySource");
                Method addFirstMethod = mutableSources.getClass().getMethod("addFirst", psBaseClass);
                addFirstMethod.invoke(mutableSources, replaySource);
            }

            LogManager.info(LOG_TITLE, "Injected replay PropertySource with " + recorded.size() + " properties");

            // Load PostConstruct tracked properties
            Properties postConstructProps = SpringConfigExtractor.replay(POSTCONSTRUCT_CONFIG_KEY);
            // These are loaded before refreshBeans below, which applies them through
            // PostConstructEnvTracker.
            if (postConstructProps != null && !postConstructProps.isEmpty()) {
                PostConstructEnvTracker.loadTrackedProperties(postConstructProps);
                LogManager.info(LOG_TITLE, "Loaded " + postConstructProps.size() + " PostConstruct tracked properties for replay");
            }

            // Now refresh all beans
            refreshBeans();
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error replaying Spring configs: " + e.getMessage());
        }
    }

    /**
     * Restore real configs: remove replay PropertySource and refresh beans.
     */
    public static void restoreRealConfigs() {
        try {
            Object env = getEnvironment();
            // Without a captured context getEnvironment returns null, so this returns early. Beans
            // are refreshed even when no replay source was present.
            if (env == null) return;

            Method getPropertySourcesMethod = env.getClass().getMethod("getPropertySources");
            Object mutableSources = getPropertySourcesMethod.invoke(env);

            // Check if replay source exists, remove it
            Method containsMethod = mutableSources.getClass().getMethod("contains", String.class);
            boolean exists = (boolean) containsMethod.invoke(mutableSources, REPLAY_PROPERTY_SOURCE_NAME);
            if (exists) {
                Method removeMethod = mutableSources.getClass().getMethod("remove", String.class);
                removeMethod.invoke(mutableSources, REPLAY_PROPERTY_SOURCE_NAME);
                LogManager.info(LOG_TITLE, "Removed replay PropertySource, restoring real configs");
            }

            // Refresh beans with real config
            refreshBeans();
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error restoring real Spring configs: " + e.getMessage());
        }
    }

    // ---- Bean refresh pipeline ----

    /**
     * Refresh all beans with @Value and @ConfigurationProperties fields using the current Environment.
     */
    static void refreshBeans() {
        Object beanFactory = getBeanFactory();
        if (beanFactory == null) {
            LogManager.warn(LOG_TITLE, "No BeanFactory available, skipping bean refresh");
            return;
        }

        // May be null. The @Value and @ConfigurationProperties steps then do nothing, while the
        // tracker and static steps still receive the null.
        Object environment = getEnvironmentFromBeanFactory(beanFactory);

        // Execute refresh pipeline
        refreshValueAnnotations(beanFactory, environment);

        rebindConfigurationProperties(beanFactory, environment);

        // Apply loaded property values to @PostConstruct-tracked fields on beans
        PostConstructEnvTracker.applyLoadedValues(beanFactory, environment);

        // Refresh beans that read tracked properties during initialization
        PostConstructEnvTracker.refreshTrackedBeans(beanFactory, environment);

        try {
            // These three steps share one try, so a failure in any of them skips the ones after
            // it.
            EnumStaticFieldRebinder.rescanIfNeeded(beanFactory);
            // Refresh static fields first, then let the enum rebinder's replay values win
            StaticFieldValueRefresher.refresh(beanFactory, environment);
            EnumStaticFieldRebinder.applyReplayValues(beanFactory);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Static field / enum refresh error: " + e.getMessage());
        }
    }

    /**
     * Re-resolve all @Value fields on all beans using the current Environment.
     */
    private static void refreshValueAnnotations(Object beanFactory, Object environment) {
        if (environment == null) return;

        try {
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);

            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);

            Method resolveMethod = environment.getClass().getMethod("resolveRequiredPlaceholders", String.class);

            int refreshedCount = 0;
            for (String name : beanNames) {
                try {
                    // Only singletons are refreshed, since getBean on a prototype returns a new
                    // instance rather than one already in use. Each bean has its own catch, so one
                    // failure does not stop the loop.
                    if (!(boolean) isSingletonMethod.invoke(beanFactory, name)) continue;
                    Object bean = getBeanMethod.invoke(beanFactory, name);
                    if (bean == null) continue;

                    refreshedCount += refreshValueFields(bean, environment, resolveMethod);
                } catch (Throwable e) {
                    // Skip beans that fail - don't break the whole refresh
                }
            }

            if (refreshedCount > 0) {
                LogManager.info(LOG_TITLE, "Refreshed " + refreshedCount + " @Value fields");
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "@Value refresh error: " + e.getMessage());
        }
    }

    /**
     * Refresh @Value fields on a single bean instance.
     */
    private static int refreshValueFields(Object bean, Object environment, Method resolveMethod) {
        int count = 0;
        Class<?> current = bean.getClass();
        // Walks up to but excluding Object, so @Value fields declared in superclasses are
        // refreshed on the same instance.
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    String expression = getValueAnnotationExpression(field);
                    if (expression == null) continue;

                    // Plain expressions are resolved as-is; SpEL (#{...}) yields its inner ${...}
                    // placeholder, or null if it has none
                    String resolveTarget = extractResolvable(expression);
                    if (resolveTarget == null) continue;

                    // resolveRequiredPlaceholders throws when a placeholder has no value and no
                    // default. The catch below then leaves the field unchanged.
                    String resolved = (String) resolveMethod.invoke(environment, resolveTarget);
                    // Convert resolved string to the target field type (supports Collections, arrays, primitives)
                    Object converted = convertToFieldType(resolved, field);
                    // A null result means the field type is unsupported, and the field is kept.
                    // Parse errors such as NumberFormatException reach the catch below and also
                    // keep the old value.
                    if (converted != null) {
                        field.setAccessible(true);
                        Object oldValue = field.get(bean);
                        // deepEquals compares arrays by content, so an unchanged array is neither
                        // rewritten nor counted.
                        if (!Objects.deepEquals(converted, oldValue)) {
                            field.set(bean, converted);
                            count++;
                        }
                    }
                } catch (Throwable e) {
                    // Skip fields that can't be refreshed
                }
            }
            current = current.getSuperclass();
        }
        return count;
    }

    /**
     * Get the @Value annotation's expression string from a field, or null if not annotated.
     */
    private static String getValueAnnotationExpression(Field field) {
        return getValueAnnotationExpression((AnnotatedElement) field);
    }

    /**
     * Get the {@code @Value} (or Nacos {@code @NacosValue}) expression from any annotated element,
     * or null if it has neither annotation.
     */
    static String getValueAnnotationExpression(AnnotatedElement element) {
        // The first @Value or @NacosValue found is used. If its value cannot be read, the result
        // is null and the element is treated as unannotated.
        for (Annotation annotation : element.getAnnotations()) {
            String annotationType = annotation.annotationType().getName();
            if ("org.springframework.beans.factory.annotation.Value".equals(annotationType)
                    || "com.alibaba.nacos.api.config.annotation.NacosValue".equals(annotationType)) {
                try {
                    Method valueMethod = annotation.annotationType().getMethod("value");
                    return (String) valueMethod.invoke(annotation);
                } catch (Throwable e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Extract the part of a @Value expression that can be resolved against the Environment.
     *
     * <table>
     *   <tr><td>Non-SpEL expression</td><td>Returned unchanged</td></tr>
     *   <tr><td>{@code #{...}} that only wraps one {@code ${...}}, optionally quoted or split on
     *     commas</td><td>That placeholder (nested {@code ${}} in defaults handled by brace
     *     matching)</td></tr>
     *   <tr><td>Any other {@code #{...}}, or malformed</td><td>Return null (skip)</td></tr>
     * </table>
     */
    static String extractResolvable(String expression) {
        // Anything not starting with "#{" is returned whole, so literal text and several
        // placeholders are resolved together. SpEL is narrowed to its ${...} only where it computes
        // nothing else, since the rest of the SpEL is not evaluated.
        if (!expression.startsWith("#{")) {
            return expression;
        }

        // Extract ${placeholder} inside the SpEL with brace matching (handles ${key:${default}})
        int start = expression.indexOf("${");
        if (start < 0) return null; // SpEL without placeholder — nothing to resolve

        // Depth starts at 1 for the opening "${" at start. Both "${" and a bare "{" raise it and
        // every "}" lowers it, so the loop stops just past the brace that closes the first
        // placeholder. Example: "#{'${a.b:x}'}" has start 3 and stops with i at 11, giving
        // "${a.b:x}". For "${k:${d}}" depth reaches 2, so both closing braces are needed.
        int depth = 1;
        int i = start + 2;
        while (i < expression.length() && depth > 0) {
            char c = expression.charAt(i);
            if (c == '$' && i + 1 < expression.length() && expression.charAt(i + 1) == '{') {
                depth++;
                i += 2;
            } else if (c == '{') {
                depth++;
                i++;
            } else if (c == '}') {
                depth--;
                i++; // consume the closing brace
            } else {
                i++;
            }
        }

        // Depth above zero means the text ended before the first placeholder closed. Such
        // expressions are skipped rather than resolved partially.
        if (depth == 0) {
            String prefix = expression.substring(0, start);
            String suffix = expression.substring(i);
            if (prefix.equals("#{") && suffix.equals("}")) return expression.substring(start, i);
            if (prefix.equals("#{'") && (suffix.equals("'}") || suffix.equals("'.split(',')}"))) {
                return expression.substring(start, i);
            }
        }
        return null; // Malformed, or SpEL that computes on the placeholder
    }

    /**
     * Rebind all @ConfigurationProperties beans using Spring Boot's binding API.
     * Uses reflection so this compiles without Spring Boot on the classpath.
     */
    private static void rebindConfigurationProperties(Object beanFactory, Object environment) {
        if (environment == null) return;

        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = SpringConfigHelper.class.getClassLoader();

            // Spring Boot binding API
            Class<?> binderClass = cl.loadClass("org.springframework.boot.context.properties.bind.Binder");
            Class<?> bindableClass = cl.loadClass("org.springframework.boot.context.properties.bind.Bindable");
            Class<?> envClass = cl.loadClass("org.springframework.core.env.Environment");

            Method getBinderMethod = binderClass.getMethod("get", envClass);
            Object binder = getBinderMethod.invoke(null, environment);

            Method ofInstanceMethod = bindableClass.getMethod("ofInstance", Object.class);
            Method bindMethod = binderClass.getMethod("bind", String.class, bindableClass);

            // Get all beans and find @ConfigurationProperties ones
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);

            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);

            int rebound = 0;
            for (String name : beanNames) {
                try {
                    if (!(boolean) isSingletonMethod.invoke(beanFactory, name)) continue;
                    Object bean = getBeanMethod.invoke(beanFactory, name);
                    if (bean == null) continue;

                    // Check if bean has @ConfigurationProperties annotation
                    String prefix = extractConfigPropertiesPrefix(bean);
                    if (prefix == null) continue;

                    // ofInstance binds into the existing bean instead of creating a new one, so
                    // references held elsewhere see the new values.
                    Object bindable = ofInstanceMethod.invoke(null, bean);
                    bindMethod.invoke(binder, prefix, bindable);
                    rebound++;
                } catch (Throwable e) {
                    // Skip individual beans
                }
            }
            if (rebound > 0) {
                LogManager.info(LOG_TITLE, "Rebound " + rebound + " @ConfigurationProperties beans");
            }
        } catch (ClassNotFoundException e) {
            // Spring Boot Binder API not available — this is OK for plain Spring apps
            LogManager.info(LOG_TITLE, "Spring Boot Binder API not available, skipping @ConfigurationProperties rebind");
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "@ConfigurationProperties rebind error: " + e.getMessage());
        }
    }

    /**
     * Extract the prefix from @ConfigurationProperties annotation on a bean's class.
     * Returns null if the class doesn't have the annotation.
     */
    private static String extractConfigPropertiesPrefix(Object bean) {
        try {
            for (Annotation annotation : bean.getClass().getAnnotations()) {
                if ("org.springframework.boot.context.properties.ConfigurationProperties"
                        .equals(annotation.annotationType().getName())) {
                    // Try "prefix" attribute first
                    Method prefixMethod = annotation.annotationType().getMethod("prefix");
                    String prefix = (String) prefixMethod.invoke(annotation);
                    // prefix wins over value. If both are empty the bean is skipped, since there
                    // is nothing to bind under.
                    if (prefix != null && !prefix.isEmpty()) return prefix;

                    // Fall back to "value" attribute
                    Method valueMethod = annotation.annotationType().getMethod("value");
                    String value = (String) valueMethod.invoke(annotation);
                    if (value != null && !value.isEmpty()) return value;

                    return null; // Has annotation but no prefix
                }
            }
        } catch (Throwable e) {
            // Skip
        }
        return null;
    }

    /**
     * Re-invoke @PostConstruct methods on singleton beans.
     */
    private static void reinvokePostConstruct(Object beanFactory) {
        // Look for both javax.annotation.PostConstruct and jakarta.annotation.PostConstruct
        String[] postConstructAnnotations = {
                "jakarta.annotation.PostConstruct",
                "javax.annotation.PostConstruct"
        };

        try {
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);

            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);

            for (String name : beanNames) {
                try {
                    if (!(boolean) isSingletonMethod.invoke(beanFactory, name)) continue;
                    Object bean = getBeanMethod.invoke(beanFactory, name);
                    if (bean == null) continue;

                    // Find and invoke @PostConstruct methods
                    Class<?> current = bean.getClass();
                    while (current != null && current != Object.class) {
                        for (Method method : current.getDeclaredMethods()) {
                            if (method.getParameterCount() != 0) continue;
                            for (Annotation annotation : method.getAnnotations()) {
                                String annotationName = annotation.annotationType().getName();
                                for (String targetAnnotation : postConstructAnnotations) {
                                    if (targetAnnotation.equals(annotationName)) {
                                        method.setAccessible(true);
                                        method.invoke(bean);
                                    }
                                }
                            }
                        }
                        current = current.getSuperclass();
                    }
                } catch (Throwable e) {
                    // Skip beans that fail — don't break pipeline
                }
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "@PostConstruct refresh error: " + e.getMessage());
        }
    }

    // ---- Spring API access via reflection ----

    private static Object getEnvironment() {
        if (capturedContext == null) return null;
        try {
            Method getEnvMethod = capturedContext.getClass().getMethod("getEnvironment");
            return getEnvMethod.invoke(capturedContext);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error getting Environment from context: " + e.getMessage());
            return null;
        }
    }

    private static Object getBeanFactory() {
        if (capturedContext == null) return null;
        try {
            Method method = capturedContext.getClass().getMethod("getBeanFactory");
            return method.invoke(capturedContext);
        } catch (Throwable e) {
            // A context without a usable getBeanFactory is used as the bean factory itself, and
            // later calls such as getBeanDefinitionNames then run against the context. With a
            // context captured, this never returns null.
            return capturedContext;
        }
    }

    private static Object getEnvironmentFromBeanFactory(Object beanFactory) {
        try {
            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Object env = getBeanMethod.invoke(beanFactory, "environment");
            // The class-name check keeps an unrelated bean named "environment" from being used.
            // Otherwise the context's own Environment is used.
            if (env != null && env.getClass().getName().contains("Environment")) {
                return env;
            }
        } catch (Throwable e) {
            // Fall through
        }
        return getEnvironment();
    }

    // ---- Type conversion ----

    /**
     * Convert a resolved property string to the target field's declared type.
     * Supports primitives, Strings, Collections, arrays, and Maps using generic type info.
     *
     * @return converted value, or null if conversion is not supported
     */
    private static Object convertToFieldType(String value, Field field) {
        if (value == null) return null;
        Class<?> targetType = field.getType();

        // 1. Scalar types: String, int, long, boolean, etc.
        Object scalar = convertToType(value, targetType);
        if (scalar != null) return scalar;

        // 2. Collection types: List, Set
        if (List.class.isAssignableFrom(targetType)) {
            return convertCollection(value, field, false);
        }
        if (Set.class.isAssignableFrom(targetType)) {
            return convertCollection(value, field, true);
        }

        // 3. Array types: String[], int[], etc.
        if (targetType.isArray()) {
            return convertArray(value, targetType.getComponentType());
        }

        // 4. Map types: Map<K, V>
        if (Map.class.isAssignableFrom(targetType)) {
            return convertMap(value, field);
        }

        return null;
    }

    /**
     * Convert a string value to the specified Java type.
     *
     * @return converted value, or null if type is not supported
     */
    static Object convertToType(String value, Class<?> targetType) {
        if (value == null) return null;
        if (targetType == String.class || targetType == CharSequence.class || targetType == Object.class) {
            return value;
        }
        if (targetType == int.class || targetType == Integer.class) {
            return Integer.parseInt(value);
        }
        if (targetType == long.class || targetType == Long.class) {
            return Long.parseLong(value);
        }
        if (targetType == boolean.class || targetType == Boolean.class) {
            // parseBoolean gives false for anything but a case-insensitive "true", so a typo
            // yields false instead of an error.
            return Boolean.parseBoolean(value);
        }
        if (targetType == double.class || targetType == Double.class) {
            return Double.parseDouble(value);
        }
        if (targetType == float.class || targetType == Float.class) {
            return Float.parseFloat(value);
        }
        if (targetType == short.class || targetType == Short.class) {
            return Short.parseShort(value);
        }
        if (targetType == byte.class || targetType == Byte.class) {
            return Byte.parseByte(value);
        }
        if (targetType == char.class || targetType == Character.class) {
            // Only the first character is kept. An empty string yields null, which leaves the
            // field unchanged.
            return value.isEmpty() ? null : Character.valueOf(value.charAt(0));
        }
        return null;
    }

    /**
     * Extract the generic element type argument from a field's parameterized type.
     * E.g., for {@code List<String>} field {@code list}, returns {@code String.class}.
     * For {@code Map<String,String>} key (idx=0) or value (idx=1).
     *
     * @param field the field to inspect
     * @param typeIndex the type argument index (0 for first generic param, 1 for second)
     * @return the Class of the generic type argument, or String.class if not found
     */
    private static Class<?> getGenericElementType(Field field, int typeIndex) {
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            // Wildcards, type variables and nested generics are not Class instances and fall back
            // to String.class. This covers List<? extends Number> and List<List<String>>.
            if (args.length > typeIndex && args[typeIndex] instanceof Class) {
                return (Class<?>) args[typeIndex];
            }
        }
        return String.class; // default fallback
    }

    /**
     * Convert a comma-separated string to a List or Set.
     * Elements are split by comma and each trimmed element is converted to the
     * generic type argument of the collection field.
     */
    private static Object convertCollection(String value, Field field, boolean asSet) {
        if (value.isEmpty()) {
            // The empty collections returned here are immutable.
            return asSet ? Collections.emptySet() : Collections.emptyList();
        }
        Class<?> elementType = getGenericElementType(field, 0);
        // The -1 limit keeps empty and trailing parts. Empty parts become "" for String elements
        // and are dropped for other types. "a,,b" as List<String> gives [a, "", b], but "1,,2" as
        // List<Integer> gives [1, 2]. A Set also drops duplicates and keeps first-seen order.
        String[] parts = value.split(",", -1);
        Collection<Object> result = asSet ? new LinkedHashSet<>(parts.length) : new ArrayList<>(parts.length);
        for (String part : parts) {
            Object converted = convertScalar(part.trim(), elementType);
            if (converted != null) {
                result.add(converted);
            }
        }
        return asSet ? result : new ArrayList<>(result);
    }

    /**
     * Convert a comma-separated string to an array.
     */
    private static Object convertArray(String value, Class<?> componentType) {
        if (value.isEmpty()) {
            return Array.newInstance(componentType, 0);
        }
        String[] parts = value.split(",", -1);
        // The array has one slot per part, and an empty part leaves its slot at the default:
        // "1,,3" into int[] gives {1, 0, 3}. For component types convertScalar does not handle,
        // it throws, so the field is skipped.
        Object array = Array.newInstance(componentType, parts.length);
        for (int i = 0; i < parts.length; i++) {
            Object converted = convertScalar(parts[i].trim(), componentType);
            if (converted != null) {
                Array.set(array, i, converted);
            }
        }
        return array;
    }

    /**
     * Convert a comma-separated key-value string to a Map.
     * Format: "key1:val1,key2:val2" — pairs split by comma, key/value split by colon or equals.
     * Quoted keys/values (e.g., {@code 'key-a':'value-a'}) have quotes stripped.
     */
    private static Object convertMap(String value, Field field) {
        if (value.isEmpty()) {
            return Collections.emptyMap();
        }
        // Handle maps wrapped in braces: {key:val}
        String s = value.trim();
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        if (s.isEmpty()) {
            return Collections.emptyMap();
        }

        Class<?> keyType = getGenericElementType(field, 0);
        Class<?> valType = getGenericElementType(field, 1);
        Map<Object, Object> map = new LinkedHashMap<>();
        for (String entry : s.split(",", -1)) {
            // The first ':' splits the pair, so a key containing ':' is split inside the key. '='
            // is used only when there is no ':'. A leading separator or no separator drops the
            // entry. Example: "{a:1, b=2}" for Map<String,Integer> gives {a=1, b=2}. Commas always
            // separate entries, and an empty value becomes null for non-String value types.
            int sep = entry.indexOf(':');
            if (sep < 0) sep = entry.indexOf('=');
            if (sep > 0) {
                String k = stripQuotes(entry.substring(0, sep).trim());
                String v = stripQuotes(entry.substring(sep + 1).trim());
                Object ck = convertScalar(k, keyType);
                Object cv = convertScalar(v, valType);
                if (ck != null) {
                    map.put(ck, cv);
                }
            }
        }
        return map;
    }

    /**
     * Strip surrounding single or double quotes from a string value.
     * E.g., {@code 'https://example.com'} → {@code https://example.com}
     */
    private static String stripQuotes(String s) {
        // Quotes are removed only when both ends carry the same quote character. A lone quote or a
        // mixed pair is kept.
        if (s.length() >= 2) {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Convert a scalar string to the specified element type.
     *
     * @return converted value; types a String can be assigned to get the string itself, other
     *         unsupported types throw, empty input gets null (or the empty string for String)
     */
    private static Object convertScalar(String value, Class<?> type) {
        // Unlike convertToType, unsupported types throw, so the caller keeps the old field value.
        // Empty input gives "" for String and null otherwise.
        if (value == null || value.isEmpty()) return (type == String.class) ? value : null;
        if (type == String.class) return value;
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == short.class || type == Short.class) return Short.parseShort(value);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(value);
        if (type == char.class || type == Character.class) return Character.valueOf(value.charAt(0));
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw new IllegalArgumentException("No constant " + value + " in " + type.getName());
        }
        if (type.isAssignableFrom(String.class)) return value; // fallback: return as String
        throw new IllegalArgumentException("Unsupported element type " + type.getName());
    }

}
