package io.evrebex.inst.runtime.util.drop;

/**
 * Machine-readable drop reason.
 *
 * <p>Stats counters are derived from {@link DropStage} by
 * {@link DropStatsSerializer}; {@code DropReason} itself is not carried on the
 * stats path.</p>
 */
public enum DropReason {
    /**
     * reason is part of the DropEntry row key. Two reasons at the same span and stage therefore
     * give separate rows.
     */
    QUEUE_FULL,
    FAST_REJECT,
    FAST_REJECT_CPU,
    FAST_REJECT_MEMORY,
    FAST_REJECT_QUEUE,
    BACKEND_ERROR,
    NETWORK_ERROR,
    SIZE_EXCEEDED,
    SERIALIZE_ERROR,
    CONFIG_INVALID,
    /** A required component was not yet ready. */
    INIT_NOT_READY,
    /** Trace/mocker dropped because its owning case was already invalidated. */
    CASE_INVALIDATED,
    /** Discarded during shutdown. */
    SHUTDOWN_DISCARDED,
    UNKNOWN
}
