package io.evrebex.inst.runtime.config.listener;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.util.StringUtil;

import com.google.auto.service.AutoService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the fields that serialization leaves out, read from the config property
 * {@value #SKIP_INFO_KEY}: entries separated by {@code ';'}, each a declaring class name, a
 * {@code ':'} and that class's field names separated by {@code ','}. For example
 * {@code "com.foo.User:password,token;com.foo.Order:cache"}.
 *
 * <p>Each {@link #load(Config)} replaces the whole table; a missing property empties it.
 */
@AutoService(ConfigListener.class)
public class SerializeSkipInfoListener implements ConfigListener {

    static final String SKIP_INFO_KEY = "sp.serialize.skip.info";

    private static volatile Map<String, Set<String>> skipFields = Collections.emptyMap();

    @Override
    public void load(Config evrebexConfig) {
        if (evrebexConfig == null) {
            return;
        }
        skipFields = parse(evrebexConfig.getString(SKIP_INFO_KEY));
    }

    static Map<String, Set<String>> parse(String value) {
        Map<String, Set<String>> result = new HashMap<>();
        for (String entry : StringUtil.split(value, ';')) {
            int colon = entry.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String className = entry.substring(0, colon).trim();
            Set<String> fields = StringUtil.splitToSet(entry.substring(colon + 1), ',');
            if (!className.isEmpty() && !fields.isEmpty()) {
                result.computeIfAbsent(className, k -> new HashSet<>()).addAll(fields);
            }
        }
        return result;
    }

    public static boolean isSkipField(String className, String fieldName) {
        Set<String> fields = skipFields.get(className);
        return fields != null && fields.contains(fieldName);
    }
}
