package io.evrebex.agent.bootstrap.model;

/**
 * The outcome of a replay: a value to return or a throwable to throw, and whether the caller
 * should ignore it and run the real call instead.
 */
public class MockResult {
    private final boolean ignoreMockResult;
    private final Object result;
    private final Throwable throwable;

    private MockResult(boolean ignoreMockResult, Object result, Throwable throwable) {
        this.ignoreMockResult = ignoreMockResult;
        this.result = result;
        this.throwable = throwable;
    }

    /**
     * A Throwable value is kept apart, so getThrowable() returns it and getResult() is null.
     */
    public static MockResult success(boolean ignoreMockResult, Object value) {
        if (value instanceof Throwable) {
            return new MockResult(ignoreMockResult, null, (Throwable) value);
        }
        return new MockResult(ignoreMockResult, value, null);
    }

    public Object getResult() {
        return result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isIgnoreMockResult() {
        return ignoreMockResult;
    }

    public boolean notIgnoreMockResult() {
        return !ignoreMockResult;
    }
}
