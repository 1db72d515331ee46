package io.evrebex.attr.rule;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dependency-free dotted JSONPath evaluator that walks a Gson
 * {@code JsonElement} tree (shaded or un-shaded) through reflection.
 *
 * <p>Supported grammar:
 *
 * <pre>
 *   $.foo.bar[0]['key with space']
 * </pre>
 *
 * Anything outside this grammar makes {@code evaluate} return
 * {@code null}. Reflective handles are resolved once per runtime class
 * and cached; a node type lacking the expected methods yields
 * {@code null} and a one-time warning instead of an exception.
 */
public final class MiniJsonPath {

    /** One-shot guard so we only print the incompat warning once per JVM. */
    private static final AtomicBoolean WARNED_INCOMPATIBLE = new AtomicBoolean(false);

    /**
     * Cache of {@link JsonShape} per root runtime class, including
     * {@link JsonShape#MISSING} verdicts for incompatible classes.
     */
    private static final ConcurrentHashMap<Class<?>, JsonShape> SHAPE_CACHE = new ConcurrentHashMap<>();

    private MiniJsonPath() {}

    /**
     * Walk {@code path} over {@code root}. Returns a primitive match as
     * its string value, any other non-null match via {@code toString()},
     * or {@code null} when the path is malformed, nothing matches, or
     * the matched node is a JSON null.
     */
    public static String evaluate(Object root, String path) {
        if (root == null || path == null || path.isEmpty()) {
            return null;
        }
        // Paths must be rooted; "foo.bar" and "$a" both yield null.
        if (path.charAt(0) != '$') {
            return null;
        }
        JsonShape shape = shapeOf(root);
        if (shape == null) {
            return null;
        }
        try {
            Object cursor = root;
            int i = 1; // skip leading '$'
            int n = path.length();
            // Stops as soon as the cursor is missing or a JSON null, so "$.a.b" on {"a":null}
            // returns null without reading "b".
            while (i < n && cursor != null && !shape.isNull(cursor)) {
                char c = path.charAt(i);
                // A dotted key runs to the next '.' or '[', so keys containing those characters
                // need the ['...'] form. "$..a" and a trailing "$.a." produce an empty key and
                // return null.
                if (c == '.') {
                    int end = nextSegmentEnd(path, i + 1);
                    String key = path.substring(i + 1, end);
                    if (key.isEmpty()) {
                        return null;
                    }
                    cursor = childByKey(cursor, key, shape);
                    i = end;
                } else if (c == '[') {
                    // The first ']' closes the bracket, so a quoted key cannot itself contain ']'.
                    int close = path.indexOf(']', i + 1);
                    if (close < 0) {
                        return null;
                    }
                    // Surrounding spaces are allowed: "[ 0 ]" works like "[0]".
                    String token = path.substring(i + 1, close).trim();
                    cursor = childByToken(cursor, token, shape);
                    i = close + 1;
                } else {
                    return null;
                }
            }
            return toScalar(cursor, shape);
        } catch (Throwable ignored) {
            // Reflection or any unexpected indexing failure → no match.
            return null;
        }
    }

    /** Returns the index of the next '.' or '[', or path length. */
    private static int nextSegmentEnd(String path, int from) {
        int n = path.length();
        for (int j = from; j < n; j++) {
            char c = path.charAt(j);
            if (c == '.' || c == '[') {
                return j;
            }
        }
        return n;
    }

    private static Object childByKey(Object parent, String key, JsonShape shape)
            throws Exception {
        if (parent == null || !shape.isObject(parent)) {
            return null;
        }
        Object obj = shape.asObject(parent);
        // The has check makes an absent key return null. A key present with JSON null returns the
        // JsonNull node, and the loop and toScalar then treat it as no match.
        return shape.objectHas(obj, key) ? shape.objectGet(obj, key) : null;
    }

    private static Object childByToken(Object parent, String token, JsonShape shape)
            throws Exception {
        if (parent == null) {
            return null;
        }
        // Quoted bracket key: ['k'] or ["k"]
        if (token.length() >= 2) {
            // A lone quote (length 1) or mismatched quotes are not treated as a quoted key. Quotes
            // are stripped but never unescaped.
            char first = token.charAt(0);
            char last = token.charAt(token.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                return childByKey(parent, token.substring(1, token.length() - 1), shape);
            }
        }
        // Numeric tokens index arrays only; "[0]" on an object does not look up the key "0".
        if (shape.isArray(parent)) {
            try {
                // "-1" is rejected by the bounds check rather than counted from the end. An
                // out-of-int-range token throws NumberFormatException, which also gives null.
                int idx = Integer.parseInt(token);
                Object arr = shape.asArray(parent);
                int size = shape.arraySize(arr);
                if (idx < 0 || idx >= size) {
                    return null;
                }
                return shape.arrayGet(arr, idx);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return null;
    }

    private static String toScalar(Object el, JsonShape shape) throws Exception {
        if (el == null || shape.isNull(el)) {
            return null;
        }
        // Primitives come back without JSON quoting, e.g. the string "abc" as abc. Objects and
        // arrays fall through to toString().
        if (shape.isPrimitive(el)) {
            return shape.primitiveAsString(el);
        }
        return el.toString();
    }

    /**
     * Returns the per-class {@link JsonShape} for {@code root}'s runtime
     * class, caching every lookup in {@link #SHAPE_CACHE}. A cached
     * MISSING verdict is translated back to {@code null} for the caller;
     * the first miss also prints a warning.
     */
    private static JsonShape shapeOf(Object root) {
        // The cache is keyed by the exact runtime class, so JsonObject, JsonArray and
        // JsonPrimitive roots each get their own entry. The shape built from the root's class is
        // reused for every node below it.
        Class<?> cls = root.getClass();
        // Plain get-then-put rather than computeIfAbsent: concurrent first calls may each resolve
        // the class, and the last put wins.
        JsonShape cached = SHAPE_CACHE.get(cls);
        if (cached != null) {
            return cached == JsonShape.MISSING ? null : cached;
        }
        JsonShape shape = JsonShape.resolve(cls);
        SHAPE_CACHE.put(cls, shape);
        if (shape == JsonShape.MISSING) {
            // One warning per JVM in total, not per class; later incompatible classes are cached
            // silently.
            if (WARNED_INCOMPATIBLE.compareAndSet(false, true)) {
                System.err.println("[sp-attr] MiniJsonPath: unrecognised JSON node "
                        + "type " + cls.getName() + "; jsonPath rules will be "
                        + "skipped. Expected a Gson JsonElement (shaded or un-shaded).");
            }
            return null;
        }
        return shape;
    }

    /**
     * Reflective handle bundle that lets us walk a JsonElement tree
     * regardless of which jar the class came from. Built once per
     * JsonElement runtime class via {@link #resolve(Class)}.
     */
    private static final class JsonShape {
        /**
         * Sentinel for a negative verdict, since ConcurrentHashMap rejects null values; it lets
         * incompatible classes be cached too.
         */
        static final JsonShape MISSING = new JsonShape();

        private final Method isJsonObject;
        private final Method isJsonArray;
        private final Method isJsonPrimitive;
        private final Method isJsonNull;
        private final Method getAsJsonObject;
        private final Method getAsJsonArray;
        private final Method objectHas;
        private final Method objectGet;
        private final Method arraySize;
        private final Method arrayGet;
        private final Method primitiveAsString;

        /**
         * Only used for MISSING; its handles are all null, so none of the instance methods may be
         * called on it, and shapeOf never hands it out.
         */
        private JsonShape() {
            this.isJsonObject = this.isJsonArray = this.isJsonPrimitive = this.isJsonNull = null;
            this.getAsJsonObject = this.getAsJsonArray = null;
            this.objectHas = this.objectGet = null;
            this.arraySize = this.arrayGet = null;
            this.primitiveAsString = null;
        }

        private JsonShape(Method isJsonObject, Method isJsonArray, Method isJsonPrimitive,
                          Method isJsonNull, Method getAsJsonObject, Method getAsJsonArray,
                          Method objectHas, Method objectGet, Method arraySize,
                          Method arrayGet, Method primitiveAsString) {
            this.isJsonObject = isJsonObject;
            this.isJsonArray = isJsonArray;
            this.isJsonPrimitive = isJsonPrimitive;
            this.isJsonNull = isJsonNull;
            this.getAsJsonObject = getAsJsonObject;
            this.getAsJsonArray = getAsJsonArray;
            this.objectHas = objectHas;
            this.objectGet = objectGet;
            this.arraySize = arraySize;
            this.arrayGet = arrayGet;
            this.primitiveAsString = primitiveAsString;
        }

        static JsonShape resolve(Class<?> cls) {
            try {
                Method isObj = findNoArg(cls, "isJsonObject");
                Method isArr = findNoArg(cls, "isJsonArray");
                Method isPrim = findNoArg(cls, "isJsonPrimitive");
                Method isNull = findNoArg(cls, "isJsonNull");
                Method asObj = findNoArg(cls, "getAsJsonObject");
                Method asArr = findNoArg(cls, "getAsJsonArray");
                Method asString = asObj == null ? null
                        : findNoArg(asObj.getDeclaringClass(), "getAsString");
                // All seven no-arg methods must exist before their return types are inspected.
                if (isObj == null || isArr == null || isPrim == null
                        || isNull == null || asObj == null || asArr == null
                        || asString == null) {
                    return MISSING;
                }
                // Member lookups go through the declared return types, so a shaded element is
                // paired with its own shaded object and array classes.
                Class<?> objClass = asObj.getReturnType();
                Class<?> arrClass = asArr.getReturnType();
                Method has = objClass.getMethod("has", String.class);
                Method get = objClass.getMethod("get", String.class);
                Method size = arrClass.getMethod("size");
                Method idxGet = arrClass.getMethod("get", int.class);
                return new JsonShape(isObj, isArr, isPrim, isNull, asObj,
                        asArr, has, get, size, idxGet, asString);
            } catch (Throwable t) {
                // Reached when has, get, size or get(int) is missing, or when reflection is
                // refused.
                return MISSING;
            }
        }

        /**
         * Returns null rather than throwing, so resolve can check every required method at once.
         */
        private static Method findNoArg(Class<?> cls, String name) {
            try {
                return cls.getMethod(name);
            } catch (NoSuchMethodException nsme) {
                return null;
            }
        }

        boolean isObject(Object el) throws Exception {
            // Invocation failures propagate, and evaluate's catch-all turns them into a null
            // result.
            return (Boolean) isJsonObject.invoke(el);
        }

        boolean isArray(Object el) throws Exception {
            return (Boolean) isJsonArray.invoke(el);
        }

        boolean isPrimitive(Object el) throws Exception {
            return (Boolean) isJsonPrimitive.invoke(el);
        }

        boolean isNull(Object el) throws Exception {
            return (Boolean) isJsonNull.invoke(el);
        }

        Object asObject(Object el) throws Exception {
            return getAsJsonObject.invoke(el);
        }

        Object asArray(Object el) throws Exception {
            return getAsJsonArray.invoke(el);
        }

        boolean objectHas(Object obj, String key) throws Exception {
            return (Boolean) objectHas.invoke(obj, key);
        }

        Object objectGet(Object obj, String key) throws Exception {
            return objectGet.invoke(obj, key);
        }

        int arraySize(Object arr) throws Exception {
            return (Integer) arraySize.invoke(arr);
        }

        Object arrayGet(Object arr, int idx) throws Exception {
            // idx is boxed to Integer for invoke, which matches the get(int) handle.
            return arrayGet.invoke(arr, idx);
        }

        String primitiveAsString(Object el) throws Exception {
            return (String) primitiveAsString.invoke(el);
        }
    }
}
