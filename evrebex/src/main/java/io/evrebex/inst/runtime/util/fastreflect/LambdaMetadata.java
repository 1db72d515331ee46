package io.evrebex.inst.runtime.util.fastreflect;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;

/**
 * A wrapper method together with the matcher that calls a method handle of its shape with an
 * argument array.
 */
public final class LambdaMetadata {

    private final Method wrapperMethod;

    private final ArgumentMatcher<MethodHandle, Object[], ?> argumentMatcher;

    private LambdaMetadata(Method wrapperMethod, ArgumentMatcher<MethodHandle, Object[], ?> argumentMatcher) {
        this.wrapperMethod = wrapperMethod;
        this.argumentMatcher = argumentMatcher;
    }

    public static LambdaMetadata from(Method wrapperMethod, ArgumentMatcher<MethodHandle, Object[], ?> argumentMatcher) {
        return new LambdaMetadata(wrapperMethod, argumentMatcher);
    }

    public Method getWrapperMethod() {
        return wrapperMethod;
    }

    public ArgumentMatcher<MethodHandle, Object[], ?> getArgumentMatcher() {
        return argumentMatcher;
    }
}
