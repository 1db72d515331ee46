package io.evrebex.agent.thirdparty.util.time;

/**
 * Time zone utilities.
 */
public class TimeZones {
    /** Identifier of the GMT time zone. */
    public static final String GMT_ID = "GMT";

    /**
     * Holds constants only; the private constructor blocks instantiation.
     */
    private TimeZones() {}
}
