package io.evrebex.inst.runtime.util.sizeof;

/**
 * Size of the listener
 *
 */
public interface VisitorListener {
    /**
     * Access to object
     *
     * @param obj  Object
     * @param size Access to the object size
     */
    void visited(Object obj, long size);

}
