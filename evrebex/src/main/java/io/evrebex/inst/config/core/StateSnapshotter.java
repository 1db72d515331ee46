package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Captures and restores original field values of configuration beans.
 * <p>
 * Only singleton beans that carry @ConfigurationProperties or have @Value fields
 * are snapshotted; for those, all non-static, non-final fields are captured.
 */
public class StateSnapshotter {

    private static final String LOG_TITLE = "sp.config.core.snapshotter";

    /**
     * Holds one snapshot at a time, keyed by bean identity and field. Insertion order is kept so
     * restore writes fields back in capture order.
     */
    private static final Map<FieldKey, Object> SNAPSHOT = new LinkedHashMap<FieldKey, Object>();

    /**
     * Snapshot the fields of singleton beans with @Value or @ConfigurationProperties.
     *
     * @param beanFactory the Spring BeanFactory (as opaque Object)
     */
    public static void snapshot(Object beanFactory) {
        if (beanFactory == null) return;
        // A new snapshot replaces the previous one, even if the factory lookups below then fail. A
        // null factory keeps the old snapshot.
        SNAPSHOT.clear();

        try {
            // Get all bean definitions via getBeanDefinitionNames
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);

            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);

            for (String name : beanNames) {
                try {
                    // Singleton status is checked before getBean, so prototype beans are never
                    // created just to be inspected. A null answer fails unboxing and the bean is
                    // skipped.
                    if (!(Boolean) isSingletonMethod.invoke(beanFactory, name)) continue;

                    Object bean = getBeanMethod.invoke(beanFactory, name);
                    if (bean == null) continue;

                    // Only snapshot beans that have @ConfigurationProperties or @Value fields
                    if (hasConfigAnnotations(bean)) {
                        snapshotBean(bean);
                    }
                } catch (Throwable t) {
                    // Skip beans that fail to introspect
                }
            }

            LogManager.info(LOG_TITLE, "Snapshot " + SNAPSHOT.size() + " field values");
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "snapshot error: " + e.getMessage());
        }
    }

    /**
     * Restore all snapshotted field values in snapshot order, then clear the snapshot.
     */
    public static void restore() {
        if (SNAPSHOT.isEmpty()) return;

        int restored = 0;
        for (Map.Entry<FieldKey, Object> entry : SNAPSHOT.entrySet()) {
            try {
                FieldKey key = entry.getKey();
                key.field.setAccessible(true);
                // Writes back the captured reference itself. Objects mutated in place, such as a
                // captured list, keep their mutations.
                key.field.set(key.bean, entry.getValue());
                restored++;
            } catch (Throwable t) {
                // Skip fields that can't be restored
            }
        }

        LogManager.info(LOG_TITLE, "Restored " + restored + " field values");
        // Cleared even when some fields failed, so a second restore does nothing.
        SNAPSHOT.clear();
    }

    private static boolean hasConfigAnnotations(Object bean) {
        Class<?> clazz = bean.getClass();
        // Check class-level @ConfigurationProperties (Spring)
        for (Annotation ann : clazz.getAnnotations()) {
            if (ann.annotationType().getName().equals(
                "org.springframework.boot.context.properties.ConfigurationProperties")) {
                return true;
            }
        }
        // Check field-level @Value
        for (Class<?> curr = clazz; curr != null && curr != Object.class; curr = curr.getSuperclass()) {
            for (Field field : curr.getDeclaredFields()) {
                for (Annotation ann : field.getAnnotations()) {
                    if ("org.springframework.beans.factory.annotation.Value"
                        .equals(ann.annotationType().getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Captures every non-static, non-final field up the hierarchy, annotated or not.
     */
    private static void snapshotBean(Object bean) {
        for (Class<?> curr = bean.getClass(); curr != null && curr != Object.class;
             curr = curr.getSuperclass()) {
            for (Field field : curr.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(bean);
                    SNAPSHOT.put(new FieldKey(bean, field), value);
                } catch (Throwable t) {
                    // Skip fields that can't be read
                }
            }
        }
    }

    /**
     * Uses bean identity, via == and identityHashCode, so beans with custom equals or hashCode
     * stay separate entries and their keys never shift as bean state changes.
     */
    private static class FieldKey {
        final Object bean;
        final Field field;

        FieldKey(Object bean, Field field) {
            this.bean = bean;
            this.field = field;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FieldKey)) return false;
            FieldKey that = (FieldKey) o;
            return bean == that.bean && field.equals(that.field);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(bean) * 31 + field.hashCode();
        }
    }
}
