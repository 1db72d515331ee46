package io.evrebex.inst.runtime.util.drop;

/**
 * Stage where a capture artifact was observed but not ultimately exported.
 */
public enum DropStage {
    /** Before recording. */
    PRE_RECORD,
    /** In-memory merge queue. */
    MERGE_QUEUE,
    /** Async flush pool queue. */
    FLUSH_POOL,
    /** Health-rule rejection. */
    HEALTH_REJECT,
    /** Buffer rejected the mocker list. */
    BUFFER,
    /** Serialisation. */
    SERIALIZE,
    /** HTTP save. */
    HTTP_SAVE,
    /** HTTP query. */
    HTTP_QUERY,
    /** Payload exceeds a size limit. */
    SIZE_LIMIT,
    /** A dependency was not yet initialised. */
    DEPENDENCY_INIT,
    /**
     * UNKNOWN is the builder default. Like SIZE_LIMIT, it adds to no stats counter.
     */
    UNKNOWN
}
