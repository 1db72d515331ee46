package io.evrebex.inst.config.core;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Applies Spring's <b>typed</b> conversion (Integer/Boolean/Enum/Duration/DataSize/...)
 * to a raw string / Map / List value.
 *
 * <p>This class has no Spring compile-time dependency: everything is
 * reflective. If a {@code ConversionService} has been installed we use it;
 * otherwise we fall back to a minimal hand-written converter.
 *
 * <h3>ConversionService installation</h3>
 *
 * <ul>
 *   <li>Callers install whatever instance they know is "the"
 *       ConversionService via {@link #install(Object)}.</li>
 *   <li>When no ConversionService is available yet, a
 *       {@link #registerLazyRefetch(LazyRefetch)} supplier can be registered;
 *       {@link #convert} will call it lazily on first miss.</li>
 * </ul>
 */
public final class SpringTypedValueConverter {

    private static final String LOG_TITLE = "sp.config.core.typed-converter";

    // --- ConversionService slot -------------------------------------------

    private static final AtomicReference<Object> CONVERSION_SERVICE = new AtomicReference<Object>();

    /**
     * A supplier used to lazily re-fetch the ConversionService on the first
     * conversion after a miss.
     */
    private static final AtomicReference<LazyRefetch> LAZY_REFETCH = new AtomicReference<LazyRefetch>();

    /** Latch that prevents repeated re-fetch attempts when the supplier returns null or throws. */
    private static volatile boolean lazyRefetchExhausted;

    /**
     * Supplier for the ConversionService. It is called on a conversion miss until it returns null
     * or throws once. After that the latch stops further calls, until registerLazyRefetch or a
     * non-null install re-arms it.
     */
    @FunctionalInterface
    public interface LazyRefetch {
        /** Returns a ConversionService instance or null if not yet available. */
        Object get();
    }

    private SpringTypedValueConverter() {}

    /**
     * Install an opaque ConversionService handle. Callers supply an
     * instance of {@code org.springframework.core.convert.ConversionService};
     * this layer treats it as {@code Object} to keep Core free of Spring
     * compile-time deps. Passing {@code null} uninstalls.
     */
    public static void install(Object conversionService) {
        // getAndSet hands back the previous handle. Installing the same instance again then
        // returns without logging or touching the latch.
        Object prev = CONVERSION_SERVICE.getAndSet(conversionService);
        if (prev == conversionService) return;
        // Only a non-null install re-arms the lazy refetch. Uninstalling leaves the latch as it
        // was, so a supplier that already gave up is not called again.
        if (conversionService != null) {
            lazyRefetchExhausted = false;
        }
        LogManager.info(LOG_TITLE, conversionService == null
            ? "ConversionService uninstalled (fallback to MinimalConverter)"
            : "ConversionService installed: " + conversionService.getClass().getName());
    }

    /**
     * Replaces any earlier supplier and re-arms the latch, so the new supplier gets one chance on
     * the next miss.
     */
    public static void registerLazyRefetch(LazyRefetch supplier) {
        LAZY_REFETCH.set(supplier);
        lazyRefetchExhausted = false;
    }

    public static boolean isConversionServiceInstalled() {
        return CONVERSION_SERVICE.get() != null;
    }

    // --- Public API --------------------------------------------------------

    public static Object convert(Object raw, Class<?> targetType) {
        return convert(raw, targetType, null);
    }

    /**
     * Convert raw value (Map/List/scalar) into targetType / element types.
     *
     * @param raw          raw value
     * @param targetType   declared field / setter-param type, or null for "don't convert"
     * @param elementTypes for Collection/Map/array targets: e.g. [String] or [String, String]
     */
    public static Object convert(Object raw, Class<?> targetType, Class<?>[] elementTypes) {
        // A null raw value yields null for every target, primitives included. Callers that assign
        // to primitive fields must handle it.
        if (raw == null) return null;

        // Container targets with declared element types always go through
        // conversion, even when raw already has the container shape.
        boolean needsElementConversion = elementTypes != null && elementTypes.length > 0
            && (Collection.class.isAssignableFrom(targetType == null ? Object.class : targetType)
                || (targetType != null && Map.class.isAssignableFrom(targetType))
                || (targetType != null && targetType.isArray()));

        // A null or Object target means no conversion. An instance of the target is returned as
        // is, unless element types must be coerced: a List raw value for a List target with
        // [Integer] still goes through conversion.
        if (targetType == null || targetType == Object.class
            || (!needsElementConversion && targetType.isInstance(raw))) {
            return raw;
        }

        Object cs = CONVERSION_SERVICE.get();
        // The supplier is tried only when nothing is installed and the latch is clear. A null
        // result or a throw sets the latch, so later misses skip the supplier.
        if (cs == null && !lazyRefetchExhausted) {
            LazyRefetch supplier = LAZY_REFETCH.get();
            if (supplier != null) {
                try {
                    Object fetched = supplier.get();
                    if (fetched != null) {
                        // install logs and re-arms the latch; assigning cs as well lets this same
                        // call use the fetched service.
                        install(fetched);
                        cs = fetched;
                    } else {
                        lazyRefetchExhausted = true;
                    }
                } catch (Throwable t) {
                    lazyRefetchExhausted = true;
                    LogManager.warn(LOG_TITLE,
                        "LazyRefetch supplier threw: " + t.getMessage()
                            + " — permanent MinimalConverter fallback");
                }
            }
        }

        // When the caller has set elementTypes for a container target, the
        // ConversionService is bypassed and MinimalConverter drives the
        // conversion so each element gets coerced according to its own
        // declared type.
        if (cs != null && !needsElementConversion) {
            try {
                // Methods are looked up by name on the runtime class, so Spring is never a
                // compile-time dependency. When canConvert answers false, conversion falls through
                // to MinimalConverter without a log line.
                Method canConvert = cs.getClass().getMethod(
                    "canConvert", Class.class, Class.class);
                Boolean ok = (Boolean) canConvert.invoke(cs, raw.getClass(), targetType);
                if (Boolean.TRUE.equals(ok)) {
                    Method convert = cs.getClass().getMethod(
                        "convert", Object.class, Class.class);
                    return convert.invoke(cs, raw, targetType);
                }
            } catch (Throwable t) {
                // Any reflection surprise (wrong version, conversion failure thrown
                // inside Spring) drops us to MinimalConverter.
                LogManager.warn(LOG_TITLE, "ConversionService threw for "
                    + raw.getClass().getName() + " → " + targetType.getName()
                    + ": " + t.getMessage()
                    + " — falling back to MinimalConverter");
            }
        }
        // Reached with no service, with element-typed containers, when canConvert said no, or
        // after the service threw.
        return MinimalConverter.convert(raw, targetType, elementTypes);
    }

    /**
     * Minimal fallback converter. Handles common scalar types, enums,
     * {@code Collection}s and arrays with a declared element type, and
     * {@code Map}s with declared key/value types.
     */
    public static final class MinimalConverter {

        private MinimalConverter() {}

        public static Object convert(Object raw, Class<?> targetType) {
            return convert(raw, targetType, null);
        }

        public static Object convert(Object raw, Class<?> targetType, Class<?>[] elementTypes) {
            if (raw == null) return null;

            // Parameterised collections/maps need element-level conversion even
            // when the raw already matches the outer shape. The short-circuit is
            // reserved for scalar / neutral-element targets.
            if (targetType == null || targetType.isInstance(raw)) {
                // Short-circuits only when no element types are declared or the target is not a
                // container. A List raw value for List with [Long] is therefore re-parsed.
                boolean canShortCircuit = elementTypes == null || elementTypes.length == 0
                    || (targetType != null
                        && !Collection.class.isAssignableFrom(targetType)
                        && !Map.class.isAssignableFrom(targetType)
                        && !targetType.isArray());
                if (canShortCircuit) return raw;
            }

            // A Collection raw value for a Collection target is converted element by element.
            if (raw instanceof Collection && Collection.class.isAssignableFrom(targetType)) {
                Class<?> et = (elementTypes != null && elementTypes.length >= 1)
                    ? elementTypes[0] : String.class;
                Collection<Object> out = Set.class.isAssignableFrom(targetType)
                    ? new LinkedHashSet<Object>() : new ArrayList<Object>();
                for (Object e : (Collection<?>) raw) {
                    out.add(e == null || et.isInstance(e) ? e : convert(e, et, null));
                }
                return out;
            }

            // Everything below works on String.valueOf(raw), so non-string raw values are parsed
            // from their toString form.
            String s = String.valueOf(raw);
            try {
                // Order matters: scalars first, then collections, maps and arrays, then enums. Any
                // RuntimeException, including a nested element failure, is rethrown as
                // ClassCastException naming the value and the target.
                Object scalar = tryScalar(s, targetType);
                if (scalar != PASS) return scalar;

                Object composite = tryComposite(s, targetType, elementTypes);
                if (composite != PASS) return composite;

                if (Enum.class.isAssignableFrom(targetType)) {
                    return convertEnum(s, targetType);
                }
            } catch (RuntimeException e) {
                throw new ClassCastException("MinimalConverter cannot convert '" + s
                    + "' to " + targetType.getName() + ": " + e.getMessage());
            }
            throw new ClassCastException("MinimalConverter: unsupported target type "
                + targetType.getName() + " for value '" + s + "'");
        }

        /**
         * Sentinel for "type not handled here". A plain null cannot serve, because blank int, long
         * and boolean input legitimately converts to null.
         */
        private static final Object PASS = new Object();

        // --- scalars -------------------------------------------------

        private static Object tryScalar(String s, Class<?> targetType) {
            // Returns PASS for non-scalar targets. Blank input gives null for Integer, Long and
            // Boolean, but throws for Double, Float, Short, Byte and the types after them.
            if (targetType == String.class
                || targetType == CharSequence.class) {
                return s;
            }
            if (targetType == Integer.class || targetType == int.class) {
                return parseInt(s);
            }
            if (targetType == Long.class || targetType == long.class) {
                return parseLong(s);
            }
            if (targetType == Boolean.class || targetType == boolean.class) {
                return parseBoolean(s);
            }
            if (targetType == Double.class || targetType == double.class) {
                return Double.valueOf(s.trim());
            }
            if (targetType == Float.class || targetType == float.class) {
                return Float.valueOf(s.trim());
            }
            if (targetType == Short.class || targetType == short.class) {
                return Short.valueOf(s.trim());
            }
            if (targetType == Byte.class || targetType == byte.class) {
                return Byte.valueOf(s.trim());
            }
            // Not trimmed: " a" is rejected, while a single space converts to ' '.
            if (targetType == Character.class || targetType == char.class) {
                String t = s;
                if (t.length() != 1) {
                    throw new IllegalArgumentException("Cannot convert '" + t + "' to char");
                }
                return Character.valueOf(t.charAt(0));
            }
            if (targetType == BigDecimal.class) return new BigDecimal(s.trim());
            if (targetType == BigInteger.class) return new BigInteger(s.trim());
            if (targetType == Duration.class) return parseDuration(s.trim());
            if (targetType == Instant.class) return Instant.parse(s.trim());
            if (targetType == LocalDate.class) return LocalDate.parse(s.trim());
            if (targetType == LocalDateTime.class) return LocalDateTime.parse(s.trim());
            if (targetType == LocalTime.class) return LocalTime.parse(s.trim());
            if (targetType == ZoneId.class) return ZoneId.of(s.trim());
            if (targetType == UUID.class) return UUID.fromString(s.trim());
            if (targetType == URI.class) return URI.create(s.trim());
            if (targetType == URL.class) {
                try {
                    return new URL(s.trim());
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            if (targetType == Charset.class) return Charset.forName(s.trim());
            if (targetType == Locale.class) return parseLocale(s.trim());
            if (targetType == Path.class) return Paths.get(s.trim());
            // Loads without running static initialisers. It uses the context loader, or this
            // class's loader when the thread has none.
            if (targetType == Class.class) {
                try {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    if (cl == null) cl = MinimalConverter.class.getClassLoader();
                    return Class.forName(s.trim(), false, cl);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("No class named " + s, e);
                }
            }
            // Compiled untrimmed, since surrounding whitespace can be part of the pattern.
            if (targetType == Pattern.class) return Pattern.compile(s);
            // Matched by name so no Spring import is needed; parsing is delegated to that class's
            // own parse method.
            if ("org.springframework.util.unit.DataSize".equals(targetType.getName())) {
                return parseSpringDataSize(s.trim(), targetType);
            }
            return PASS;
        }

        // --- composites ---------------------------------------------

        private static Object tryComposite(String s, Class<?> targetType, Class<?>[] elementTypes) {
            // elementTypes[0] is the element type for collections and the key type for maps, and
            // elementTypes[1] is the map value type. Missing entries default to String, which
            // keeps the raw segment text.
            Class<?> elementType = (elementTypes != null && elementTypes.length >= 1)
                ? elementTypes[0] : String.class;
            Class<?> keyType = (elementTypes != null && elementTypes.length >= 1)
                ? elementTypes[0] : String.class;
            Class<?> valueType = (elementTypes != null && elementTypes.length >= 2)
                ? elementTypes[1] : String.class;

            // The result is always an ArrayList here. The checks run List, then Set, then
            // Collection, so the more specific interface wins.
            if (List.class.isAssignableFrom(targetType)) {
                List<Object> out = new ArrayList<Object>();
                for (String part : splitCsv(s)) {
                    if (skipEmptySegment(part, elementType)) continue;
                    out.add(convertElement(part, elementType));
                }
                return out;
            }
            if (Set.class.isAssignableFrom(targetType)) {
                // LinkedHashSet keeps first-seen order and drops duplicates after conversion:
                // "1,01" for Set with [Integer] yields one element.
                Set<Object> out = new LinkedHashSet<Object>();
                for (String part : splitCsv(s)) {
                    if (skipEmptySegment(part, elementType)) continue;
                    out.add(convertElement(part, elementType));
                }
                return out;
            }
            if (Collection.class.isAssignableFrom(targetType)) {
                // Fall back to List when the caller didn't pin a specific impl.
                List<Object> out = new ArrayList<Object>();
                for (String part : splitCsv(s)) {
                    if (skipEmptySegment(part, elementType)) continue;
                    out.add(convertElement(part, elementType));
                }
                return out;
            }
            if (Map.class.isAssignableFrom(targetType)) {
                return parseMap(s, keyType, valueType);
            }
            // Empty segments are filtered first so the array can be sized before it is filled.
            // Array.set unboxes into primitive component arrays.
            if (targetType.isArray()) {
                Class<?> ct = targetType.getComponentType();
                // Filter out empty segments (e.g. from trailing commas) for
                // non-String component types so that `1, 2,` produces a
                // 2-element array rather than 3.
                List<String> kept = new ArrayList<String>();
                for (String part : splitCsv(s)) {
                    if (skipEmptySegment(part, ct)) continue;
                    kept.add(part);
                }
                Object array = Array.newInstance(ct, kept.size());
                for (int i = 0; i < kept.size(); i++) {
                    Array.set(array, i, convertElement(kept.get(i), ct));
                }
                return array;
            }
            return PASS;
        }

        /**
         * Skip empty segments from list/set/array targets, but ONLY when the
         * element type isn't String/Object — an explicit `List<String>` with
         * an empty segment must yield a list containing "", not silently
         * filter it out.
         */
        private static boolean skipEmptySegment(String part, Class<?> elementType) {
            // Example: "1, 2," gives [1, 2] for List with [Integer], but ["1", "2", ""] for List
            // with [String].
            if (elementType == null || elementType == String.class || elementType == Object.class) {
                return false;
            }
            return part == null || part.trim().isEmpty();
        }

        private static Object convertElement(String raw, Class<?> elementType) {
            // String and Object elements stay as the trimmed segment text. Other element types
            // recurse without element types, so nested containers get String elements.
            if (elementType == null || elementType == String.class || elementType == Object.class) {
                return raw;
            }
            return convert(raw, elementType, null);
        }

        /**
         * Enum lookup with tolerance. Tries in order:
         *   (1) exact constant name (case-sensitive),
         *   (2) upper-cased name,
         *   (3) normalised form where `.`/`-` collapse to `_` and case is upper.
         */
        private static Object convertEnum(String s, Class<?> targetType) {
            String trimmed = s.trim();
            try {
                // Example: "read-only" and "Read.Only" both resolve to READ_ONLY on the third
                // attempt. A failure there propagates and is rewrapped by convert.
                return Enum.valueOf((Class<? extends Enum>) targetType, trimmed);
            } catch (IllegalArgumentException e1) {
                try {
                    return Enum.valueOf((Class<? extends Enum>) targetType,
                            trimmed.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e2) {
                    String normalised = trimmed.replace('-', '_').replace('.', '_')
                            .toUpperCase(Locale.ROOT);
                    return Enum.valueOf((Class<? extends Enum>) targetType, normalised);
                }
            }
        }

        /**
         * Blank input returns null instead of throwing; the same rule holds for parseLong and
         * parseBoolean.
         */
        private static Object parseInt(String s) {
            String t = s.trim();
            if (t.isEmpty()) return null;
            return Integer.valueOf(t);
        }

        private static Object parseLong(String s) {
            String t = s.trim();
            if (t.isEmpty()) return null;
            return Long.valueOf(t);
        }

        /**
         * Accepts true/on/yes/1 and false/off/no/0. Words are case-insensitive, so "ON" maps to
         * true; anything else throws.
         */
        private static Boolean parseBoolean(String s) {
            String t = s.trim();
            if (t.isEmpty()) return null;
            if ("true".equalsIgnoreCase(t) || "on".equalsIgnoreCase(t)
                    || "yes".equalsIgnoreCase(t) || "1".equals(t)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(t) || "off".equalsIgnoreCase(t)
                    || "no".equalsIgnoreCase(t) || "0".equals(t)) return Boolean.FALSE;
            throw new IllegalArgumentException("Invalid boolean value: '" + s + "'");
        }

        private static Duration parseDuration(String s) {
            // ISO-8601 form, e.g. "PT15M". The input arrives already trimmed from tryScalar.
            if (s.startsWith("P") || s.startsWith("-P") || s.startsWith("p") || s.startsWith("-p")) {
                return Duration.parse(s);
            }
            // Supported forms (all case-insensitive on suffix):
            //   "500ms", "250us", "1500ms", "2s", "2m", "1h", "1d"
            //   "-10s"
            int i = 0;
            boolean neg = false;
            if (s.startsWith("-")) { neg = true; i++; }
            else if (s.startsWith("+")) { i++; }
            int j = i;
            while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
            if (j == i) throw new IllegalArgumentException("Invalid Duration: '" + s + "'");
            long value = Long.parseLong(s.substring(i, j));
            if (neg) value = -value;
            String unit = s.substring(j).trim().toLowerCase(Locale.ROOT);
            // A bare number is milliseconds: "1500" is 1.5 seconds. "250us" becomes 250 × 1000 =
            // 250000 ns. "m" means minutes, and suffixes match in any case after lowercasing.
            if (unit.isEmpty() || "ms".equals(unit)) return Duration.ofMillis(value);
            if ("us".equals(unit) || "µs".equals(unit)) return Duration.ofNanos(value * 1000L);
            if ("ns".equals(unit)) return Duration.ofNanos(value);
            if ("s".equals(unit)) return Duration.ofSeconds(value);
            if ("m".equals(unit)) return Duration.ofMinutes(value);
            if ("h".equals(unit)) return Duration.ofHours(value);
            if ("d".equals(unit)) return Duration.ofDays(value);
            throw new IllegalArgumentException("Unknown Duration unit '" + unit + "' in '" + s + "'");
        }

        private static Object parseSpringDataSize(String s, Class<?> dataSizeClass) {
            // Delegate to Spring via reflection so we don't import Spring directly.
            try {
                Method parse = dataSizeClass.getMethod("parse", CharSequence.class);
                return parse.invoke(null, s);
            } catch (Throwable t) {
                throw new IllegalArgumentException("Cannot parse DataSize '" + s + "': " + t.getMessage(), t);
            }
        }

        private static Locale parseLocale(String s) {
            // "en_US" and "en-US" both give language "en" and country "US"; a third part becomes
            // the variant.
            String normalised = s.replace('_', '-');
            String[] parts = normalised.split("-");
            if (parts.length == 1) return new Locale(parts[0]);
            if (parts.length == 2) return new Locale(parts[0], parts[1]);
            return new Locale(parts[0], parts[1], parts[2]);
        }

        private static final DateTimeFormatter UNUSED = DateTimeFormatter.ISO_INSTANT;

        private static List<String> splitCsv(String s) {
            // An empty string yields an empty list, so "" for a List target is [] and not [""].
            if (s.isEmpty()) return new ArrayList<String>();
            // Limit -1 keeps trailing empty segments so skipEmptySegment can decide per element
            // type. No quoting is honoured, so a comma always splits.
            String[] parts = s.split(",", -1);
            List<String> out = new ArrayList<String>(parts.length);
            for (String p : parts) out.add(p.trim());
            return out;
        }

        /**
         * Parse "{k1: v1, k2: v2}" / "k1=v1,k2=v2".
         * <p>
         * Pairs are separated by commas; within a pair, the first of ':' or '='
         * separates key and value. Surrounding quotes on keys and values are stripped.
         */
        private static Map<Object, Object> parseMap(String s, Class<?> keyType, Class<?> valueType) {
            Map<Object, Object> out = new LinkedHashMap<Object, Object>();
            if (s.isEmpty()) return out;
            String body = s.trim();
            if (body.length() >= 2 && body.charAt(0) == '{' && body.charAt(body.length() - 1) == '}') {
                body = body.substring(1, body.length() - 1).trim();
            }
            if (body.isEmpty()) return out;
            // Comma is the only top-level KV separator.
            for (String pair : body.split(",")) {
                // Whichever of ':' or '=' comes first separates key from value: "a=b:c" gives key
                // "a" and value "b:c".
                int idx = pair.indexOf(':');
                int idx2 = pair.indexOf('=');
                if (idx < 0 || (idx2 >= 0 && idx2 < idx)) idx = idx2;
                // A pair without either separator is dropped. split without a limit also drops
                // trailing empty pairs, and a repeated key keeps its last value.
                if (idx < 0) continue;
                String rawKey = stripQuotes(pair.substring(0, idx).trim());
                String rawVal = stripQuotes(pair.substring(idx + 1).trim());
                // Empty keys are only kept for String keys.
                if (rawKey.isEmpty() && keyType != null && keyType != String.class) continue;
                Object k = (keyType == null || keyType == String.class) ? rawKey : convertElement(rawKey, keyType);
                Object v = (valueType == null || valueType == String.class) ? rawVal : convertElement(rawVal, valueType);
                out.put(k, v);
            }
            return out;
        }

        private static String stripQuotes(String s) {
            // Strips one layer, and only when both ends carry the same quote character; 'a" is
            // left unchanged.
            if (s.length() >= 2 && (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''
                    || s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')) {
                return s.substring(1, s.length() - 1);
            }
            return s;
        }
    }
}
