package io.evrebex.inst.runtime.listener;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.constants.SpHeaderConstants;
import io.evrebex.agent.bootstrap.log.UserLogState;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.context.SpMultiServiceReplayContext;
import io.evrebex.inst.runtime.context.provider.ContextProvider;
import io.evrebex.inst.runtime.util.MockUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds, binds and ends case contexts.
 *
 * <p>The context kind follows the event source: a job (bot) replay, a replay ("replay" or
 * "full-replay" mode) with a multi-service config id, a plain replay, or else a record. A replay's
 * trace id is the recorded one; a record continues the inbound W3C trace id, or starts a new one.
 */
public class EventProcessor {

    private static final String MODE_REPLAY = "replay";

    private static final String MODE_FULL_REPLAY = "full-replay";

    /**
     * Per thread, one entry for each entry that joined an open case rather than creating one: true
     * when it joined from another thread.
     */
    private static final ThreadLocal<Deque<Boolean>> JOINED = ThreadLocal.withInitial(ArrayDeque::new);

    private EventProcessor() {
    }

    /**
     * Cases are opened only once the start has handed in the DataCollector that saves and answers
     * mockers.
     */
    public static boolean dependencyInitComplete() {
        return MockUtils.getDataCollector() != null;
    }

    static void onCreate(EventSource source) {
        String traceId = StringUtil.isNotEmpty(source.getTraceId())
                ? source.getTraceId() : TraceContextManager.generateTraceId();

        // A replay joins only the same replay of the case, so each replay id keeps its own case.
        String key = ContextManager.sessionKey(traceId, isReplayMode(source.getMode()) ? source.getReplayId() : null);
        SpContext current = ContextManager.currentContext();
        if (current != null) {
            // A nested entry of the same case on this thread (e.g. an in-process call) joins the
            // case already open; any other context bound here is a leftover and is dropped.
            if (key.equals(TraceContextManager.get())) {
                JOINED.get().push(Boolean.FALSE);
                return;
            }
            ContextManager.remove();
        }
        if (ContextManager.getContext(key) != null) {
            // The case is open on another thread (an in-process call that came in again): this
            // thread joins it, and its exit only unbinds this thread.
            TraceContextManager.set(key);
            JOINED.get().push(Boolean.TRUE);
            return;
        }

        SpContext context = createContext(source, traceId, TraceContextManager.generateId());
        if (context == null) {
            return;
        }
        context.setParentSpanId(source.getParentSpanId());
        context.setCallSiteEnabled(source.isCallsite());
        if (StringUtil.isNotEmpty(source.getMultiServiceConfigId())) {
            context.setAttachment(SpHeaderConstants.SP_MULTISERVICE_REPLAY_CONFIG_ID, source.getMultiServiceConfigId());
        }
        context.setAttachment(SpHeaderConstants.HEADER_EXCLUDE_MOCK, source.getExcludeMockTemplate());
        context.setAttachment(SpHeaderConstants.HEADER_INCLUDE_MOCK, source.getIncludeMockTemplate());

        ContextManager.setContext(context);
        UserLogState.activateForTrace(context.getTraceId(), context.getSpanId(), context.getMode(),
                context.getReplayId(), null, null);
    }

    static void onExit() {
        Deque<Boolean> joined = JOINED.get();
        if (joined.isEmpty()) {
            ContextManager.remove();
        } else if (joined.pop()) {
            TraceContextManager.remove();
        }
    }

    private static SpContext createContext(EventSource source, String traceId, String spanId) {
        if (source.getBotMode() == 1) {
            return new ContextProvider.BotContextProviderImpl(source.getBotMode()).create(traceId, spanId);
        }
        int clusterId = Config.get() != null ? Config.get().getMultiServiceCategory() : 0;
        String mode = source.getMode();
        if (isReplayMode(mode)) {
            if (StringUtil.isNotEmpty(source.getMultiServiceConfigId())) {
                return SpMultiServiceReplayContext.of(traceId, spanId, String.valueOf(clusterId),
                        source.getMultiServiceConfigId(), source.getReplayId());
            }
            return SpContext.replay(traceId, spanId, mode, source.getReplayId());
        }
        return ContextProvider.getProvider(clusterId, source.getMultiServiceConfigId()).create(traceId, spanId);
    }

    private static boolean isReplayMode(String mode) {
        return MODE_REPLAY.equals(mode) || MODE_FULL_REPLAY.equals(mode);
    }
}
