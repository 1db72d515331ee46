package io.evrebex.agent.bootstrap.trace;

/**
 * Extracts inbound W3C trace context and the Evrebex-specific {@code tracestate sp=} state from
 * an HTTP carrier, and injects all context back into outbound requests and HTTP responses.
 *
 * <p>Carrier-specific header operations are delegated to {@link HeaderGetter} / {@link HeaderSetter}
 * implementations provided by callers.
 *
 * <h3>Reading inbound context</h3>
 * <pre>{@code
 * TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(name -> req.getHeader(name));
 * if (holder.hasW3cContext()) { ... }
 * if (holder.isReplay())      { ... }
 * }</pre>
 *
 * <h3>Writing outbound context</h3>
 * <pre>{@code
 * TraceContextPropagator.INSTANCE.inject(
 *     traceId,
 *     outboundSpanId,
 *     SpTraceState.builder()
 *         .mode(SpTraceState.MODE_RECORD)
 *         .recordTraceId(traceId)
 *         .callsite(true)
 *         .build(),
 *     (name, value) -> upstreamRequest.addHeader(name, value),
 *     existingTraceStateHeader);
 * }</pre>
 *
 * <h3>Returning context on the HTTP response</h3>
 * <pre>{@code
 * TraceContextPropagator.INSTANCE.injectResponse(
 *     traceId,
 *     serverSpanId,
 *     (name, value) -> response.setHeader(name, value));
 * }</pre>
 */
public final class TraceContextPropagator {

    /** HTTP header name for the W3C traceparent field. */
    public static final String TRACEPARENT = "traceparent";
    /** HTTP header name for the W3C tracestate field. */
    public static final String TRACESTATE = "tracestate";

    /** Shared stateless instance. */
    public static final TraceContextPropagator INSTANCE = new TraceContextPropagator();

    private TraceContextPropagator() {
    }

    // ---------------------------------------------------------------------------
    // Extraction
    // ---------------------------------------------------------------------------

    /**
     * Extracts W3C trace context and Evrebex-specific state from the carrier.
     *
     * @param getter Carrier-specific header reader.
     * @return {@link TraceContextHolder} with whichever fields were successfully parsed (either/both may be null).
     */
    public TraceContextHolder extract(HeaderGetter getter) {
        // Header names are passed exactly as written, mixing lowercase and mixed case. Any
        // case-insensitive matching is up to the getter.
        TraceContextHolder.Builder builder = TraceContextHolder.builder();

        // 1. W3C traceparent
        W3CTraceContext w3c = W3CTraceContext.parse(getter.get(TRACEPARENT));
        // An invalid traceparent leaves the context unset and also disables the schedule-replay
        // step below.
        if (w3c != null) {
            builder.w3cContext(w3c);
        }

        // 2. tracestate sp= entry
        SpTraceState spState = decodeSpState(getter.get(TRACESTATE));

        // 3. Schedule-replay carrier: when the inbound request carries the
        //    sp-schedule-replay header AND a W3C traceparent, force mode=replay
        //    and lift the config id and mock include/exclude headers into the state.
        if (w3c != null && !isBlank(getter.get("sp-schedule-replay"))) {
            // Requires the parsed traceparent, because its trace id is the fallback recordTraceId.
            spState = enrichScheduleReplayState(getter, w3c, spState);
        }

        // Null here means there was neither a usable sp= entry nor a schedule-replay header.
        if (spState != null) {
            builder.spState(spState);
        }

        return builder.build();
    }

    /**
     * Resolves the identifiers for a record-mode boundary entry for the given
     * inbound holder.
     *
     * <ul>
     *   <li><b>Replay request</b> (mode is replay or full-replay): traceId is the
     *       {@code sp=tid:} record trace id, else the inbound traceparent trace id,
     *       else freshly generated; spanId is freshly generated; parentSpanId is
     *       the inbound parent-id.</li>
     *   <li><b>Traceparent present</b>: same traceId, fresh 16-hex spanId,
     *       {@code parentSpanId} = inbound parent-id.</li>
     *   <li><b>No inbound context</b>: traceId and spanId are freshly generated,
     *       with no parentSpanId.</li>
     * </ul>
     */
    public RecordEntryIds resolveRecordEntry(TraceContextHolder holder) {
        // Replay is checked first, so it applies even without a traceparent; the parent span id
        // may then be null.
        if (holder != null && holder.isReplay()) {
            // Prefers the recorded trace id so replay entries line up with the original recording.
            String traceId = holder.getRecordTraceId() != null ? holder.getRecordTraceId() : holder.getTraceId();
            if (traceId == null) {
                traceId = W3CTraceContext.generateTraceId();
            }
            String spanId = W3CTraceContext.generateSpanId();
            return new RecordEntryIds(traceId, spanId, holder.getParentSpanId());
        }
        if (holder != null && holder.hasW3cContext()) {
            W3CTraceContext inbound = holder.getW3cContext();
            // Only the child's fresh span id is used; the inbound span id becomes the parent.
            W3CTraceContext child = inbound.createChild();
            return new RecordEntryIds(inbound.getTraceId(), child.getSpanId(), inbound.getSpanId());
        }
        return new RecordEntryIds(W3CTraceContext.generateTraceId(), W3CTraceContext.generateSpanId(), null);
    }

    /** Result of {@link #resolveRecordEntry}. */
    public static final class RecordEntryIds {
        private final String traceId;
        private final String spanId;
        private final String parentSpanId;

        public RecordEntryIds(String traceId, String spanId, String parentSpanId) {
            this.traceId = traceId;
            this.spanId = spanId;
            this.parentSpanId = parentSpanId;
        }

        public String getTraceId() { return traceId; }
        public String getSpanId() { return spanId; }
        public String getParentSpanId() { return parentSpanId; }
    }

    private static SpTraceState decodeSpState(String tracestateHeader) {
        if (tracestateHeader == null) {
            return null;
        }
        String spEntry = SpTraceStateCodec.extractSpEntry(tracestateHeader);
        if (spEntry == null) {
            return null;
        }
        SpTraceState decoded = SpTraceStateCodec.decode(spEntry);
        // Collapses an empty result to null, so "sp=" or "sp=foo:bar" leaves the holder without
        // state.
        return decoded.isEmpty() ? null : decoded;
    }

    /**
     * Builds an enriched {@link SpTraceState} for a schedule-replay carrier with mode=replay,
     * and layers the {@code sp-ms-config-id}, {@code X-SP-Exclusion-Operations} and
     * {@code X-SP-Inclusion-Operations} headers on top when present.
     *
     * <p>If the decoded state already carries {@code sp=tid:}, that value wins for
     * {@code recordTraceId}. Otherwise the inbound W3C {@code traceId} is used.
     */
    private static SpTraceState enrichScheduleReplayState(
            HeaderGetter getter,
            W3CTraceContext w3c,
            SpTraceState decoded) {
        SpTraceState.Builder builder = SpTraceState.builder();
        if (decoded != null) {
            // mode, excludeMock and includeMock are not copied. Mode is forced below, and the mock
            // lists come only from headers.
            builder.configId(decoded.getConfigId())
                    .recordTraceId(decoded.getRecordTraceId())
                    .replayId(decoded.getReplayId())
                    .callsite(decoded.isCallsite());
        }
        // Overrides any decoded mode, so an sp= record or full-replay becomes plain replay here.
        builder.mode(SpTraceState.MODE_REPLAY);

        String configId = getter.get("sp-ms-config-id");
        // The header wins over any cfg value taken from sp=.
        if (!isBlank(configId)) {
            builder.configId(configId);
        }

        String excludeMock = getter.get("X-SP-Exclusion-Operations");
        if (!isBlank(excludeMock)) {
            builder.excludeMock(excludeMock);
        }

        String includeMock = getter.get("X-SP-Inclusion-Operations");
        if (!isBlank(includeMock)) {
            builder.includeMock(includeMock);
        }

        // An inbound sp=tid value is kept; otherwise the traceparent trace id becomes the record
        // trace id.
        if (isBlank(decoded == null ? null : decoded.getRecordTraceId())) {
            builder.recordTraceId(w3c.getTraceId());
        }

        return builder.build();
    }

    private static boolean isBlank(String value) {
        // Only null and empty count as blank; a value of spaces does not.
        return value == null || value.isEmpty();
    }

    // ---------------------------------------------------------------------------
    // Injection
    // ---------------------------------------------------------------------------

    /**
     * Injects outbound trace headers into an HTTP request carrier.
     *
     * <p>This sets:
     * <ul>
     *   <li>{@code traceparent} — the standard W3C header with the sampled flag set, when both
     *       trace id and span id are given.</li>
     *   <li>{@code tracestate} — preserves any non-sp entries from the existing header and
     *       prepends / updates the {@code sp=} entry via
     *       {@link SpTraceStateCodec#encode(io.evrebex.agent.bootstrap.trace.SpTraceState)}.
     *       With no Evrebex state, the existing header is passed through unchanged.</li>
     * </ul>
     *
     * @param traceId                  The W3C trace id (32 hex); null skips {@code traceparent}.
     * @param spanId                   The outbound span id (16 hex); null skips {@code traceparent}.
     * @param spState                  Evrebex-specific state to emit in {@code tracestate sp=}; may be null.
     * @param setter                   Carrier-specific header writer.
     * @param existingTraceStateHeader The inbound {@code tracestate} header (may be null); used to preserve
     *                                 non-sp vendor entries.
     */
    public void inject(
            String traceId,
            String spanId,
            SpTraceState spState,
            HeaderSetter setter,
            String existingTraceStateHeader) {
        // Always sets the sampled flag, whatever the inbound flags were. The ids are not
        // validated.
        if (traceId != null && spanId != null) {
            W3CTraceContext ctx = W3CTraceContext.of(traceId, spanId, W3CTraceContext.FLAG_SAMPLED);
            setter.set(TRACEPARENT, ctx.toTraceparent());
        }
        StringBuilder tracestate = new StringBuilder();
        // With state present, every existing sp= entry is replaced. Without state, the existing
        // header passes through verbatim, its sp= entry included.
        if (spState != null && !spState.isEmpty()) {
            String encoded = SpTraceStateCodec.encode(spState);
            tracestate.append(SpTraceStateCodec.upsertSpEntry(existingTraceStateHeader, encoded));
        } else if (existingTraceStateHeader != null) {
            tracestate.append(existingTraceStateHeader);
        }
        // An absent or empty existing header with no state means tracestate is not set at all.
        if (tracestate.length() > 0) {
            setter.set(TRACESTATE, tracestate.toString());
        }
    }

    // ---------------------------------------------------------------------------
    // Response injection
    // ---------------------------------------------------------------------------

    /**
     * Injects context headers back into an HTTP response carrier.
     *
     * <p>Only emits {@code traceparent}; no {@code tracestate} is written on the response path.
     *
     * @param traceId The W3C trace id (32 hex).
     * @param spanId  The span id to echo.
     * @param setter  Carrier-specific header writer.
     */
    public void injectResponse(String traceId, String spanId, HeaderSetter setter) {
        // Uses the same all-or-nothing rule as inject: both ids must be non-null.
        if (traceId != null && spanId != null) {
            W3CTraceContext ctx = W3CTraceContext.of(traceId, spanId, W3CTraceContext.FLAG_SAMPLED);
            setter.set(TRACEPARENT, ctx.toTraceparent());
        }
    }
}
