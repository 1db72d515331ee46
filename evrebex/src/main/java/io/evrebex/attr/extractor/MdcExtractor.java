package io.evrebex.attr.extractor;

import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

import java.util.Map;

/**
 * Extracts an MDC value.
 *
 * <p>When {@link EntryContext#mdc()} returns a null or empty map the
 * extractor silently skips.</p>
 */
public final class MdcExtractor implements AttrExtractor {
    private final String name;
    private final String key;

    public MdcExtractor(String name, String key) {
        this.name = name;
        this.key = key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void extract(EntryContext ctx, AttrSink sink) {
        Map<String, String> mdc = ctx.mdc();
        if (mdc == null || mdc.isEmpty()) return;
        // The key must match exactly. An empty MDC value is treated like a missing one and is not
        // written.
        String v = mdc.get(key);
        if (v != null && !v.isEmpty()) {
            sink.put(name, v);
        }
    }
}
