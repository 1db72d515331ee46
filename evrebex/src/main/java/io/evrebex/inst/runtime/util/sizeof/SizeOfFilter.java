package io.evrebex.inst.runtime.util.sizeof;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Size of the filter, filter some attributes
 *
 */
public interface SizeOfFilter {
    /**
     * Ignore the fields inside the filter class, and change the returned Collection containing the logical fields, and return no longer Collections set out logical field will be ignored<br/>
     *
     * @param fieldClass Class
     * @param fields     Field
     * @return Field
     */
    Collection<Field> filterFields(Class<?> fieldClass, Collection<Field> fields);

    /**
     * Filtered class
     *
     * @param fieldClass Class
     * @return boolean
     */
    boolean filterClass(Class<?> fieldClass);

}
