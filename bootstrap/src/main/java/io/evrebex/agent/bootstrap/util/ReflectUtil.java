package io.evrebex.agent.bootstrap.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Supplies a Field or Method; may throw when the member does not exist.
     */
    public interface MemberSupplier {
        AccessibleObject get() throws Exception;
    }

    /**
     * Reads the supplied field, or invokes the supplied method with args, on target. A missing
     * member or a failed access gives null, never an exception.
     */
    public static Object getFieldOrInvokeMethod(MemberSupplier supplier, Object target, Object... args) {
        try {
            AccessibleObject member = supplier.get();
            if (member == null) {
                return null;
            }
            member.setAccessible(true);
            if (member instanceof Field) {
                return ((Field) member).get(target);
            }
            if (member instanceof Method) {
                return ((Method) member).invoke(target, args);
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }
}
