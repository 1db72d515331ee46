/*
 * Builds and handles the consumer-side mocker for an outgoing SOFA RPC call. The constructor
 * writes trace headers onto the request properties with a freshly generated span id, and
 * makeMocker reuses that id so the mocker and the propagated span share it. replay looks up the
 * recorded response and wraps it in a SofaResponse. record passes the real response to the
 * adapter's doExecute.
 */
package io.evrebex.inst.sofa.rpc;

import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.common.util.MultiServiceSupport;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;

public class SofaRpcConsumerExtractor {

    private final SofaRpcAdapter adapter;

    /** Span id injected into the outgoing request properties and reused as the mocker's span id. */
    private final String preGeneratedSpanId;

    /**
     * Without a current context or trace id nothing is injected and the span id stays null, so
     * makeMocker keeps whatever span id the new mocker already had.
     */
    public SofaRpcConsumerExtractor(SofaRpcAdapter adapter) {
        this.adapter = adapter;
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            preGeneratedSpanId = null;
            return;
        }
        String traceId = context.getTraceId();
        if (traceId == null) {
            preGeneratedSpanId = null;
            return;
        }
        preGeneratedSpanId = TraceContextManager.generateId();
        SpTraceState spState = null;
        // Replay state with mode, config id, recorded trace id and replay id is built only on
        // replay. While recording, null is passed in its place.
        if (context.isReplay()) {
            Object msConfigId = context.getAttachment("sp-ms-config-id");
            spState = SpTraceState.builder()
                    .mode(context.getMode())
                    .configId(msConfigId != null ? msConfigId.toString() : null)
                    .recordTraceId(context.getTraceId())
                    .replayId(context.getReplayId())
                    .build();
        }

        // The callback stores each injected header as a request property through the adapter.
        TraceContextPropagator.INSTANCE.inject(
                traceId, preGeneratedSpanId, spState,
                (name, value) -> adapter.addRequestProperty(name, value),
                null);
    }

    /**
     * Builds a new mocker on each call. The request body is the adapter's stripped body, and the
     * request type is the declared parameter type names.
     */
    private Mocker makeMocker() {
        Mocker mocker = MockUtils.createSofaConsumer(adapter.getServiceOperation());
        if (preGeneratedSpanId != null) {
            mocker.setSpanId(preGeneratedSpanId);
        }
        mocker.getTargetRequest().setBody(adapter.getRequestBody());
        mocker.getTargetRequest().setType(adapter.getRequestParamType());
        // Runtime types of the actual arguments, next to the declared parameter types
        mocker.getTargetRequest().setAttribute("recordRequestType", adapter.getRecordRequestType());
        MultiServiceSupport.tryInitMultiServiceQueryAttribute(mocker.getTargetRequest(), mocker.getOperationName());
        return mocker;
    }

    public MockResult replay() {
        Mocker mocker = makeMocker();
        Mocker responseMocker = MockUtils.replayMocker(mocker);
        // A recorded null result, marked by doExecute, is replayed as a SofaResponse whose app
        // response is null rather than treated as a miss.
        if (responseMocker != null && responseMocker.getTargetResponse() != null
                && Boolean.TRUE.equals(responseMocker.getTargetResponse().getAttribute("sp.recordedNull"))) {
            LogManager.info("[sp]sofaRpcReplay recordedNull", "operation:" + adapter.getServiceOperation());
            boolean ignoreNull = IgnoreUtils.ignoreMockResult("sofa", adapter.getOperationName());
            // doExecute marks a null result as recordedNull when recording, so replay returns a null app response
            SofaResponse nullResponse = new SofaResponse();
            nullResponse.setAppResponse(null);
            return MockResult.success(ignoreNull, nullResponse);
        }
        Object result = MockUtils.replayBodyFromMocker(responseMocker, mocker, false);
        // Let the real call go through when multi-service support says to skip the mock
        if (MultiServiceSupport.shouldSkipMock(result, (h, v) -> adapter.addRequestProperty(h, v))) {
            return MockResult.success(true, null);
        }
        // A miss is returned as an IllegalStateException set as the app response, not thrown.
        if (result == null) {
            LogManager.warn("[sp]sofaRpcReplay miss", "operation:" + adapter.getServiceOperation());
            result = new IllegalStateException(
                    "sofaRpcReplay miss, operation=" + adapter.getServiceOperation());
        }

        boolean ignoreMockResult = IgnoreUtils.ignoreMockResult("sofa", adapter.getOperationName());
        SofaResponse sofaResponse = new SofaResponse();
        sofaResponse.setAppResponse(result);
        return MockResult.success(ignoreMockResult, sofaResponse);
    }

    public void record(SofaResponse response) {
        adapter.doExecute(response, makeMocker());
    }

}
