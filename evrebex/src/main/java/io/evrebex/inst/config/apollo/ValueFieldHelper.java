package io.evrebex.inst.config.apollo;

import io.evrebex.inst.config.core.OverrideValue;
import io.evrebex.inst.config.core.ReplayConfigOverride;
import io.evrebex.inst.config.core.SpringTypedValueConverter;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replay hook for @Value("${key}") fields rewritten to call this helper.
 *
 * <p>Returns null when there's no usable replay override, so the caller keeps the real value.
 */
public final class ValueFieldHelper {

    private static final String LOG_TITLE = "sp.apollo.value-helper";

    /**
     * Property keys whose override-served line was already logged; only the first hit per
     * propertyKey is logged.
     */
    private static final Set<String> SERVED_LOG_ONCE = ConcurrentHashMap.newKeySet();

    private ValueFieldHelper() {}

    /** Returns the boxed wrapper for primitive classes (e.g. int → Integer); identity for others. */
    private static Class<?> wrapperType(Class<?> t) {
        // int.class.isInstance is false for every object, so without this mapping every primitive
        // field would fail the assignability check in checkOverride.
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        return t;
    }

    /** Backwards-compatible raw lookup — returns the raw override value or null. */
    @Deprecated
    public static Object checkOverride(String propertyKey) {
        OverrideValue ov = ReplayConfigOverride.lookupOverride(propertyKey);
        // The override value is returned unconverted, whatever its type.
        return ov.isPresent() ? ov.value() : null;
    }

    /**
     * Looks up an override for {@code propertyKey} and converts it to the
     * {@code fieldDescriptor} type via {@link SpringTypedValueConverter}. Returns {@code null} on
     * any of:
     * <ul>
     *   <li>no override is present or its value is null,</li>
     *   <li>the descriptor cannot be resolved to a class (logged at WARN),</li>
     *   <li>conversion throws a {@link Throwable} (logged at WARN),</li>
     *   <li>the converted instance is not assignable to the descriptor's class
     *       (logged at WARN).</li>
     * </ul>
     *
     * @param propertyKey the {@code @Value} key
     * @param fieldDescriptor the field's JVM type descriptor (e.g. {@code "Ljava/lang/String;"},
     *        {@code "Ljava/util/List;"})
     * @return the converted value, or {@code null} (caller falls through to real field)
     */
    public static Object checkOverride(String propertyKey, String fieldDescriptor) {
        // An empty signature means no element types are passed to the converter.
        return checkOverride(propertyKey, fieldDescriptor, "");
    }

    /**
     * Generic-aware overload — the field's generic signature supplies the type arguments passed
     * to {@link SpringTypedValueConverter}. An empty signature falls back to the no-generic path
     * (raw target type only).
     */
    public static Object checkOverride(String propertyKey, String fieldDescriptor, String genericSignature) {
        OverrideValue ov = ReplayConfigOverride.lookupOverride(propertyKey);
        if (!ov.isPresent()) {
            return null;
        }
        Object raw = ov.value();
        // A present override that holds null is treated like no override.
        if (raw == null) {
            return null;
        }

        Class<?> targetType = resolveTargetType(fieldDescriptor);
        if (targetType == null) {
            LogManager.warn(LOG_TITLE,
                "Unresolvable field descriptor '" + fieldDescriptor + "' for propertyKey="
                    + propertyKey + " — falling back to real field");
            return null;
        }

        // Decode generic args from the field signature (e.g. "Ljava/util/Map<Ljava/lang/String;Ljava/lang/String;>;")
        // into actual Class[] for SpringTypedValueConverter. Empty/null signature → no generics.
        Class<?>[] elementTypes = null;
        if (genericSignature != null && !genericSignature.isEmpty()) {
            elementTypes = resolveElementTypes(genericSignature);
        }

        try {
            Object converted = SpringTypedValueConverter.convert(raw, targetType, elementTypes);

            // Verify the converted instance is assignable to the descriptor's
            // class (its boxed wrapper for primitives).
            if (converted != null && !wrapperType(targetType).isInstance(converted)) {
                LogManager.warn(LOG_TITLE,
                    "converted value type " + converted.getClass().getName()
                        + " not assignable to " + targetType.getName() + " for propertyKey="
                        + propertyKey + " — falling back to real field");
                return null;
            }

            if (converted == null) {
                return null;
            }

            // add returns true only on the first call per key, so repeated reads of a field log
            // once, even across threads.
            if (SERVED_LOG_ONCE.add(propertyKey)) {
                LogManager.info(LOG_TITLE,
                    "override served: key=" + propertyKey
                        + ", target=" + targetType.getName()
                        + ", typed=" + converted.getClass().getName());
            }
            return converted;
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE,
                "Cannot convert override for propertyKey=" + propertyKey
                    + " to " + targetType.getName() + " (raw=" + safeToString(raw)
                    + "): " + t.getClass().getName() + ": " + t.getMessage()
                    + " — falling back to real field");
            return null;
        }
    }

    /** Resolves a JVM field type descriptor to a {@link Class} for conversion. */
    private static Class<?> resolveTargetType(String fieldDescriptor) {
        if (fieldDescriptor == null || fieldDescriptor.isEmpty()) {
            return null;
        }
        // Primitive descriptors are mapped directly because Class.forName cannot load names like
        // "int". 'V' or any other leading character gives null.
        switch (fieldDescriptor.charAt(0)) {
            case 'B': return byte.class;
            case 'C': return char.class;
            case 'D': return double.class;
            case 'F': return float.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'S': return short.class;
            case 'Z': return boolean.class;
            case 'L': {
                // L<internal-name>; — strip the surrounding L...; and convert
                // inner '/' to '.' for Class.forName.
                String internalName = fieldDescriptor.substring(1, fieldDescriptor.length() - 1);
                // For example, "Ljava/util/List;" becomes "java.util.List".
                return loadClass(internalName.replace('/', '.'));
            }
            // Class.forName accepts array names in descriptor form, such as "[Ljava.lang.String;"
            // or "[I".
            case '[': {
                // Array descriptors ([I, [Ljava/lang/String;, ...) are loaded
                // by their descriptor name with '/' replaced by '.'.
                return loadClass(fieldDescriptor.replace('/', '.'));
            }
            default: return null;
        }
    }

    /**
     * Walks a generic signature ({@code "Ljava/util/Map<Ljava/lang/String;Ljava/lang/String;>;"})
     * and returns the type-argument {@link Class}[] for use by {@link
     * SpringTypedValueConverter#convert}. Returns null when the signature has no generics or a
     * type argument cannot be resolved to a class.
     */
    static Class<?>[] resolveElementTypes(String signature) {
        // Find the first '<' and its matching '>'. Nested generics
        // ("List<Map<String,X>>") keep their depth.
        int open = signature.indexOf('<');
        // Example: "Ljava/util/Map<Ljava/lang/String;Ljava/lang/Integer;>;" gives [String,
        // Integer]. A nested argument, such as a Map inside a List, yields only the raw Map class.
        if (open < 0) return null;
        int close = findMatching(signature, open);
        // findMatching returns -1 when the '<' has no closing '>'.
        if (close <= open) return null;

        // Split type-args by depth-0 ';' inside the angle brackets.
        String inner = signature.substring(open + 1, close);
        List<String> args = splitTypeArgs(inner);
        List<Class<?>> classes = new ArrayList<>(args.size());
        for (String arg : args) {
            Class<?> c = classForTypeArg(arg);
            // One unresolvable argument (a type variable, a wildcard or an unloadable class)
            // discards the whole array rather than returning a partial one.
            if (c == null) return null;
            classes.add(c);
        }
        return classes.toArray(new Class<?>[0]);
    }

    private static int findMatching(String sig, int openIdx) {
        int depth = 0;
        // Starting at the '<' itself sets depth to 1 at once, so the first return to 0 is its
        // match.
        for (int i = openIdx; i < sig.length(); i++) {
            char c = sig.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /** Splits "TK;TV;" or "Ljava/lang/String;" on depth-0 ';'. */
    private static List<String> splitTypeArgs(String inner) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ';' && depth == 0) {
                out.add(inner.substring(start, i + 1));
                start = i + 1;
            }
        }
        // Text after the last depth-0 ';' is still kept as an argument so it can be rejected
        // later. For example, "Ljava/util/List<*>;" yields "*", which makes the result null.
        if (start < inner.length()) {
            String tail = inner.substring(start);
            if (!tail.isEmpty()) out.add(tail);
        }
        return out;
    }

    /** Resolves a single type-arg descriptor ("Ljava/lang/String;" or "TT;") to its Class, or null. */
    private static Class<?> classForTypeArg(String arg) {
        if (arg.isEmpty()) return null;
        char first = arg.charAt(0);
        if (first == 'T' || first == '*' || first == '+' || first == '-') {
            // Type variable, wildcard, or extends/super wildcard — no
            // concrete class to resolve.
            return null;
        }
        if (first == 'L') {
            int semi = arg.indexOf(';');
            if (semi < 0) return null;
            int lt = arg.indexOf('<');
            String internalName;
            // The first ';' may lie inside the argument's own generics, so the name ends at '<'
            // when that comes first. For example, "Ljava/util/Map<Ljava/lang/String;...>;" loads
            // java.util.Map.
            if (lt > 0 && lt < semi) {
                internalName = arg.substring(1, lt);
            } else {
                internalName = arg.substring(1, semi);
            }
            return loadClass(internalName.replace('/', '.'));
        }
        if (first == '[') {
            return loadClass(arg.replace('/', '.'));
        }
        return null;
    }

    /** Best-effort class load — returns null if the class cannot be found. */
    private static Class<?> loadClass(String name) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ValueFieldHelper.class.getClassLoader();
        try {
            // initialize=false, so loading runs no static initialisers. The context loader is
            // tried first, and the fallback uses this class's own loader.
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
    }

    private static String safeToString(Object raw) {
        try {
            String s = String.valueOf(raw);
            // The logged raw value is capped at 80 characters, and a throwing toString cannot
            // break the warning.
            return s.length() > 80 ? s.substring(0, 80) + "…" : s;
        } catch (Throwable t) {
            return "<unprintable>";
        }
    }
}
