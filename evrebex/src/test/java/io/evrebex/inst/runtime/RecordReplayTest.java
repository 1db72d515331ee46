package io.evrebex.inst.runtime;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.DataCollector;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.QueryMockResult;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.common.util.PaBlackWhiteChecker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.diagnostics.ReplayMissNotifier;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A case opened by CaseEventDispatcher: recording hands mockers to the DataCollector, replaying
 * answers from what it recorded, and a miss is reported. The entry filter skips block-listed paths.
 */
class RecordReplayTest {

    private final List<Mocker> saved = new CopyOnWriteArrayList<>();

    /** Keeps what is saved and answers a query by trace id and operation. */
    private final DataCollector collector = new DataCollector() {
        public void start() {
        }

        public void save(List<Mocker> mockers) {
            saved.addAll(mockers);
        }

        public void invalidCase(String caseId) {
        }

        public QueryMockResult query(String json, MockStrategyEnum strategy) {
            SpMocker request = Serializer.deserialize(json, SpMocker.class);
            for (Mocker m : saved) {
                if (m.getTraceId().equals(request.getTraceId()) && m.getOperationName().equals(request.getOperationName())) {
                    return new QueryMockResult(Serializer.serialize(m), false);
                }
            }
            return new QueryMockResult(null, false);
        }

        public String queryAll(String projectId) {
            return null;
        }

        public int order() {
            return 0;
        }
    };

    @AfterEach
    void exit() {
        CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
    }

    @Test
    void recordThenReplayThroughTheCollector() {
        MockUtils.setDataCollector(collector);
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.empty()));
        SpContext record = ContextManager.currentContext();
        assertTrue(ContextManager.needRecord());

        Mocker mocker = MockUtils.createHttpClient("/price");
        mocker.getTargetRequest().setBody("q=1");
        mocker.getTargetResponse().setBody("42");
        mocker.getTargetResponse().setType(String.class.getName());
        MockUtils.recordMocker(mocker);
        assertEquals(1, saved.size());
        assertSame(mocker, saved.get(0));
        assertEquals(record.getTraceId(), saved.get(0).getTraceId());
        CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());

        openReplay(record.getTraceId(), "r-1");
        assertTrue(ContextManager.needReplay());
        assertEquals(record.getTraceId(), ContextManager.currentContext().getTraceId());

        assertEquals("42", MockUtils.replayBody(MockUtils.createHttpClient("/price")));

        List<Mocker> misses = new CopyOnWriteArrayList<>();
        ReplayMissNotifier.register((requestMocker, context) -> misses.add(requestMocker));
        Mocker unknown = MockUtils.createHttpClient("/never-recorded");
        assertNull(MockUtils.replayMocker(unknown));
        assertEquals(1, misses.size());
        assertSame(unknown, misses.get(0));
    }

    private static SpContext openReplay(String traceId, String replayId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + traceId + "-b7ad6b7169203331-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:" + replayId);
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(
                EventSource.fromTraceContextHolder(TraceContextPropagator.INSTANCE.extract(headers::get))));
        return ContextManager.currentContext();
    }

    /** Each replay of one recorded case has its own context; an entry of the same replay joins it. */
    @Test
    void replaysOfOneCaseStayApart() throws Exception {
        MockUtils.setDataCollector(collector);
        String traceId = "4bf92f3577b34da6a3ce929d0e0e4736";
        SpContext first = openReplay(traceId, "c1");
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            SpContext second = other.submit(() -> openReplay(traceId, "d1")).get();
            assertNotSame(first, second);
            assertEquals("d1", second.getReplayId());
            other.submit(() -> CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent())).get();
            assertSame(first, other.submit(() -> openReplay(traceId, "c1")).get());
            other.submit(() -> CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent())).get();
        } finally {
            other.shutdown();
        }
        assertSame(first, ContextManager.currentContext());
    }

    /** An entry on the block list is not recorded; with no service codes, every other entry is. */
    @Test
    void blockUrlsWithoutServiceCodesSkipOnlyTheBlockedPaths() {
        Config.update(false, "app", null, new HashMap<>(), null, null, 0, 0, false,
                Collections.singletonList("/health"), new ArrayList<>(), false);
        assertTrue(PaBlackWhiteChecker.shouldSkip("/health/live"));
        assertFalse(PaBlackWhiteChecker.shouldSkip("/orders"));
    }
}
