/*
 * Walks every singleton bean of a running Spring container, re-evaluates the placeholder text of
 * each @Value field against the Environment, and writes back values that differ. refreshAll first
 * bails out when Config lists coverage packages, then finds a BeanFactory from one of two captured
 * static fields, fetches the Environment bean and hands each bean to refreshBean. refreshBean
 * climbs the class hierarchy and, for each field, runs getValueAnnotationExpression,
 * extractResolvable, resolveRequiredPlaceholders and convertToFieldType in that order. All Spring
 * types are reached by reflection and matched by name, and failures are caught per bean and per
 * field so one bad value leaves the rest refreshed.
 */
package io.evrebex.inst.config.apollo;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.util.CollectionUtil;
import io.evrebex.inst.runtime.log.LogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Re-resolves Spring {@code @Value} fields of singleton beans against the current Environment
 * and writes changed values back through reflection.
 *
 * <p>When coverage packages are configured, ValueAnnotationTransformer handles the @Value
 * replay override and this refresh is skipped.
 */
public class ApolloValueAnnotationRefresher {

    private static final String LOG_TITLE = "sp.apollo.value";
    /**
     * Compared against the annotation type's name rather than a class literal, so the check holds
     * whichever class loader defined the Spring annotation.
     */
    private static final String VALUE_ANNOTATION_NAME =
            "org.springframework.beans.factory.annotation.Value";

    /**
     * Scans all singleton beans of the captured BeanFactory, resolves each @Value expression
     * through the Environment and sets the converted value on fields whose value changed.
     */
    public static void refreshAll() {
        if (isValueTransformerActive()) {
            LogManager.info(LOG_TITLE,
                    "skipping refreshAll — coveragePackages configured, "
                            + "ValueAnnotationTransformer handles @Value replay override");
            return;
        }
        Object beanFactory = getBeanFactory();
        if (beanFactory == null) return;
        Object environment = getEnvironment(beanFactory);
        if (environment == null) {
            LogManager.warn(LOG_TITLE, "Cannot get Environment, skipping @Value refresh");
            return;
        }
        try {
            // The four reflective methods are looked up once on the runtime classes and reused for
            // every bean; if any lookup throws, the outer catch logs it and no field is refreshed.
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);
            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);
            Method resolveMethod = environment.getClass().getMethod("resolveRequiredPlaceholders", String.class);
            int refreshedCount = 0;
            for (String name : beanNames) {
                try {
                    // Only singletons are touched, because calling getBean on a prototype name
                    // would build a fresh instance that no other code holds. A throw from either
                    // call drops just this bean.
                    if ((Boolean) isSingletonMethod.invoke(beanFactory, name)) {
                        Object bean = getBeanMethod.invoke(beanFactory, name);
                        if (bean != null) {
                            refreshedCount += refreshBean(bean, environment, resolveMethod);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            if (refreshedCount > 0) {
                LogManager.info(LOG_TITLE, "Refreshed " + refreshedCount + " @Value fields");
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "refreshAll error: " + t.getMessage());
        }
    }

    /**
     * True only when a Config exists and CollectionUtil reports its coverage packages as
     * non-empty; a missing Config means the refresh goes ahead.
     */
    private static boolean isValueTransformerActive() {
        Config cfg = Config.get();
        if (cfg == null) return false;
        return !CollectionUtil.isEmpty(cfg.getCoveragePackages());
    }

    private static int refreshBean(Object bean, Object environment, Method resolveMethod) {
        int count = 0;
        for (Class<?> current = bean.getClass(); current != null && current != Object.class;
             current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    String expression = getValueAnnotationExpression(field);
                    if (expression == null) continue;
                    String resolveTarget = extractResolvable(expression);
                    if (resolveTarget == null) continue;
                    // An unresolvable placeholder without a default makes
                    // resolveRequiredPlaceholders throw; the catch below skips the field and keeps
                    // its old value.
                    String resolved = (String) resolveMethod.invoke(environment, resolveTarget);
                    // A parse failure such as Integer.parseInt("abc") also lands in the catch, and
                    // a null result for an unsupported field type leaves the field untouched.
                    Object converted = convertToFieldType(resolved, field);
                    if (converted != null) {
                        field.setAccessible(true);
                        Object oldValue = field.get(bean);
                        // deepEquals compares arrays element by element, so a re-resolved int[]
                        // {1, 2} against an existing {1, 2} is neither rewritten nor counted;
                        // collections compare via equals, so a new list [a, b] matches an old list
                        // [a, b].
                        if (!Objects.deepEquals(converted, oldValue)) {
                            field.set(bean, converted);
                            LogManager.info(LOG_TITLE, bean.getClass().getSimpleName() + "."
                                    + field.getName() + ": " + oldValue + " -> " + converted);
                            count++;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return count;
    }

    private static String getValueAnnotationExpression(Field field) {
        // The first annotation whose type is @Value wins; if reading its value reflectively fails,
        // the field is treated as unannotated.
        for (Annotation annotation : field.getAnnotations()) {
            if (VALUE_ANNOTATION_NAME.equals(annotation.annotationType().getName())) {
                try {
                    Method valueMethod = annotation.annotationType().getMethod("value");
                    return (String) valueMethod.invoke(annotation);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /** 返回交给 resolveRequiredPlaceholders 的表达式；SpEL 表达式仅在只包裹一个 ${...} 时取出它，否则返回 null */
    private static String extractResolvable(String expression) {
        // Plain placeholders such as "${a.b:1}" are passed on whole. For SpEL, the ${...} is
        // resolved only when the expression is just that placeholder, optionally quoted or split on
        // commas, so "#{'${a.b}'.split(',')}" yields "${a.b}". Any other SpEL expression gives
        // null, and the field is skipped.
        if (!expression.startsWith("#{")) return expression;
        int start = expression.indexOf("${");
        if (start < 0) return null;
        // depth starts at 1 for the "${" just consumed; each nested "${" or bare "{" raises it and
        // each "}" lowers it, so the loop stops with i one past the closing brace. Trace
        // "#{'${a:${b}}'}": start is 3, the inner "${" lifts depth to 2 at index 7, the braces at
        // 10 and 11 bring it to 0, and i ends at 12.
        int depth = 1;
        int i = start + 2;
        while (i < expression.length() && depth > 0) {
            char c = expression.charAt(i);
            if (c == '$' && i + 1 < expression.length() && expression.charAt(i + 1) == '{') {
                depth++;
                i += 2;
            } else {
                if (c == '{') depth++;
                else if (c == '}') depth--;
                i++;
            }
        }
        // Unbalanced braces leave depth above 0 and fall through to null. Otherwise the text
        // around the placeholder must match one allowed wrapper exactly; in the trace above,
        // prefix is "#{'" and suffix is "'}", so "${a:${b}}" is returned.
        if (depth == 0) {
            String prefix = expression.substring(0, start);
            String suffix = expression.substring(i);
            if (prefix.equals("#{") && suffix.equals("}")) return expression.substring(start, i);
            if (prefix.equals("#{'") && (suffix.equals("'}") || suffix.equals("'.split(',')}"))) {
                return expression.substring(start, i);
            }
        }
        return null;
    }

    /**
     * Parse exceptions are not caught here; they reach refreshBean's catch. Boolean.parseBoolean
     * never throws and yields false for anything but "true" in any letter case. List is checked
     * before Set, and a field type outside these branches returns null so the caller skips it.
     */
    private static Object convertToFieldType(String value, Field field) {
        if (value == null) return null;
        Class<?> targetType = field.getType();
        if (targetType == String.class) return value;
        if (targetType == int.class || targetType == Integer.class) return Integer.parseInt(value);
        if (targetType == long.class || targetType == Long.class) return Long.parseLong(value);
        if (targetType == boolean.class || targetType == Boolean.class) return Boolean.parseBoolean(value);
        if (targetType == double.class || targetType == Double.class) return Double.parseDouble(value);
        if (targetType == float.class || targetType == Float.class) return Float.parseFloat(value);
        if (targetType == short.class || targetType == Short.class) return Short.parseShort(value);
        if (targetType == byte.class || targetType == Byte.class) return Byte.parseByte(value);
        if (List.class.isAssignableFrom(targetType)) return convertCollection(value, field, false);
        if (Set.class.isAssignableFrom(targetType)) return convertCollection(value, field, true);
        if (targetType.isArray()) return convertArray(value, targetType.getComponentType());
        if (Map.class.isAssignableFrom(targetType)) return convertMap(value, field);
        return null;
    }

    /** 从字段的泛型类型中取第 {@code index} 个类型参数的 Class，失败返回 String.class */
    private static Class<?> getGenericElementType(Field field, int index) {
        // Only type arguments that are plain classes count; a wildcard, a type variable or a
        // nested generic such as List<List<String>> falls back to String. For Map<String,
        // Integer>, index 1 gives Integer.
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            if (args.length > index && args[index] instanceof Class<?>) {
                return (Class<?>) args[index];
            }
        }
        return String.class;
    }

    @SuppressWarnings("unchecked")
    private static Object convertCollection(String value, Field field, boolean asSet) {
        // The early return matters because "".split(",", -1) yields one empty part, which for
        // String elements would give a list holding "" instead of an empty one.
        if (value.isEmpty()) {
            return asSet ? Collections.emptySet() : Collections.emptyList();
        }
        Class<?> elementType = getGenericElementType(field, 0);
        // Limit -1 keeps empty parts, so "1, ,3" becomes "1", " ", "3". After trimming, the blank
        // part converts to null for Integer elements and is dropped, giving [1, 3], while String
        // elements keep it as "".
        String[] parts = value.split(",", -1);
        Collection<Object> result = asSet ? new LinkedHashSet<>(parts.length) : new ArrayList<>(parts.length);
        for (String part : parts) {
            Object converted = convertScalar(part.trim(), elementType);
            if (converted != null) {
                result.add(converted);
            }
        }
        return asSet ? result : new ArrayList<>((Collection<?>) result);
    }

    /**
     * Unlike the collection path, the array always has one slot per part, and a blank part leaves
     * its slot at the default value, so "1,,3" for int[] gives {1, 0, 3}.
     */
    private static Object convertArray(String value, Class<?> componentType) {
        if (value.isEmpty()) {
            return Array.newInstance(componentType, 0);
        }
        String[] parts = value.split(",", -1);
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
     * One pair of outer braces is optional and is removed. A comma always ends an entry, and each
     * entry splits at its first ':' or, if there is none, at its first '='. Entries with no
     * separator or with it as their first character are dropped, as are keys converting to null,
     * while a blank value is stored as null. Example: "{'a':1, b=2}" on Map<String, Integer> gives
     * {a=1, b=2}.
     */
    private static Object convertMap(String value, Field field) {
        if (value.isEmpty()) {
            return Collections.emptyMap();
        }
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
            int sep = entry.indexOf(':');
            if (sep < 0) {
                sep = entry.indexOf('=');
            }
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
     * Removes one surrounding pair only when both ends carry the same quote kind; a mixed pair
     * such as 'a" stays unchanged.
     */
    private static String stripQuotes(String s) {
        if (s.length() >= 2 && ((s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                || (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"'))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Empty input gives "" for String and null otherwise, which the collection, array and map
     * paths treat as an absent element; types without a branch get the string unchanged.
     */
    private static Object convertScalar(String value, Class<?> type) {
        if (value == null || value.isEmpty()) return type == String.class ? value : null;
        if (type == String.class) return value;
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == short.class || type == Short.class) return Short.parseShort(value);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(value);
        return value;
    }

    /**
     * Fetches the bean named "environment" and accepts it only if its runtime class name contains
     * "Environment"; any other object or a throw gives null, which makes refreshAll skip.
     */
    private static Object getEnvironment(Object beanFactory) {
        try {
            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Object env = getBeanMethod.invoke(beanFactory, "environment");
            if (env != null && env.getClass().getName().contains("Environment")) {
                return env;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries two sources in order: the static capturedBeanFactory of ApolloSpringConfigHelper, then
     * the static capturedContext of SpringConfigHelper, loaded by name, whose getBeanFactory is
     * called. Each step swallows its own errors so a failure moves on to the next, and a null
     * result makes refreshAll do nothing.
     */
    private static Object getBeanFactory() {
        // 1. Try Apollo's capturedBeanFactory
        try {
            Field field = ApolloSpringConfigHelper.class.getDeclaredField("capturedBeanFactory");
            field.setAccessible(true);
            Object bf = field.get(null);
            if (bf != null) {
                return bf;
            }
        } catch (Throwable ignored) {
        }
        // 2. Fallback: SpringConfigHelper's capturedContext
        try {
            Class<?> springHelperClass = Class.forName(
                    "io.evrebex.inst.config.spring.SpringConfigHelper");
            Field contextField = springHelperClass.getDeclaredField("capturedContext");
            contextField.setAccessible(true);
            Object context = contextField.get(null);
            if (context != null) {
                Method getBeanFactoryMethod = context.getClass().getMethod("getBeanFactory");
                Object bf = getBeanFactoryMethod.invoke(context);
                if (bf != null) {
                    LogManager.info(LOG_TITLE,
                            "Using BeanFactory from SpringConfigHelper (Apollo capturedBeanFactory was null)");
                    return bf;
                }
            }
        } catch (Throwable ignored) {
        }
        LogManager.warn(LOG_TITLE, "No BeanFactory available, @Value refresh will be skipped");
        return null;
    }
}
