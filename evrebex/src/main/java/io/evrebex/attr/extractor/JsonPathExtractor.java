/*
 * Picks the parsed body by phase, evaluates the path on it with MiniJsonPath, and puts the
 * resulting string into the sink under the extractor's name. When there is no parsed body, or the
 * result is null or empty, nothing is written.
 */
package io.evrebex.attr.extractor;

import io.evrebex.attr.rule.MiniJsonPath;
import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

/**
 * Extracts a scalar value from the parsed request or response JSON body
 * using {@link MiniJsonPath}.
 */
public final class JsonPathExtractor implements AttrExtractor {

    /** Which body the JsonPath is evaluated against. */
    public enum Phase {
        REQUEST,
        RESPONSE
    }

    private final String name;
    private final String jsonPath;
    private final Phase phase;

    public JsonPathExtractor(String name, String jsonPath, Phase phase) {
        this.name = name;
        this.jsonPath = jsonPath;
        this.phase = phase;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void extract(EntryContext ctx, AttrSink sink) {
        // Any phase other than REQUEST, including a null phase, reads the response body.
        Object parsed = phase == Phase.REQUEST
                ? ctx.parsedRequestJson()
                : ctx.parsedResponseJson();
        // A null body skips evaluation; the servlet context always returns null for the request
        // body, so REQUEST-phase rules write nothing there.
        if (parsed == null) return;
        String value = MiniJsonPath.evaluate(parsed, jsonPath);
        if (value != null && !value.isEmpty()) {
            sink.put(name, value);
        }
    }
}
