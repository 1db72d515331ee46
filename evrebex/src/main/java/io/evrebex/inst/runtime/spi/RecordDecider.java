package io.evrebex.inst.runtime.spi;

/**
 * Asked by an entry for every request before sampling, found through ServiceLoader.
 */
public interface RecordDecider {

    /**
     * @param adapter the entry's adapter of the request
     * @param request the entry's request
     * @return true to record this request whatever sampling and rate limits say
     */
    boolean shouldForceRecord(Object adapter, Object request);
}
