package io.evrebex.foundation.services;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.ApiUrl;
import io.evrebex.agent.bootstrap.DataCollector;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.QueryMockResult;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.foundation.healthy.AdaptiveThreadPoolManager;
import io.evrebex.foundation.internal.DataEntity;
import io.evrebex.foundation.internal.MockEntityBuffer;
import io.evrebex.foundation.model.HttpClientResponse;
import io.evrebex.foundation.model.ShutdownStats;
import io.evrebex.foundation.util.httpclient.BotReplayHttpClientUtil;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.drop.DropReason;
import io.evrebex.inst.runtime.util.drop.DropStage;
import io.evrebex.inst.runtime.util.drop.DropTracker;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends recorded mockers to SP and asks SP for recorded answers in replay.
 *
 * <p>save() only puts each mocker into a {@link MockEntityBuffer} (one refused by a full buffer is
 * reported to {@link DropTracker}); the consumers of an
 * {@link AdaptiveThreadPoolManager} drain it and POST each mocker to {@code /api/storage/mockers}
 * as a flat record keyed by {@link OtlpMockerAttributeNames}. query() POSTs the request mocker to
 * {@code /api/storage/query?strategy=...} and returns the recorded mocker, or a null body on a miss.
 * All calls go through {@link BotReplayHttpClientUtil}, whose threads carry no context, so the
 * agent never records or replays its own calls.
 */
@AutoService(DataCollector.class)
public class DataCollectorService implements DataCollector {

    private static final String LOG_TITLE = "[EvreBex]DataCollector";
    private static final int BUFFER_CAPACITY = 8192;
    private static final long QUERY_TIMEOUT_MS = 10_000;

    private final MockEntityBuffer buffer = new MockEntityBuffer(BUFFER_CAPACITY);
    private final AtomicInteger failed = new AtomicInteger();
    private AdaptiveThreadPoolManager consumers;

    @Override
    public void start() {
        consumers = new AdaptiveThreadPoolManager(buffer, this::send);
        consumers.start();
    }

    @Override
    public void save(List<Mocker> mockers) {
        for (Mocker mocker : mockers) {
            if (!buffer.put(new DataEntity(mocker))) {
                DropTracker.reportFromMocker(mocker, DropStage.BUFFER, DropReason.QUEUE_FULL);
            }
        }
    }

    @Override
    public void invalidCase(String caseId) {
        BotReplayHttpClientUtil.postAsyncWithJson(ApiUrl.url("/api/storage/invalidCase?traceId=" + caseId), "", null);
    }

    @Override
    public QueryMockResult query(String mockerJson, MockStrategyEnum mockStrategyEnum) {
        String url = ApiUrl.url("/api/storage/query?strategy=" + mockStrategyEnum.name());
        try {
            HttpClientResponse response = BotReplayHttpClientUtil.postAsyncWithJson(url, mockerJson, null)
                    .get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            String body = response == null ? null : response.getBody();
            return new QueryMockResult(body == null || body.isEmpty() ? null : body, false);
        } catch (Exception e) {
            LogManager.warn(LOG_TITLE, "query failed", e);
            return new QueryMockResult(null, false);
        }
    }

    @Override
    public String queryAll(String traceId) {
        try {
            HttpClientResponse response = BotReplayHttpClientUtil
                    .getAsync(ApiUrl.url("/api/storage/mockers?traceId=" + traceId))
                    .get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return response == null ? null : response.getBody();
        } catch (Exception e) {
            LogManager.warn(LOG_TITLE, "queryAll failed", e);
            return null;
        }
    }

    @Override
    public int order() {
        return 0;
    }

    /**
     * Sends what is left in the buffer from the calling thread, for at most timeoutMs, then stops
     * the consumers.
     */
    public ShutdownStats shutdown(long timeoutMs) {
        long start = System.currentTimeMillis();
        int failedBefore = failed.get();
        int drained = 0;
        DataEntity entity;
        while (System.currentTimeMillis() - start < timeoutMs && (entity = buffer.get()) != null) {
            send(entity);
            drained++;
        }
        consumers.shutdown();
        String reason = buffer.length() == 0 ? "DRAINED" : "TIMEOUT";
        return new ShutdownStats(drained, failed.get() - failedBefore, buffer.length(),
                System.currentTimeMillis() - start, timeoutMs, reason, start);
    }

    private void send(DataEntity entity) {
        String json = Serializer.serialize(Collections.singletonList(toRecord(entity.getMocker())));
        try {
            HttpClientResponse response = BotReplayHttpClientUtil
                    .postAsyncWithJson(ApiUrl.url("/api/storage/mockers"), json, null)
                    .get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (response == null) {
                failed.incrementAndGet();
            }
        } catch (Exception e) {
            failed.incrementAndGet();
            LogManager.warn(LOG_TITLE, "save failed", e);
        }
    }

    private static Map<String, Object> toRecord(Mocker mocker) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put(OtlpMockerAttributeNames.CATEGORY_TYPE, mocker.getCategoryType().getName());
        record.put(OtlpMockerAttributeNames.TRACE_ID, mocker.getTraceId());
        record.put(OtlpMockerAttributeNames.SPAN_ID, mocker.getSpanId());
        record.put(OtlpMockerAttributeNames.PARENT_SPAN_ID, mocker.getParentSpanId());
        record.put(OtlpMockerAttributeNames.OPERATION_NAME, mocker.getOperationName());
        if (mocker instanceof SpMocker) {
            SpMocker spMocker = (SpMocker) mocker;
            record.put(OtlpMockerAttributeNames.SPAN_KIND, spMocker.getSpanKind());
            record.put(OtlpMockerAttributeNames.APP_ID, spMocker.getAppId());
            record.put(OtlpMockerAttributeNames.RECORD_ENV, spMocker.getRecordEnvironment());
            record.put(OtlpMockerAttributeNames.RECORD_VERSION, spMocker.getRecordVersion());
            record.put(OtlpMockerAttributeNames.CREATION_TIME, spMocker.getCreationTime());
            record.put(OtlpMockerAttributeNames.TAGS_JSON, Serializer.serialize(spMocker.getTags()));
        }
        record.put(OtlpMockerAttributeNames.TARGET_REQUEST_JSON, Serializer.serialize(mocker.getTargetRequest()));
        record.put(OtlpMockerAttributeNames.TARGET_RESPONSE_JSON, Serializer.serialize(mocker.getTargetResponse()));
        return record;
    }
}
