/*
 * Looks up one response header in the context's header map and copies a non-empty value into the
 * sink under the extractor's name.
 */
package io.evrebex.attr.extractor;

import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

import java.util.Map;

/**
 * Extracts the value of a specific response header.
 */
public final class ResponseHeaderExtractor implements AttrExtractor {

    /**
     * name is the sink key that gets written; key is the header name that is looked up.
     */
    private final String name;
    private final String key;

    public ResponseHeaderExtractor(String name, String headerName) {
        this.name = name;
        this.key = headerName;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void extract(EntryContext ctx, AttrSink sink) {
        Map<String, String> headers = ctx.responseHeaders();
        if (headers == null || headers.isEmpty()) return;
        // Case matching follows the map's own key comparison, not this class.
        String v = headers.get(key);
        if (v != null && !v.isEmpty()) {
            sink.put(name, v);
        }
    }
}
