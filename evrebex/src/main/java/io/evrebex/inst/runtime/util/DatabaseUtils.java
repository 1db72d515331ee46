package io.evrebex.inst.runtime.util;

import io.evrebex.agent.bootstrap.util.StringUtil;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Operation names of database mockers.
 */
public class DatabaseUtils {

    private static final String DELIMITER = "@";

    /**
     * A table name after FROM, JOIN, INTO or UPDATE, optionally schema-qualified and quoted.
     */
    private static final Pattern TABLE = Pattern.compile(
            "\\b(?:from|join|into|update)\\s+[`\"\\[]?([\\w$]+(?:[`\"\\]]?\\.[`\"\\[]?[\\w$]+)*)",
            Pattern.CASE_INSENSITIVE);

    private DatabaseUtils() {
    }

    /**
     * "dbName@tables@ACTION@operation", where tables are the tables the SQL names (comma separated,
     * in order of appearance) and ACTION its first keyword. The operation comes back unchanged when
     * the SQL names no table.
     */
    public static String regenerateOperationName(String dbName, String operation, String sql) {
        if (StringUtil.isEmpty(sql)) {
            return operation;
        }
        String text = sql.trim();
        Set<String> tables = new LinkedHashSet<>();
        Matcher matcher = TABLE.matcher(text);
        while (matcher.find()) {
            tables.add(matcher.group(1).replaceAll("[`\"\\[\\]]", ""));
        }
        if (tables.isEmpty()) {
            return operation;
        }
        int end = 0;
        while (end < text.length() && Character.isLetter(text.charAt(end))) {
            end++;
        }
        String action = text.substring(0, end).toUpperCase(Locale.ROOT);
        return (dbName == null ? "" : dbName) + DELIMITER + String.join(",", tables) + DELIMITER + action
                + DELIMITER + operation;
    }
}
