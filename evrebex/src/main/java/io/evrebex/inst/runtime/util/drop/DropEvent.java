/*
 * Holds one immutable drop observation that other code can only create through Builder or
 * fromMocker. The private constructor copies every builder field once, so later builder changes do
 * not affect an event already built. A builder timestamp of 0 is replaced with the wall clock at
 * build time. DropAggregator keys events by traceId and folds repeats with the same spanId, stage
 * and reason into one row, adding up mockerCount. fromMocker builds a one-mocker event and
 * tolerates a null mocker.
 */
package io.evrebex.inst.runtime.util.drop;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.Mocker;

/**
 * Immutable single drop event.
 *
 * <p>Events can be built from a {@link Mocker} or entirely manually for
 * non-mocker failure points. Aggregation flattens them into a
 * per-{@code traceId} {@code DropEntry} with {@code (spanId, stage, reason)}
 * sub-rows.</p>
 */
public final class DropEvent {

    private final String traceId;
    private final String operation;
    private final MockCategoryType category;
    private final String spanId;
    private final String parentSpanId;
    private final DropStage stage;
    private final DropReason reason;
    private final int mockerCount;
    private final long timestampMs;
    private final String detail;

    private DropEvent(Builder builder) {
        this.traceId = builder.traceId;
        this.operation = builder.operation;
        this.category = builder.category;
        this.spanId = builder.spanId;
        this.parentSpanId = builder.parentSpanId;
        this.stage = builder.stage;
        this.reason = builder.reason;
        this.mockerCount = builder.mockerCount;
        // Zero means "not set", so an explicit timestampMs(0) cannot be stored and becomes the
        // current time; any nonzero value, even a negative one, is kept as given.
        this.timestampMs = builder.timestampMs == 0 ? System.currentTimeMillis() : builder.timestampMs;
        this.detail = builder.detail;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Convenience factory for the most common case: a {@link Mocker} fell out of
     * the pipeline for a known reason at a known stage.
     */
    public static DropEvent fromMocker(Mocker mocker, DropStage stage, DropReason reason) {
        // This repeats the builder default of 1, so each fromMocker event stands for exactly one
        // mocker when its count is added into a row.
        Builder builder = builder()
                .stage(stage)
                .reason(reason)
                .mockerCount(1);
        // A null mocker still gives an event with stage and reason but no traceId, spanId,
        // operation or category; the aggregator tallies it as an empty-traceId drop instead of
        // keying a row by it.
        if (mocker != null) {
            builder
                    .traceId(mocker.getTraceId())
                    .operation(mocker.getOperationName())
                    .category(mocker.getCategoryType())
                    .spanId(mocker.getSpanId())
                    .parentSpanId(mocker.getParentSpanId());
        }
        return builder.build();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getOperation() {
        return operation;
    }

    public MockCategoryType getCategory() {
        return category;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public DropStage getStage() {
        return stage;
    }

    public DropReason getReason() {
        return reason;
    }

    public int getMockerCount() {
        return mockerCount;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public String getDetail() {
        return detail;
    }

    public static final class Builder {
        private String traceId;
        private String operation;
        private MockCategoryType category;
        private String spanId;
        private String parentSpanId;
        /**
         * UNKNOWN defaults keep stage and reason non-null unless a caller passes null explicitly;
         * rows with UNKNOWN stage show up in details but are not added to any stats counter.
         */
        private DropStage stage = DropStage.UNKNOWN;
        private DropReason reason = DropReason.UNKNOWN;
        private int mockerCount = 1;
        /**
         * Left at 0 so the DropEvent constructor fills in the time at build().
         */
        private long timestampMs;
        private String detail;

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder operation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder category(MockCategoryType category) {
            this.category = category;
            return this;
        }

        public Builder spanId(String spanId) {
            this.spanId = spanId;
            return this;
        }

        public Builder parentSpanId(String parentSpanId) {
            this.parentSpanId = parentSpanId;
            return this;
        }

        public Builder stage(DropStage stage) {
            this.stage = stage;
            return this;
        }

        public Builder reason(DropReason reason) {
            this.reason = reason;
            return this;
        }

        /**
         * There is no range check, so a zero or negative count passes through and is added
         * unchanged into the row count and the stats totals.
         */
        public Builder mockerCount(int count) {
            this.mockerCount = count;
            return this;
        }

        public Builder timestampMs(long timestampMs) {
            this.timestampMs = timestampMs;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public DropEvent build() {
            return new DropEvent(this);
        }
    }
}
