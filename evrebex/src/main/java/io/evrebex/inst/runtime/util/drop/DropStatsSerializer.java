package io.evrebex.inst.runtime.util.drop;

/**
 * Serialises a {@link DropSnapshot} into the stats JSON payload.
 *
 * <p>Every stats field is emitted even when its counter is zero.
 * {@code serializeError} and {@code caseInvalidLate} are always written as
 * {@code 0}.</p>
 */
final class DropStatsSerializer {

    /** Application id, resolved once at class init. */
    private static final String APP_ID = resolveAppId();

    /**
     * Resolved the same way as in DropAggregator, at this class's own init. Both see the same id
     * only if the property is set before either class loads.
     */
    private static String resolveAppId() {
        String id = System.getProperty("sp.app.id");
        return (id != null && !id.isEmpty()) ? id : "unknown";
    }

    private DropStatsSerializer() {
    }

    /**
     * Build the stats JSON body. Returns {@code null} when no counted drops and
     * no attempts occurred in the window.
     */
    static String toJson(DropSnapshot snapshot) {
        long emptyTraceId = snapshot.emptyTraceIdDropped;
        long overflow = snapshot.overflowDropped;

        // Each counter sums row counts for one stage. The variable names follow the stats field
        // names, not the stage names.
        long invalidCase = 0;          // PRE_RECORD
        long mergeQueueFull = 0;       // MERGE_QUEUE
        long flushQueueFull = 0;       // FLUSH_POOL
        long fastRejected = 0;         // HEALTH_REJECT
        long bufferFull = 0;           // BUFFER
        long serializeMockerNull = 0;  // SERIALIZE
        long httpFailed = 0;           // HTTP_SAVE
        long initNotReady = 0;         // DEPENDENCY_INIT
        long httpQueryFailed = 0;      // HTTP_QUERY

        for (DropEntry entry : snapshot.records.values()) {
            for (DropEntry.Row row : entry.rows) {
                // Rows with a null stage are left out of every stats counter but still count in
                // DropSnapshot.totalDropped.
                if (row.stage == null) {
                    continue;
                }
                switch (row.stage) {
                    case PRE_RECORD:
                        invalidCase += row.count;
                        break;
                    case MERGE_QUEUE:
                        mergeQueueFull += row.count;
                        break;
                    case FLUSH_POOL:
                        flushQueueFull += row.count;
                        break;
                    case HEALTH_REJECT:
                        fastRejected += row.count;
                        break;
                    case BUFFER:
                        bufferFull += row.count;
                        break;
                    case SERIALIZE:
                        serializeMockerNull += row.count;
                        break;
                    case HTTP_SAVE:
                        httpFailed += row.count;
                        break;
                    case HTTP_QUERY:
                        httpQueryFailed += row.count;
                        break;
                    case DEPENDENCY_INIT:
                        initNotReady += row.count;
                        break;
                    default:
                        // SIZE_LIMIT / UNKNOWN: not counted in the stats.
                        break;
                }
            }
        }

        // Only stages mapped above, plus emptyTraceId and overflow, count. Example: 2 HTTP_SAVE, 1
        // UNKNOWN and overflow 3 give dropped 5.
        long dropped = emptyTraceId + invalidCase + mergeQueueFull + flushQueueFull
                + fastRejected + bufferFull + serializeMockerNull + httpFailed
                + initNotReady + httpQueryFailed + overflow;

        // Skip when nothing happened in the window (no attempts and no counted drops).
        if (dropped == 0L && snapshot.totalAttempts == 0L) {
            return null;
        }

        StringBuilder sb = new StringBuilder(384);
        // appId opens the object, so every appendLong field can start with a comma.
        sb.append("{\"appId\":\"").append(escape(APP_ID)).append('"');
        // Time of serialisation, not of the drain.
        appendLong(sb, "timestamp", System.currentTimeMillis());
        appendLong(sb, "total", snapshot.totalAttempts);
        appendLong(sb, "dropped", dropped);
        appendLong(sb, "serializeError", 0L);
        appendLong(sb, "emptyTraceId", emptyTraceId);
        appendLong(sb, "invalidCase", invalidCase);
        appendLong(sb, "mergeQueueFull", mergeQueueFull);
        appendLong(sb, "fastRejected", fastRejected);
        appendLong(sb, "serializeMockerNull", serializeMockerNull);
        appendLong(sb, "bufferFull", bufferFull);
        appendLong(sb, "caseInvalidLate", 0L);
        appendLong(sb, "httpFailed", httpFailed);
        appendLong(sb, "flushQueueFull", flushQueueFull);
        appendLong(sb, "initNotReady", initNotReady);
        appendLong(sb, "httpQueryFailed", httpQueryFailed);
        // overflow: events dropped because the DropAggregator was at its record cap.
        appendLong(sb, "overflow", overflow);
        if (snapshot.flushPoolStatus != null) {
            // Inserted verbatim as raw JSON, so the supplier's string must already be a complete
            // JSON value.
            sb.append(",\"flushPool\":").append(snapshot.flushPoolStatus);
        }
        sb.append('}');
        return sb.toString();
    }

    private static void appendLong(StringBuilder sb, String key, long value) {
        sb.append(",\"").append(key).append("\":").append(value);
    }

    private static String escape(String s) {
        // Only double quotes are escaped; null becomes an empty string.
        return s == null ? "" : s.replace("\"", "\\\"");
    }
}
