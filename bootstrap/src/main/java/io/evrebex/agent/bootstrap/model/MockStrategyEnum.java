package io.evrebex.agent.bootstrap.model;

/**
 * How a replay query picks among recorded mockers: FIND_LAST repeats the last match once the
 * matches are used up, OVER_BREAK misses then, STRICT_MATCH accepts only an equal request.
 */
public enum MockStrategyEnum {
    FIND_LAST,
    OVER_BREAK,
    STRICT_MATCH
}
