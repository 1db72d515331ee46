package io.evrebex.agent.bootstrap.model;

/**
 * Declares which matching strategy should be applied for a particular dependency.
 */
public enum MatchStrategyKind {
    ENTRY_POINT,
    SIGNATURE_AND_ARGS,
    SQL_LIKE,
    HTTP_REQUEST,
    REDIS_COMMAND,
    DUBBO_RPC,
    MESSAGE_PRODUCE,
    DEFAULT_DEPENDENCY,
}
