package io.evrebex.inst.redis.common;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the text that names a Redis call in a mocker from its parts.
 */
public class RedisKeyUtil {

    private static final char SEPARATOR = '_';

    private RedisKeyUtil() {
    }

    /**
     * The parts joined by '_'. Collections (a Set of keys), arrays and maps (key then value) are
     * flattened into their elements in iteration order; anything else is written as String.valueOf.
     */
    public static String generate(Object... parts) {
        StringBuilder key = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                append(key, part);
            }
        }
        return key.toString();
    }

    private static void append(StringBuilder key, Object part) {
        if (part instanceof Collection) {
            for (Object element : (Collection<?>) part) {
                append(key, element);
            }
        } else if (part instanceof Object[]) {
            for (Object element : (Object[]) part) {
                append(key, element);
            }
        } else if (part instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) part).entrySet()) {
                append(key, entry.getKey());
                append(key, entry.getValue());
            }
        } else {
            if (key.length() > 0) {
                key.append(SEPARATOR);
            }
            key.append(part);
        }
    }
}
