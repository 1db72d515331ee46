package io.evrebex.agent.bootstrap.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <E> List<E> newArrayList(E... elements) {
        List<E> list = new ArrayList<>(elements == null ? 0 : elements.length);
        if (elements != null) {
            Collections.addAll(list, elements);
        }
        return list;
    }
}
