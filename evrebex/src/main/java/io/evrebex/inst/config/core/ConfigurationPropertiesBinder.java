package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Direct-bind @ConfigurationProperties fields without any setter involvement.
 *
 * <p>Property values are resolved through the Environment's {@code getProperty(String)} and
 * written straight into the bean fields via reflection.</p>
 *
 * <p><strong>How it works:</strong></p>
 * <ol>
 *   <li>Iterate all bean definitions from the BeanFactory</li>
 *   <li>For each singleton bean whose class is annotated with
 *       {@code @ConfigurationProperties}, extract the prefix (e.g., "my.custom")</li>
 *   <li>For each field in the class hierarchy, try {kebab-case(fieldName)} and {fieldName}
 *       as property keys, in that order</li>
 *   <li>If the value is non-null, convert the String value to the field's declared type
 *       and set it directly on the bean</li>
 * </ol>
 *
 * <p><strong>Properties:</strong></p>
 * <ul>
 *   <li>No compile-time dependency on Spring; everything is called reflectively</li>
 *   <li>Works regardless of whether setters exist</li>
 *   <li>Automatic prefix detection and kebab-case conversion</li>
 * </ul>
 */
public class ConfigurationPropertiesBinder {

    private static final String LOG_TITLE = "sp.config.core.binder";

    /**
     * Scan all @ConfigurationProperties beans in the BeanFactory and bind properties directly
     * to their fields. Fields that already hold the same value are left untouched.
     *
     * @param beanFactory the Spring DefaultListableBeanFactory (untyped to avoid
     *                    compile-time dependency)
     * @param environment the Spring Environment (untyped, for property resolution)
     */
    public static void bindAll(Object beanFactory, Object environment) {
        // Both are required; with either missing there is nothing to scan or resolve, so the call
        // does nothing.
        if (beanFactory == null || environment == null) {
            return;
        }
        try {
            // Call getBeanDefinitionNames() reflectively
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);

            // These methods are looked up once and reused for every bean name. If any is missing,
            // the outer catch ends the whole scan with a single warning.
            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);
            Method getPropertyMethod = environment.getClass().getMethod("getProperty", String.class);

            int bound = 0;
            for (String name : beanNames) {
                try {
                    // Only singletons are fetched. getBean on a prototype would build a fresh
                    // instance that nothing else holds, so binding it would have no effect.
                    if (!(Boolean) isSingletonMethod.invoke(beanFactory, name)) {
                        continue;
                    }
                    Object bean = getBeanMethod.invoke(beanFactory, name);
                    if (bean == null) {
                        continue;
                    }
                    // Beans without a non-empty @ConfigurationProperties prefix are left alone.
                    String prefix = extractPrefix(bean);
                    if (prefix == null) {
                        continue;
                    }
                    // bound counts beans with at least one changed field, not every bean
                    // inspected.
                    if (bindBean(bean, prefix, environment, getPropertyMethod)) {
                        bound++;
                    }
                } catch (Throwable ignored) {
                    // Individual bean binding failure should not abort the whole scan
                }
            }
            if (bound > 0) {
                LogManager.info(LOG_TITLE, "Direct-bound " + bound
                        + " @ConfigurationProperties beans (no setters)");
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "bindAll error: " + t.getMessage());
        }
    }

    /**
     * Bind properties to a single bean's fields from the environment.
     *
     * @param bean           the bean instance
     * @param prefix         the property prefix (e.g., "my.custom")
     * @param environment    the Spring Environment
     * @param getPropertyMethod  cached Environment.getProperty(String) method
     * @return true if any field was updated
     */
    public static boolean bindBean(Object bean, String prefix,
                                    Object environment, Method getPropertyMethod) {
        boolean updated = false;
        // getDeclaredFields on each class up the chain reaches private and inherited fields.
        // Object itself is never scanned.
        Class<?> clazz = bean.getClass();

        // Walk up the class hierarchy to cover inherited fields
        while (clazz != null && clazz != Object.class) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    // Skip static and final fields
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    if (Modifier.isFinal(field.getModifiers())) continue;

                    // Build property key: prefix.fieldName-in-kebab-case
                    String key = prefix + "." + toKebab(field.getName());
                    // The kebab key wins. For field maxPoolSize under prefix my.custom, the keys
                    // tried are my.custom.max-pool-size and then my.custom.maxPoolSize. A name
                    // with no capitals produces the same key twice.
                    String value = (String) getPropertyMethod.invoke(environment, key);

                    // Try the plain field name if kebab didn't match
                    if (value == null) {
                        key = prefix + "." + field.getName();
                        value = (String) getPropertyMethod.invoke(environment, key);
                    }
                    // A property absent under both keys leaves the field untouched. An empty
                    // string still counts as present and goes on to conversion.
                    if (value == null) continue;

                    // Convert and set the value
                    field.setAccessible(true);
                    Object oldVal = field.get(bean);
                    Object converted = FieldWriter.convert(value, field);
                    // A null conversion, such as an unsupported type or an unparseable Duration,
                    // never clears the current value. deepEquals compares arrays element by
                    // element, so an unchanged array does not count as an update.
                    if (converted != null && !Objects.deepEquals(converted, oldVal)) {
                        field.set(bean, converted);
                        updated = true;
                    }
                } catch (Throwable t) {
                    // One field failure should not prevent processing of the other fields
                    LogManager.warn(LOG_TITLE, "bind field " + clazz.getName() + "."
                            + field.getName() + " error: " + t);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return updated;
    }

    /**
     * Extract the property prefix from @ConfigurationProperties annotation on the bean's class.
     * Reads the {@code prefix} attribute first, then {@code value}.
     *
     * @param bean the bean whose class is inspected
     * @return the prefix string, or null if not annotated
     */
    public static String extractPrefix(Object bean) {
        if (bean == null) {
            return null;
        }
        try {
            for (Annotation annotation : bean.getClass().getAnnotations()) {
                String aName = annotation.annotationType().getName();
                // The annotation is matched by class name, so the Spring class never has to be
                // loaded from this class loader.
                if (!"org.springframework.boot.context.properties.ConfigurationProperties"
                        .equals(aName)) {
                    continue;
                }
                // Try 'prefix' attribute first
                Method prefixMethod = annotation.annotationType().getMethod("prefix");
                // prefix takes precedence over value. If both are empty, the result is null and
                // the bean is never bound.
                String prefix = (String) prefixMethod.invoke(annotation);
                if (prefix != null && !prefix.isEmpty()) {
                    return prefix;
                }
                Method valueMethod = annotation.annotationType().getMethod("value");
                String value = (String) valueMethod.invoke(annotation);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        } catch (Throwable ignored) {
            // Reflection failure is treated as "not annotated"
        }
        return null;
    }

    /**
     * Convert camelCase to kebab-case (e.g., "requestTimeoutMs" -> "request-timeout-ms").
     */
    private static String toKebab(String camelCase) {
        // Each capital becomes a hyphen plus its lower-case form, except at index 0. Consecutive
        // capitals split one by one, so "maxURL" becomes "max-u-r-l". Digits and other characters
        // are copied unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
