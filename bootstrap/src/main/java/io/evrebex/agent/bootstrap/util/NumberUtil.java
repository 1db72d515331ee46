package io.evrebex.agent.bootstrap.util;

/**
 * Number parsing that never throws.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Parses str as an int; null, empty or malformed text gives 0.
     */
    public static int toInt(String str) {
        if (str == null) {
            return 0;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
