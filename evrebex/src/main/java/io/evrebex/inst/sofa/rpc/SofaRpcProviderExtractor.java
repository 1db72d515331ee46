/*
 * Handles record and replay for incoming SOFA RPC calls, using the calls made by
 * SofaRpcProviderInstrumentation's advice. onServiceEnter fires an enter event and decides whether
 * to skip the call. If it does not skip, it runs request pre-handling, builds an event source from
 * trace data in the request properties, fires a create event, stores attachments and saves the
 * serialized arguments as a request property. onServiceExit runs only when the current context
 * needs record or replay. It writes the record or replay ids, merges the response headers, builds
 * a Mocker and passes it to the adapter, fires an exit event, and then removes the saved request
 * property.
 */
package io.evrebex.inst.sofa.rpc;

import com.alipay.sofa.rpc.context.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.ctx.RecordLimiter;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.TraceContextHolder;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.inst.common.util.MultiServiceSupport;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventProcessor;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.request.RequestHandlerManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;

import java.util.HashMap;
import java.util.Map;

public class SofaRpcProviderExtractor {
    public static void onServiceEnter(SofaRequest request) {
        // Fired before the skip check, so every incoming call produces an enter event, including
        // skipped ones.
        CaseEventDispatcher.onEvent(CaseEvent.ofEnterEvent());
        SofaRpcAdapter adapter = SofaRpcAdapter.of(request);
        // A skipped call gets no create event, no attachments and no saved arguments.
        if (shouldSkip(adapter)) {
            return;
        }

        Map<String, String> headers = adapter.getRequestHeaders();
        RequestHandlerManager.preHandle(headers, MockCategoryType.SOFA_PROVIDER.getName());

        // Trace data is looked up key by key from the request properties through the adapter.
        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(adapter::getRequestProperty);
        EventSource source = EventSource.fromTraceContextHolder(holder);

        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(source));

        // add attachments
        addAttachmentsToContext(adapter);
        RequestHandlerManager.handleAfterCreateContext(headers, MockCategoryType.SOFA_PROVIDER.getName());
        // Serialized here, before the service method runs, so the stored value holds the arguments
        // as they arrived; it is removed again in onServiceExit.
        request.addRequestProp("sp-original-request", Serializer.serialize(request.getMethodArgs()));

    }

    public static void onServiceExit(SofaRequest request, SofaResponse response) {
        if (!ContextManager.needRecordOrReplay()) {
            return;
        }

        // Must run before getResponseHeaders so that the record or replay ids written here are
        // part of the headers passed to postHandle and the mocker.
        setResponseHeader(response);
        SofaRpcAdapter adapter = SofaRpcAdapter.of(request);
        Map<String, String> responseHeaders = getResponseHeaders(response);
        RequestHandlerManager.postHandle(adapter.getRequestHeaders(), responseHeaders, MockCategoryType.SOFA_PROVIDER.getName());
        adapter.doExecute(response, makeMocker(adapter, responseHeaders));
        CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
        // Clears the property added in onServiceEnter, so it does not stay on the request after
        // the call.
        request.getRequestProps().remove("sp-original-request");
    }

    /**
     * Builds the provider mocker: request headers and the config batch number go into the request
     * attributes, merged response headers go into the response attributes, and the body, parameter
     * type and record request type come from the adapter.
     */
    private static Mocker makeMocker(SofaRpcAdapter adapter, Map<String, String> responseHeaders) {
        Mocker mocker = MockUtils.createSofaProvider(adapter.getServiceOperation());
        Map<String, Object> requestAttributes = new HashMap<>();
        requestAttributes.put("headers", adapter.getRequestHeaders());
        requestAttributes.put("configBatchNo", adapter.getConfigVersion());
        Map<String, Object> responseAttributes = new HashMap<>();
        responseAttributes.put("headers", responseHeaders);
        mocker.getTargetRequest().setAttributes(requestAttributes);
        mocker.getTargetRequest().setBody(adapter.getRequestBody());
        mocker.getTargetRequest().setType(adapter.getRequestParamType());
        mocker.getTargetRequest().setAttribute("recordRequestType", adapter.getRecordRequestType());
        mocker.getTargetResponse().setAttributes(responseAttributes);
        MultiServiceSupport.tryInitMultiServiceQueryAttribute(mocker.getTargetRequest(), mocker.getOperationName());
        return mocker;
    }


    /**
     * The checks run in order and the first match wins. Replay requests are skipped only when
     * sp.disable.replay is true (default false). Forced records bypass warm-up, the exclusion list
     * and the limiter. Any other call falls through to invalidRecord with RecordLimiter::acquire,
     * so a non-forced, non-excluded call outside warm-up is skipped whenever invalidRecord returns
     * true.
     */
    private static boolean shouldSkip(SofaRpcAdapter adapter) {
        if (!EventProcessor.dependencyInitComplete()) {
            return true;
        }
        if (adapter.isReplay()) {
            return Config.get().getBoolean("sp.disable.replay", false);
        }
        if (adapter.forceRecord()) {
            return false;
        }
        if (adapter.replayWarmUp()) {
            return true;
        }
        if (IgnoreUtils.excludeEntranceOperation(adapter.getServiceOperation())) {
            return true;
        }
        return Config.get().invalidRecord(RecordLimiter::acquire, adapter.getServiceOperation(), adapter.isMultiServiceRecord());
    }

    /**
     * Ids go both into the response props, when a response exists, and into the RpcInvokeContext
     * response baggage, which is written even when response is null.
     */
    private static void setResponseHeader(SofaResponse response) {
        if (ContextManager.needRecord()) {
            String caseId = ContextManager.currentContext().getTraceId();
            if (response != null) {
                response.addResponseProp("sp-record-id", caseId);
            }
            RpcInvokeContext.getContext().putResponseBaggage("sp-record-id", caseId);
        }
        if (ContextManager.needReplay()) {
            String replayId = ContextManager.currentContext().getReplayId();
            if (response != null) {
                response.addResponseProp("sp-replay-id", replayId);
                response.addResponseProp("sp-replay-id-mark", replayId);
            }
            RpcInvokeContext.getContext().putResponseBaggage("sp-replay-id", replayId);
            RpcInvokeContext.getContext().putResponseBaggage("sp-replay-id-mark", replayId);
        }
    }

    /**
     * Baggage is added after the response props, so when both hold the same key, the baggage value
     * is kept.
     */
    private static Map<String, String> getResponseHeaders(SofaResponse response) {
        Map<String, String> headers = new HashMap<>();
        if (response != null) {
            Map<String, String> props = response.getResponseProps();
            if (props != null) {
                headers.putAll(props);
            }
        }
        Map<String, String> baggage = RpcInvokeContext.getContext().getAllResponseBaggage();
        if (baggage != null) {
            headers.putAll(baggage);
        }
        return headers;

    }

    /**
     * Stores the force-record flag and the raw sp-schedule-replay request property on the current
     * context.
     */
    private static void addAttachmentsToContext(SofaRpcAdapter adapter) {
        SpContext context = ContextManager.currentContext();
        context.setAttachment("sp-force-record", adapter.forceRecord());
        context.setAttachment("sp-schedule-replay", adapter.getRequestProperty("sp-schedule-replay"));

    }
}
