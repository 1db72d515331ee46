package io.evrebex.inst.runtime.util.drop;

import java.util.Map;

/**
 * Serialises the drained {@link DropEntry} records into the details JSON payload: one object per
 * traceId with its (spanId, stage, reason) rows, plus the two counters of events that were not
 * aggregated.
 */
final class DropDetailSerializer {

    /** Application id, resolved once at class init. */
    private static final String APP_ID = resolveAppId();

    private static String resolveAppId() {
        String id = System.getProperty("sp.app.id");
        return (id != null && !id.isEmpty()) ? id : "unknown";
    }

    private DropDetailSerializer() {
    }

    static String toJson(Map<String, DropEntry> records, long overflow, long emptyTraceId) {
        StringBuilder sb = new StringBuilder(256 + records.size() * 256);
        sb.append("{\"appId\":").append(quote(APP_ID));
        appendLong(sb, "timestamp", System.currentTimeMillis());
        appendLong(sb, "overflow", overflow);
        appendLong(sb, "emptyTraceId", emptyTraceId);
        sb.append(",\"records\":[");
        boolean firstEntry = true;
        for (DropEntry entry : records.values()) {
            if (!firstEntry) {
                sb.append(',');
            }
            firstEntry = false;
            sb.append("{\"traceId\":").append(quote(entry.traceId));
            sb.append(",\"appId\":").append(quote(entry.appId));
            appendLong(sb, "createdAtMs", entry.createdAtMs);
            sb.append(",\"rows\":[");
            boolean firstRow = true;
            for (DropEntry.Row row : entry.rows) {
                if (!firstRow) {
                    sb.append(',');
                }
                firstRow = false;
                sb.append("{\"spanId\":").append(quote(row.spanId));
                sb.append(",\"parentSpanId\":").append(quote(row.parentSpanId));
                sb.append(",\"operation\":").append(quote(row.operation));
                sb.append(",\"category\":").append(quote(row.category));
                sb.append(",\"stage\":").append(quote(row.stage == null ? null : row.stage.name()));
                sb.append(",\"reason\":").append(quote(row.reason == null ? null : row.reason.name()));
                appendLong(sb, "firstDropMs", row.firstDropMs);
                appendLong(sb, "lastDropMs", row.lastDropMs);
                appendLong(sb, "count", row.count);
                sb.append(",\"detail\":").append(quote(row.detail));
                sb.append('}');
            }
            sb.append("]}");
        }
        sb.append("]}");
        return sb.toString();
    }

    private static void appendLong(StringBuilder sb, String key, long value) {
        sb.append(",\"").append(key).append("\":").append(value);
    }

    /**
     * A JSON string literal, or null. Details carry exception texts, so quotes, backslashes and
     * control characters are escaped.
     */
    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
