/*
 * Immutable outcome of a replay lookup. MISS means the real call runs, hitValue supplies a
 * response that may be null, and hitThrowable supplies an exception.
 */
package io.evrebex.inst.grpc;

/**
 * gRPC replay 路径返回值.
 *
 * <p>三态语义:{@link #MISS} = 没命中(走原方法), {@link #hitValue} = 命中成功语义,
 * {@link #hitThrowable} = 命中异常语义。
 */
public final class ReplayResult {

    public static final ReplayResult MISS = new ReplayResult(false, null, null);

    private final boolean hit;
    private final Object value;
    private final Throwable throwable;

    private ReplayResult(boolean hit, Object value, Throwable throwable) {
        this.hit = hit;
        this.value = value;
        this.throwable = throwable;
    }

    public static ReplayResult hitValue(Object value) {
        return new ReplayResult(true, value, null);
    }

    public static ReplayResult hitThrowable(Throwable t) {
        return new ReplayResult(true, null, t);
    }

    public boolean isHit() {
        return hit;
    }

    /**
     * Decided from the throwable alone, so hitThrowable(null) is a hit that reports false here,
     * and callers then take the value path with a null value.
     */
    public boolean isThrowable() {
        return throwable != null;
    }

    public Object getValue() {
        return value;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
