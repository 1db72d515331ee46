package io.evrebex.agent.bootstrap.internal;

/**
 * An immutable triple.
 */
public class ThreeElementPair<F, S, T> {
    private final F first;
    private final S second;
    private final T third;

    private ThreeElementPair(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <F, S, T> ThreeElementPair<F, S, T> of(F first, S second, T third) {
        return new ThreeElementPair<>(first, second, third);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public T getThird() {
        return third;
    }
}
