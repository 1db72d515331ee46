package io.evrebex.attr.extractor;

import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

import java.util.Map;

/**
 * Extracts the value of a specific HTTP request header.
 *
 * <p>Case sensitivity of the lookup depends on the header map supplied by the
 * {@link EntryContext}.</p>
 */
public final class HeaderExtractor implements AttrExtractor {
    private final String name;
    private final String key;

    public HeaderExtractor(String name, String headerName) {
        this.name = name;
        this.key = headerName;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void extract(EntryContext ctx, AttrSink sink) {
        Map<String, String> headers = ctx.requestHeaders();
        if (headers == null || headers.isEmpty()) return;
        // The lookup is by exact key. The servlet context supplies a case-insensitive map, so
        // there the case of the header name does not matter.
        String v = headers.get(key);
        if (v != null && !v.isEmpty()) {
            sink.put(name, v);
        }
    }
}
