package io.evrebex.attr.extractor;

import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the first non-empty capturing group of a regex match on the request body.
 *
 * <p>When the pattern has no capturing group, the whole match becomes the
 * value. Bodies larger than {@code MAX_BODY_SCAN_BYTES} are skipped, and the
 * body bytes are decoded as UTF-8.</p>
 */
public final class RegexExtractor implements AttrExtractor {

    /** Hard cap on the body size that is scanned. */
    private static final int MAX_BODY_SCAN_BYTES = 1024 * 1024;

    private final String name;
    private final Pattern pattern;

    public RegexExtractor(String name, Pattern pattern) {
        this.name = name;
        this.pattern = pattern;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void extract(EntryContext ctx, AttrSink sink) {
        byte[] body = ctx.requestBodyBytes();
        if (body == null || body.length == 0) return;
        // Oversized bodies are skipped entirely, not truncated. The cap is 1048576 raw bytes, not
        // characters.
        if (body.length > MAX_BODY_SCAN_BYTES) return;
        // Malformed UTF-8 sequences become replacement characters instead of failing.
        String text = new String(body, StandardCharsets.UTF_8);
        Matcher m = pattern.matcher(text);
        if (!m.find()) return;
        // Only the first match is used. If every group is empty or unmatched, nothing is written.
        String value = m.groupCount() > 0 ? firstNonEmptyGroup(m) : m.group();
        if (value != null && !value.isEmpty()) {
            sink.put(name, value);
        }
    }

    private static String firstNonEmptyGroup(Matcher m) {
        int n = m.groupCount();
        for (int i = 1; i <= n; i++) {
            String g = m.group(i);
            if (g != null && !g.isEmpty()) return g;
        }
        return null;
    }
}
