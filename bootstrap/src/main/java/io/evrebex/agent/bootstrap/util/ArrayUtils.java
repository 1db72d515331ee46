package io.evrebex.agent.bootstrap.util;

import java.util.function.Function;

/**
 * Array helpers.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Joins the converted elements with ','; null or empty gives "".
     */
    public static String toString(Object[] array, Function<Object, String> converter) {
        if (array == null || array.length == 0) {
            return StringUtil.EMPTY;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(converter.apply(array[i]));
        }
        return builder.toString();
    }
}
