package io.evrebex.inst.runtime.util.fastreflect;

/**
 * A wrapper that can match the arguments of a lambda and generate the matching result
 *
 * @param <W> Type of the Method Handle Wrapper
 * @param <T> Type of the request form, which can be an array or a collection
 * @param <R> Type of the return value after form matching and filtering
 */
public interface ArgumentMatcher<W, T, R> {

    /**
     * Pack the return value of the matched lambda
     *
     * @param lambdaWrapper lambda wrapper
     * @param lambdaArgs    the original arguments of this lambda
     * @return return value
     */
    R apply(W lambdaWrapper, T lambdaArgs);
}
