package io.evrebex.inst.runtime.util.fastreflect;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;

/**
 * What decides which wrapper can call an executable: whether it returns a value and how many
 * arguments it takes. A constructor counts as returning (the new instance).
 */
public final class MethodSignature {

    private final boolean returnsValue;

    private final int parameterCount;

    private MethodSignature(boolean returnsValue, int parameterCount) {
        this.returnsValue = returnsValue;
        this.parameterCount = parameterCount;
    }

    /**
     * The signature a wrapper method (see {@link LambdaWrapper.Factory}) serves.
     */
    public static MethodSignature fromWrapper(Method wrapper) {
        return new MethodSignature(wrapper.getReturnType() != void.class, wrapper.getParameterCount());
    }

    /**
     * The signature of the executable to be called.
     */
    public static MethodSignature from(Executable executable) {
        boolean returnsValue = !(executable instanceof Method) || ((Method) executable).getReturnType() != void.class;
        return new MethodSignature(returnsValue, executable.getParameterCount());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature other = (MethodSignature) o;
        return returnsValue == other.returnsValue && parameterCount == other.parameterCount;
    }

    @Override
    public int hashCode() {
        return 31 * (returnsValue ? 1 : 0) + parameterCount;
    }

    @Override
    public String toString() {
        return (returnsValue ? "get/" : "set/") + parameterCount;
    }
}
