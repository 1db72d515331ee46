package io.evrebex.inst.config.nacos;

import io.evrebex.inst.config.core.FieldWriter;
import io.evrebex.inst.runtime.log.LogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Runtime rebinder for Nacos-configured beans.
 *
 * <p>For each bean in the application context, if the bean's class is annotated with
 * {@code @NacosConfigurationProperties}, the recorded config content keyed by
 * {@code (group, dataId)} is looked up via {@link NacosConfigHelper#replayConfig}, parsed as YAML
 * or as properties after the annotation's {@code type()}, and bound into the bean with Spring Boot's {@code Binder} (via reflection). Beans annotated with
 * {@code @NacosPropertySource} get their {@code @NacosValue} fields written directly, each value
 * converted through {@link FieldWriter#convert}.
 *
 * <p>Only configs present in the recorded captured-key allowlist are considered.
 */
public final class NacosConfigPropertiesRebinder {

    private static final String LOG_TITLE = "sp.nacos.rebind";

    private static final String NACOS_CONFIG_PROPERTIES_ANNOTATION =
            "com.alibaba.nacos.api.config.annotation.NacosConfigurationProperties";

    private static final String NACOS_PROPERTY_SOURCE_ANNOTATION =
            "com.alibaba.nacos.spring.context.annotation.config.NacosPropertySource";

    private static final String NACOS_VALUE_ANNOTATION =
            "com.alibaba.nacos.api.config.annotation.NacosValue";

    private NacosConfigPropertiesRebinder() {
    }

    /**
     * Snapshot of (bean, field, originalValue) triples captured during
     * {@link #rebindAllWithSnapshot()}. Calling {@link #restore} puts them back.
     */
    public static final class FieldSnapshot {
        private final java.util.List<FieldEntry> entries;

        private FieldSnapshot(java.util.List<FieldEntry> entries) {
            this.entries = entries;
        }

        public boolean isEmpty() {
            return entries == null || entries.isEmpty();
        }
    }

    private static final class FieldEntry {
        final Object bean;
        final java.lang.reflect.Field field;
        final Object originalValue;

        FieldEntry(Object bean, java.lang.reflect.Field field, Object originalValue) {
            this.bean = bean;
            this.field = field;
            this.originalValue = originalValue;
        }
    }

    /**
     * Restore any bean field values captured during {@link #rebindAllWithSnapshot()}.
     *
     * <p>The restore step never throws — a single field restore failure does not
     * abort restoration of the rest.
     */
    public static void restore(FieldSnapshot snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        int restored = 0;
        // Entries are written back in reverse capture order, so the earliest captured value wins.
        for (int i = snapshot.entries.size() - 1; i >= 0; i--) {
            FieldEntry entry = snapshot.entries.get(i);
            try {
                entry.field.setAccessible(true);
                entry.field.set(entry.bean, entry.originalValue);
                restored++;
            } catch (Throwable ignored) {
                // best-effort restore
            }
        }
        if (restored > 0) {
            LogManager.info(LOG_TITLE, "Restored " + restored + " field(s) to pre-replay values");
        }
    }

    /**
     * Rebind that simultaneously captures pre-replay field values so the caller can restore them
     * later with {@link #restore}.
     *
     * <p>Returns null if there is no bean factory, no captured allowlist, or an error occurred.
     */
    public static FieldSnapshot rebindAllWithSnapshot() {
        return doRebindAll(true);
    }

    /**
     * Rebind without capturing a snapshot.
     */
    public static void rebindAll() {
        doRebindAll(false);
    }

    /**
     * Beans are resolved reflectively by method name, so any bean factory exposing
     * getBeanDefinitionNames, getBean, isSingleton and containsBean works.
     */
    private static FieldSnapshot doRebindAll(boolean captureSnapshot) {
        Object beanFactory = NacosContextHolder.getBeanFactory();
        if (beanFactory == null) {
            return null;
        }
        try {
            // Prefer the thread context class loader; fall back to this class's loader.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = NacosConfigPropertiesRebinder.class.getClassLoader();
            }
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);

            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);
            Method containsBeanMethod = beanFactory.getClass().getMethod("containsBean", String.class);

            // Per-call cache of parsed configs so multiple beans sharing the same dataId
            // don't trigger duplicate lookups.
            Map<String, Map<String, Object>> configCache = new HashMap<>();

            // Only rebind configs the recorder actually captured. An empty allowlist means
            // there is nothing to rebind.
            Set<String> capturedAllowlist = NacosConfigHelper.replayCapturedKeys();
            // This returns null even when a snapshot was requested. Callers must accept null,
            // which restore treats as a no-op.
            if (capturedAllowlist == null || capturedAllowlist.isEmpty()) {
                return null;
            }
            // The allowlist is always applied here. The flag is passed on so each rebind step
            // checks its key.
            boolean allowlistActive = true;

            List<FieldEntry> snapshotEntries = captureSnapshot ? new ArrayList<FieldEntry>() : null;

            int reboundProps = 0;
            int reboundValues = 0;
            for (String name : beanNames) {
                try {
                    // scopedTarget.* beans are reached through their base name below. Skipping
                    // them here keeps the same instance from being processed twice.
                    if (name.startsWith("scopedTarget.")) {
                        continue;
                    }
                    // For scoped beans, rebind the `scopedTarget.<name>` instance; otherwise only
                    // singletons are considered.
                    String scopedName = "scopedTarget." + name;
                    Object target;
                    // Boolean.TRUE.equals tolerates a null result. The unboxing cast on
                    // isSingleton does not, and a null there is absorbed by the per-bean catch.
                    if (Boolean.TRUE.equals(containsBeanMethod.invoke(beanFactory, scopedName))) {
                        target = getBeanMethod.invoke(beanFactory, scopedName);
                    } else if ((Boolean) isSingletonMethod.invoke(beanFactory, name)) {
                        target = getBeanMethod.invoke(beanFactory, name);
                    } else {
                        continue;
                    }
                    if (target == null) {
                        continue;
                    }
                    if (rebindConfigurationProperties(target, cl, configCache,
                            capturedAllowlist, allowlistActive, snapshotEntries)) {
                        reboundProps++;
                    }
                    if (refreshNacosValueFields(target, cl, configCache,
                            capturedAllowlist, allowlistActive, snapshotEntries)) {
                        reboundValues++;
                    }
                } catch (Throwable t) {
                    // individual bean failures should never abort the loop
                }
            }
            if (reboundProps > 0 || reboundValues > 0) {
                LogManager.info(LOG_TITLE, "Rebound from recorded Nacos config: "
                        + reboundProps + " @NacosConfigurationProperties bean(s), "
                        + reboundValues + " @NacosValue bean(s)");
            }
            // A snapshot is returned even when nothing changed. Its list may be empty, and restore
            // then does nothing.
            return captureSnapshot ? new FieldSnapshot(snapshotEntries) : null;
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "rebindAll error: " + t.getMessage());
            return null;
        }
    }

    /**
     * Rebind a single bean if its class is annotated with @NacosConfigurationProperties.
     * Returns {@code true} if the Binder bind succeeded.
     */
    private static boolean rebindConfigurationProperties(Object bean,
                                                         ClassLoader cl,
                                                         Map<String, Map<String, Object>> cache,
                                                         Set<String> capturedAllowlist,
                                                         boolean allowlistActive,
                                                         java.util.List<FieldEntry> snapshotEntries) {
        // Look up the annotation on the runtime class hierarchy, since Spring may have subclassed
        // the original class.
        Annotation annotation = findAnnotation(bean, NACOS_CONFIG_PROPERTIES_ANNOTATION);
        if (annotation == null) {
            return false;
        }
        try {
            Class<?> annType = annotation.annotationType();
            String dataId = (String) annType.getMethod("dataId").invoke(annotation);
            String groupId = (String) annType.getMethod("groupId").invoke(annotation);
            String prefix = (String) annType.getMethod("prefix").invoke(annotation);
            if (dataId == null || dataId.isEmpty()) {
                return false;
            }

            if (allowlistActive) {
                // Must match NacosConfigHelper.buildKey, or allowlisted configs are skipped.
                String key = (groupId != null && !groupId.isEmpty() ? groupId : "DEFAULT_GROUP") + "/" + dataId;
                if (!capturedAllowlist.contains(key)) {
                    return false; // recorder did not capture this Data ID
                }
            }

            // Empty when the config was not replayed, had empty content, or failed to parse.
            Map<String, Object> flat = recordedFlatConfig(dataId, groupId, isYaml(annotation), cl, cache);
            if (flat.isEmpty()) {
                return false;
            }

            // The Binder may write any property field, so every non-static field is saved before
            // binding, not only the ones that change. restore later writes all of them back.
            if (snapshotEntries != null) {
                snapshotBeanFields(bean, snapshotEntries);
            }

            // A successful bind counts as rebound even if no recorded property matched the prefix.
            return bindWithSpringBootBinder(bean, prefix, flat, cl);
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "rebindConfigurationProperties error on "
                    + bean.getClass().getName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * For a bean annotated with {@code @NacosPropertySource}, walk its declared fields and refresh
     * any field annotated with {@code @NacosValue} from the recorded (group, dataId) flat config.
     * Returns {@code true} if at least one field was updated.
     */
    private static boolean refreshNacosValueFields(Object bean,
                                                   ClassLoader cl,
                                                   Map<String, Map<String, Object>> cache,
                                                   Set<String> capturedAllowlist,
                                                   boolean allowlistActive,
                                                   java.util.List<FieldEntry> snapshotEntries) {
        Annotation propertySource = findAnnotation(bean, NACOS_PROPERTY_SOURCE_ANNOTATION);
        if (propertySource == null) {
            return false;
        }
        try {
            Class<?> psType = propertySource.annotationType();
            String dataId = (String) psType.getMethod("dataId").invoke(propertySource);
            String groupId = (String) psType.getMethod("groupId").invoke(propertySource);
            if (dataId == null || dataId.isEmpty()) {
                return false;
            }

            if (allowlistActive) {
                String key = (groupId != null && !groupId.isEmpty() ? groupId : "DEFAULT_GROUP") + "/" + dataId;
                if (!capturedAllowlist.contains(key)) {
                    return false;
                }
            }

            Map<String, Object> flat = recordedFlatConfig(dataId, groupId, isYaml(propertySource), cl, cache);
            if (flat.isEmpty()) {
                return false;
            }

            // Walk the class hierarchy and apply each @NacosValue-annotated field's recorded value.
            boolean updated = false;
            // Fields are read from the user class and its superclasses, skipping the CGLIB
            // subclass, so private fields declared at each level are also visited.
            for (Class<?> current = realUserClass(bean.getClass()); current != null && current != Object.class; current = current.getSuperclass()) {
                for (java.lang.reflect.Field field : current.getDeclaredFields()) {
                    if (writeNacosValueField(bean, field, flat, snapshotEntries)) {
                        updated = true;
                    }
                }
            }
            return updated;

        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "refreshNacosValueFields error on "
                    + bean.getClass().getName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * If {@code field} has an {@code @NacosValue} annotation, parse the placeholder
     * (e.g. {@code "${config.name:default}"} → key {@code "config.name"}), look it up in
     * the recorded flat config, convert the string value to match the field's declared type
     * via {@link FieldWriter}, and set the field.
     *
     * @return {@code true} if the field was updated with a new value
     */
    private static boolean writeNacosValueField(Object bean,
                                                java.lang.reflect.Field field,
                                                Map<String, Object> flat,
                                                java.util.List<FieldEntry> snapshotEntries) {
        String expression = nacosValueExpression(field);
        if (expression == null) {
            return false;
        }
        String key = placeholderKey(expression);
        if (key == null) {
            return false;
        }
        // Only the placeholder key is looked up; the default after the colon is never applied. A
        // key missing from the recording leaves the field untouched.
        Object recorded = flat.get(key);
        if (recorded == null) {
            return false;
        }
        try {
            field.setAccessible(true);
            // Both parsers store every value as a String, so String.valueOf only guards the type
            // here.
            Object converted = FieldWriter.convert(String.valueOf(recorded), field);
            if (converted == null) {
                return false;
            }
            Object old = field.get(bean);
            // deepEquals compares arrays by content. An unchanged field adds no snapshot entry and
            // does not count as updated.
            if (java.util.Objects.deepEquals(converted, old)) {
                return false; // already carries the replay-time value; no need to record a snapshot entry
            }
            if (snapshotEntries != null) {
                // The old value is saved before the write, so restore can put it back.
                snapshotEntries.add(new FieldEntry(bean, field, old));
            }
            field.set(bean, converted);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Returns the raw {@code @NacosValue("…")} placeholder string, or {@code null}. */
    private static String nacosValueExpression(java.lang.reflect.Field field) {
        for (Annotation a : field.getDeclaredAnnotations()) {
            // Matching is by annotation class name, so an annotation loaded by another class
            // loader still matches.
            if (!NACOS_VALUE_ANNOTATION.equals(a.annotationType().getName())) {
                continue;
            }
            try {
                return (String) a.annotationType().getMethod("value").invoke(a);
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Extracts the property key from a {@code ${key:default}} placeholder. Returns
     * {@code null} if the expression is not a placeholder.
     */
    private static String placeholderKey(String expression) {
        if (expression == null) {
            return null;
        }
        String e = expression.trim();
        if (!(e.startsWith("${") && e.endsWith("}"))) {
            return null;
        }
        // "${config.name:default}" gives inner "config.name:default" and key "config.name". "${a}"
        // gives "a". "${:x}" gives null. Text that is not wrapped in ${…} gives null.
        String inner = e.substring(2, e.length() - 1);
        int colon = inner.indexOf(':');
        String key = colon >= 0 ? inner.substring(0, colon) : inner;
        key = key.trim();
        return key.isEmpty() ? null : key;
    }

    /**
     * Snapshot every non-static field on {@code bean}'s class hierarchy so the pre-replay values
     * can be restored later. A nested property object, which the Binder binds in place, has its
     * own fields saved too, once: a value whose class is in the declaring class's package, so
     * library objects such as a logger are left alone.
     */
    private static void snapshotBeanFields(Object bean, java.util.List<FieldEntry> entries) {
        for (Class<?> current = realUserClass(bean.getClass()); current != null && current != Object.class; current = current.getSuperclass()) {
            for (java.lang.reflect.Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(bean);
                    entries.add(new FieldEntry(bean, field, value));
                    if (value != null && !value.getClass().isEnum()
                            && value.getClass().getName().startsWith(current.getName().substring(0, current.getName().lastIndexOf('.') + 1))
                            && entries.stream().noneMatch(e -> e.bean == value)) {
                        snapshotBeanFields(value, entries);
                    }
                } catch (Throwable ignored) {
                    // skip field; we don't want one failure to abort the rest
                }
            }
        }
    }

    /**
     * Returns the recorded config for (group, dataId) parsed into a flat property map, or an
     * empty map if nothing was recorded. Results are memoized in {@code cache}.
     */
    private static Map<String, Object> recordedFlatConfig(String dataId,
                                                           String groupId,
                                                           boolean yaml,
                                                           ClassLoader cl,
                                                           Map<String, Map<String, Object>> cache) {
        // Empty results are cached too, so a missing config is looked up only once per rebind
        // pass.
        String cacheKey = (groupId != null && !groupId.isEmpty() ? groupId : "DEFAULT_GROUP") + "/" + dataId;
        Map<String, Object> cached = cache.get(cacheKey);
        if (cached != null) return cached;

        String content = NacosConfigHelper.replayConfig(dataId, groupId);

        Map<String, Object> flat = content == null || content.isEmpty()
                ? Collections.<String, Object>emptyMap()
                : yaml ? parseYaml(content, cl) : parseProperties(content);
        cache.put(cacheKey, flat);
        return flat;
    }

    /**
     * Look up an annotation by name on the bean's runtime class hierarchy.
     * Returns null if not present anywhere up the hierarchy.
     */
    private static Annotation findAnnotation(Object bean, String annotationClassName) {
        // The search starts at the runtime class rather than realUserClass, and walks up. An
        // annotation on the user class is still found under a proxy subclass.
        for (Class<?> current = bean.getClass(); current != null && current != Object.class; current = current.getSuperclass()) {
            for (Annotation a : current.getDeclaredAnnotations()) {
                if (annotationClassName.equals(a.annotationType().getName())) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Unwraps Spring CGLIB subclasses to the user class. */
    private static Class<?> realUserClass(Class<?> clazz) {
        String n = clazz.getName();
        // Only one level of CGLIB subclassing is unwrapped.
        if (n.contains("$$SpringCGLIB$$") || n.contains("$$EnhancerBySpringCGLIB$$")
                || n.contains("$$FastClassBySpringCGLIB$$")) {
            Class<?> sup = clazz.getSuperclass();
            if (sup != null) {
                return sup;
            }
        }
        return clazz;
    }

    /** Whether the annotation's {@code type()} (a Nacos ConfigType) names YAML. */
    private static boolean isYaml(Annotation annotation) {
        try {
            return "YAML".equals(String.valueOf(annotation.annotationType().getMethod("type").invoke(annotation)));
        } catch (Throwable e) {
            return false;
        }
    }

    /** Parse properties text into a flat property map; empty on a parse failure. */
    private static Map<String, Object> parseProperties(String content) {
        Map<String, Object> result = new HashMap<>();
        try {
            Properties p = new Properties();
            p.load(new java.io.StringReader(content));
            for (String key : p.stringPropertyNames()) {
                result.put(key, p.getProperty(key));
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Properties parse failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Parse a YAML string into a flat property map. Uses Spring's
     * {@code YamlPropertiesFactoryBean} reflectively, so no compile-time dependency on Spring
     * is needed.
     */
    private static Map<String, Object> parseYaml(String content, ClassLoader cl) {
        // On a parse failure, whatever was collected so far is returned. If the failure comes
        // before the loop, the map is empty.
        Map<String, Object> result = new HashMap<>();
        try {
            Class<?> yamlFactoryClass = cl.loadClass("org.springframework.beans.factory.config.YamlPropertiesFactoryBean");
            Class<?> resourceClass = cl.loadClass("org.springframework.core.io.Resource");
            Class<?> byteArrayResourceClass = cl.loadClass("org.springframework.core.io.ByteArrayResource");

            Object factory = yamlFactoryClass.getDeclaredConstructor().newInstance();
            Object resource = byteArrayResourceClass.getConstructor(byte[].class)
                    .newInstance(new Object[]{content.getBytes(StandardCharsets.UTF_8)});
            // setResources takes Resource varargs, so the array must be typed Resource[] for
            // getMethod to find it.
            Object resourceArray = Array.newInstance(resourceClass, 1);
            Array.set(resourceArray, 0, resource);
            yamlFactoryClass.getMethod("setResources", resourceArray.getClass())
                    .invoke(factory, resourceArray);
            Object props = yamlFactoryClass.getMethod("getObject").invoke(factory);

            if (props instanceof Properties) {
                Properties p = (Properties) props;
                for (Map.Entry<Object, Object> e : p.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        // YamlPropertiesFactoryBean flattens nesting into dotted keys. For
                        // example, "server:\n  port: 8080" becomes server.port=8080, and list
                        // items become keys like a[0].
                        result.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "YAML parse failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Bind a flat-map property source into the bean using Spring Boot's {@code Binder}.
     * Equivalent to {@code new Binder(ConfigurationPropertySources.from(source)).bind(prefix, Bindable.ofInstance(bean))}
     * but performed entirely via reflection so the agent need not depend on Spring at compile time.
     */
    private static boolean bindWithSpringBootBinder(Object bean,
                                                    String prefix,
                                                    Map<String, Object> flat,
                                                    ClassLoader cl) {
        try {
            Class<?> mapPsClass = cl.loadClass("org.springframework.core.env.MapPropertySource");
            Class<?> psClass = cl.loadClass("org.springframework.core.env.PropertySource");
            Class<?> iterablePsClass = cl.loadClass("org.springframework.boot.context.properties.source.ConfigurationPropertySources");
            Class<?> binderClass = cl.loadClass("org.springframework.boot.context.properties.bind.Binder");
            Class<?> bindableClass = cl.loadClass("org.springframework.boot.context.properties.bind.Bindable");

            Object mapPropertySource = mapPsClass.getConstructor(String.class, Map.class)
                    .newInstance("sp-nacos-replay", flat);
            Method fromMethod = iterablePsClass.getMethod("from", psClass);
            Object configSources = fromMethod.invoke(null, mapPropertySource);

            Object binder = binderClass.getConstructor(Iterable.class).newInstance(configSources);
            Method ofInstanceMethod = bindableClass.getMethod("ofInstance", Object.class);
            Object bindable = ofInstanceMethod.invoke(null, bean);
            Method bindMethod = binderClass.getMethod("bind", String.class, bindableClass);
            // A null prefix binds from the root, matching top-level recorded keys.
            bindMethod.invoke(binder, prefix == null ? "" : prefix, bindable);
            return true;
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Spring Boot Binder rebind failed for prefix '" + prefix
                    + "' on " + bean.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }
}
