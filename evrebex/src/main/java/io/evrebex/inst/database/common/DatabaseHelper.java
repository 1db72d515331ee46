package io.evrebex.inst.database.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Database names for the ORM-level extractors: read once from a JDBC URL and kept per key (the
 * caller picks the key, e.g. the identity of a session factory).
 */
public class DatabaseHelper {

    private static final Map<Integer, String> DATABASE_NAMES = new ConcurrentHashMap<>();

    private DatabaseHelper() {
    }

    public static String computeIfAbsent(int key, Function<Integer, String> mappingFunction) {
        return DATABASE_NAMES.computeIfAbsent(key, mappingFunction);
    }

    /**
     * The database a JDBC URL names: the last path segment after host and port
     * ("jdbc:mariadb://127.0.0.1:3306/shop?useSSL=false" gives "shop"), or for URLs without "//"
     * the last ':'-separated part ("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1" gives "shop"). Properties
     * after ';' or '?' are left out; "unknown_db" when nothing is left.
     */
    public static String parseDatabaseName(String jdbcUrl) {
        if (jdbcUrl == null) {
            return "unknown_db";
        }
        String url = jdbcUrl;
        int end = indexOfAny(url, ";?");
        if (end >= 0) {
            url = url.substring(0, end);
        }
        int hosts = url.indexOf("//");
        String name;
        if (hosts >= 0) {
            int slash = url.indexOf('/', hosts + 2);
            name = slash >= 0 ? url.substring(slash + 1) : "";
        } else {
            name = url.substring(url.lastIndexOf(':') + 1);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.isEmpty() ? "unknown_db" : name;
    }

    private static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
