package io.evrebex.agent.bootstrap.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * String helpers for code that runs on the bootstrap class path, so JDK only.
 */
public class StringUtil {

    public static final String EMPTY = "";

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static String format(String template, Object... args) {
        return String.format(template, args);
    }

    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        return str.toLowerCase().contains(searchStr.toLowerCase());
    }

    /**
     * Splits on one character and drops empty parts; null or empty gives an empty array.
     */
    public static String[] split(String str, char separator) {
        if (isEmpty(str)) {
            return EMPTY_STRING_ARRAY;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        int start = 0;
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || str.charAt(i) == separator) {
                if (i > start) {
                    parts.add(str.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Trimmed, non-empty parts of str; null gives an empty set.
     */
    public static Set<String> splitToSet(String str, char separator) {
        Set<String> set = new HashSet<>();
        for (String part : split(str, separator)) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return set;
    }

    /**
     * Parses "k1=v1,k2=v2" (also ';' between pairs) into a map; null or empty gives an empty map.
     */
    public static Map<String, String> asMap(String str) {
        if (isEmpty(str)) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<>();
        for (String pair : str.split("[,;]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /**
     * Replaces every occurrence of each searchList[i] by replacementList[i]. With repeat the result
     * is searched again, up to timeToLive more passes.
     */
    public static String replaceEach(String text, String[] searchList, String[] replacementList,
                                     boolean repeat, int timeToLive) {
        if (isEmpty(text) || searchList == null || replacementList == null
                || searchList.length != replacementList.length) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        boolean changed = false;
        while (i < text.length()) {
            int match = -1;
            for (int s = 0; s < searchList.length; s++) {
                if (isNotEmpty(searchList[s]) && replacementList[s] != null
                        && text.startsWith(searchList[s], i)) {
                    match = s;
                    break;
                }
            }
            if (match < 0) {
                out.append(text.charAt(i++));
            } else {
                out.append(replacementList[match]);
                i += searchList[match].length();
                changed = true;
            }
        }
        String result = out.toString();
        if (repeat && changed && timeToLive > 0) {
            return replaceEach(result, searchList, replacementList, true, timeToLive - 1);
        }
        return result;
    }
}
