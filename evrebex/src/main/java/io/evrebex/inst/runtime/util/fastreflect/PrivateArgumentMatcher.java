/*
 * Builds a fixed table from lambda-wrapper method signatures to LambdaMetadata. Each entry carries
 * a matcher that spreads an Object[] of arguments into a MethodHandle call of fixed arity, from
 * zero to six. Callers look up an executable's metadata with getLambdaMeta, and the matcher then
 * runs the handle inside capture, which turns any Throwable into a null result.
 */
package io.evrebex.inst.runtime.util.fastreflect;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public enum PrivateArgumentMatcher {

    INSTANCE;

    /**
     * A map that records all the lambda generation methods
     */
    private final Map<MethodSignature, LambdaMetadata> argumentMatchers = new HashMap<>();

    PrivateArgumentMatcher() {
        // initialize SetterMethodHandles
        addMatcher(LambdaWrapper.Factory.SET, (wrapper, args) -> capture(() -> wrapper.invoke()));
        addMatcher(LambdaWrapper.Factory.CONSUMER_ARGS_1, (wrapper, args) -> capture(() -> wrapper.invoke(args[0])));
        addMatcher(LambdaWrapper.Factory.CONSUMER_ARGS_2, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1])));
        addMatcher(LambdaWrapper.Factory.CONSUMER_ARGS_3, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2])));
        addMatcher(LambdaWrapper.Factory.CONSUMER_ARGS_4, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2], args[3])));
        addMatcher(LambdaWrapper.Factory.CONSUMER_ARGS_5, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2], args[3], args[4])));
        addMatcher(LambdaWrapper.Factory.CONSUMER_ARGS_6, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2], args[3], args[4], args[5])));

        // initialize GetterMethodHandles
        addMatcher(LambdaWrapper.Factory.GET, (wrapper, args) -> capture(() -> wrapper.invoke()));
        addMatcher(LambdaWrapper.Factory.FUNCTION_ARGS_1, (wrapper, args) -> capture(() -> wrapper.invoke(args[0])));
        addMatcher(LambdaWrapper.Factory.FUNCTION_ARGS_2, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1])));
        addMatcher(LambdaWrapper.Factory.FUNCTION_ARGS_3, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2])));
        addMatcher(LambdaWrapper.Factory.FUNCTION_ARGS_4, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2], args[3])));
        addMatcher(LambdaWrapper.Factory.FUNCTION_ARGS_5, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2], args[3], args[4])));
        addMatcher(LambdaWrapper.Factory.FUNCTION_ARGS_6, (wrapper, args) -> capture(() -> wrapper.invoke(args[0], args[1], args[2], args[3], args[4], args[5])));
    }

    /**
     * Registration keys come from MethodSignature.fromWrapper while lookups use
     * MethodSignature.from, so a lookup hits only when both produce equal keys. A second put with
     * the same key replaces the earlier metadata.
     */
    private void addMatcher(Method method, ArgumentMatcher<MethodHandle, Object[], ?> matcher) {
        MethodSignature methodSignature = MethodSignature.fromWrapper(method);
        LambdaMetadata metadata = LambdaMetadata.from(method, matcher);
        argumentMatchers.put(methodSignature, metadata);
    }

    public LambdaMetadata getLambdaMeta(Executable original) {
        // Returns null when no matcher was registered for the signature.
        return argumentMatchers.get(MethodSignature.from(original));
    }

    public interface Action {
        /**
         * Declared to throw Throwable so it can wrap MethodHandle.invoke, which also declares
         * Throwable.
         */
        Object make() throws Throwable;
    }

    private Object capture(Action action) {
        try {
            return action.make();
        } catch (Throwable ignored) {
            return null;
        }
    }

}
