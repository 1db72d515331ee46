package io.evrebex.attr.extractor;

import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

import java.net.URLDecoder;

/**
 * Extracts the value of a single query-string parameter.
 *
 * <p>Parsing is intentionally lightweight: we scan the raw query string for
 * {@code key=} and URL-decode the value. Duplicate keys honour the first
 * occurrence. Values are NOT HTML-escaped (we only extract an opaque string tag).</p>
 */
public final class QueryExtractor implements AttrExtractor {
    private final String name;
    private final String key;

    public QueryExtractor(String name, String key) {
        this.name = name;
        this.key = key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void extract(EntryContext ctx, AttrSink sink) {
        String qs = ctx.requestQueryString();
        if (qs == null || qs.isEmpty()) return;
        int len = qs.length();
        int keyLen = key.length();
        int from = 0;
        while (from < len) {
            int eq = qs.indexOf('=', from);
            if (eq < 0) return;
            int amp = qs.indexOf('&', from);
            // An & before the next = means the current parameter has no value. For example, in
            // "a&b=1" the scan skips "a" and resumes at "b".
            if (amp >= 0 && amp < eq) {
                // Parameter without a value: skip to the next one.
                from = amp + 1;
                continue;
            }
            // For example, "x=1&id=7" with key id: the first pass ends at index 3, and the second
            // pass matches id and takes "7".
            amp = qs.indexOf('&', eq + 1);
            int end = amp < 0 ? len : amp;
            int paramLen = eq - from;
            if (paramLen == keyLen && qs.regionMatches(from, key, 0, keyLen)) {
                String v = qs.substring(eq + 1, end);
                // An empty first occurrence still ends the scan, so later duplicates are never
                // consulted.
                if (!v.isEmpty()) {
                    sink.put(name, decode(v));
                }
                return;
            }
            if (amp < 0) return;
            from = amp + 1;
        }
    }

    private static String decode(String s) {
        // Fast path: no % or + present -> nothing to decode.
        if (s.indexOf('%') < 0 && s.indexOf('+') < 0) return s;
        try {
            // A malformed escape makes decode throw, and the raw value is then kept. A '+' decodes
            // to a space.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable ignored) {
            return s;
        }
    }
}
