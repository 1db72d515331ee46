/*
 * Connects Spring Cloud Gateway request handling to the record/replay agent. onEnter runs before
 * routing and uses skipReason to decide whether the request is handled. It lets the create event
 * build a context, then stores that context and the request metadata in exchange attributes and
 * wraps the request, the response and the trace headers. onExit chains onto the handler's Mono
 * and, on whatever thread completes it, reinstalls the context to record the downstream call as an
 * HttpClient mocker and extract the entry record. During replay, tryMockOutbound can answer a
 * routed request from a recorded mocker instead of forwarding it.
 */
package io.evrebex.inst.gateway;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.ctx.RecordLimiter;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.trace.SpTraceState;
import io.evrebex.agent.bootstrap.trace.TraceContextHolder;
import io.evrebex.agent.bootstrap.trace.TraceContextPropagator;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.common.util.PaBlackWhiteChecker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventProcessor;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.FilterStatsCollector;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MergeRecordUtil;
import io.evrebex.inst.runtime.util.MockUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * All members are static. Per-request state lives in exchange attributes and in ContextManager,
 * and the only shared mutable field is the path set handed to BodyDecoratedListener.
 */
public class GatewayAdviceHelper {
    /**
     * No-op listener chosen for paths already present in NO_REGION_CODES_PATH.
     */
    private static final BodyDecoratedListener EMPTY_LISTENER = new BodyDecoratedListener.EmptyListener();

    /**
     * Exchange attribute that onEnter sets to stop a second pass over the same exchange; the
     * onExit success and error callbacks remove it again.
     */
    private static final String PROCESSED_FLAG = "sp-gateway-processed-flag";

    /**
     * Exchange attribute holding the method, path-with-query and single-value headers captured in
     * onEnter, later read by extractAndRecord.
     */
    private static final String REQUEST_ATTRS_KEY = "sp-gateway-request-attrs";

    /**
     * Exchange attribute holding the SpContext so that onExit and tryMockOutbound can find it when
     * they run on a thread whose ThreadLocal has no context.
     */
    public static final String SP_CONTEXT_ATTR_KEY = "sp-gateway-context";

    /**
     * 保存进入 gateway 前的 prev context (用于合并到当前 trace).
     */
    private static final String PREV_CONTEXT_ATTR_KEY = "sp-gateway-prev-context";

    /**
     * 不录制的path
     */
    private static final Set<String> NO_REGION_CODES_PATH = new HashSet<>(100);

    /**
     * Gateway入口
     *
     * @param exchange 请求参数
     * @return 根据请求参数判断是否录制/回放，决定是否包装response和request
     */
    public static ServerWebExchange onEnter(ServerWebExchange exchange) {
        // A null return covers a null exchange, a repeat visit and a skipped request. A non-null
        // return is either the original exchange (no context was created) or a rebuilt one with
        // decorated response, possibly decorated request, and injected trace headers.
        if (exchange == null) {
            return null;
        }
        String _path = null;
        try {
        // 1. 在走 Gateway routing 之前, 缓存 prev context
        SpContext prevContext = ContextManager.currentContext();
        // The prev context is parked before the duplicate check. Because skipReason tests for this
        // attribute, a request arriving with an existing context is never dropped by sampling, and
        // flushPrevContextMergeQueue later moves its queued mockers.
        if (prevContext != null) {
            exchange.getAttributes().put(PREV_CONTEXT_ATTR_KEY, prevContext);
            // 清空 ThreadLocal, 防止下游 onEnter 误复用 prev context 而不 build 新的
            ContextManager.remove();
        }

        // 防止重复处理
        if (Boolean.TRUE.equals(exchange.getAttribute(PROCESSED_FLAG))) {
            LogManager.info("[SP-GW] onEnter skip=alreadyProcessed", "path=" + exchange.getRequest().getURI().getPath());
            return null;
        }
        // The flag is set before skipReason runs, so a skipped request keeps it too; only the
        // onExit callbacks remove it, and they run only when a context exists.
        exchange.getAttributes().put(PROCESSED_FLAG, Boolean.TRUE);

        CaseEventDispatcher.onEvent(CaseEvent.ofEnterEvent());

        _path = path(exchange);
        // skipReason returns null when the request should be handled, or a short text naming the
        // first filter that rejected it, which is only logged.
        String skipReason = skipReason(exchange, _path);
        if (skipReason != null) {
            LogManager.info("[SP-GW] onEnter skip=" + skipReason, "path=" + _path);
            return null;
        }

        ServerHttpRequest request = exchange.getRequest();
        // Trace data is read from the incoming headers; the lambda returns the first value of the
        // named header, or null when it is absent.
        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(name -> request.getHeaders().getFirst(name));
        // The context read back from ContextManager further down is whatever this create event
        // installed; with the prev context removed above, a stale one cannot be picked up instead.
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.fromTraceContextHolder(holder)));
        // hasTrans is true only when the incoming headers carried a non-empty trace id, which is a
        // condition for the "gt" attachment.
        addAttachmentsToContext(exchange, StringUtil.isNotEmpty(holder.getTraceId()));

        // 保存attr 用于录制完成后提取base属性
        Map<String, Object> attrs = new HashMap<>();
        HttpMethod method = request.getMethod();
        URI uri = request.getURI();
        // Example: GET /orders?id=7 stores HttpMethod "GET" and RequestPath "/orders?id=7"; a
        // request without a query stores just the path.
        attrs.put("HttpMethod", method.name());
        StringBuilder requestPaths = new StringBuilder(uri.getPath());
        String query = uri.getQuery();
        if (StringUtil.isNotEmpty(query)) {
            requestPaths.append('?').append(query);
        }
        attrs.put("RequestPath", requestPaths.toString());
        // toSingleValueMap keeps only the first value of each header name, so repeated headers are
        // recorded with one value.
        attrs.put("Headers", request.getHeaders().toSingleValueMap());
        exchange.getAttributes().put(REQUEST_ATTRS_KEY, attrs);

        SpContext context = ContextManager.currentContext();
        LogManager.info("[SP-GW] onEnter created", "path=" + _path + " contextNull=" + (context == null) + " isRecord=" + (context != null && context.isRecord()) + " isReplay=" + (context != null && context.isReplay()));
        // No context means the create event chose neither record nor replay; the exchange passes
        // through unwrapped and onExit will also find nothing to do.
        if (context == null) {
            return exchange;
        }

        exchange.getAttributes().put(SP_CONTEXT_ATTR_KEY, context);

        if (context.isReplay()) {
            // The replay id goes on the response early so the client sees it even if later steps
            // fail; onExit sets it again on error and in doFinally.
            exchange.getResponse().getHeaders().set("sp-replay-id-mark", context.getReplayId());
        }

        // 2. 包装response
        ServerHttpResponse response = exchange.getResponse();
        LogManager.info("[SP-GW] onEnter wrapResponse", "path=" + _path + " responseClass=" + response.getClass().getSimpleName() + " alreadyDecorated=" + (response instanceof ServerHttpResponseDecorator));
        // The response decorator is installed for every request with a context, whereas the
        // request decorator below depends on method and path.
        ServerWebExchange.Builder builder = exchange.mutate().response(new GatewayResponseBodyDecorator(exchange, response));

        // 3. 包装request
        // GET、HEAD 无request body.
        BodyDecoratedListener listener = NO_REGION_CODES_PATH.contains(_path) ? EMPTY_LISTENER : new BodyDecoratedListener(NO_REGION_CODES_PATH, _path);
        // Only methods that can carry a body, on paths not in the shared set, get a request body
        // decorator; the listener receives the set and the path.
        if (method != HttpMethod.GET && method != HttpMethod.HEAD && !NO_REGION_CODES_PATH.contains(_path)) {
            builder.request(new GatewayRequestBodyDecorator(exchange, exchange.getRequest(), listener));
        }

        // Both decorations are applied in one build, and setRequestHeader then mutates this built
        // exchange a second time.
        exchange = builder.build();

        // 4. 透传 trace header
        exchange = setRequestHeader(exchange, context);
        return exchange;
        } catch (Throwable t) {
            // The failure is logged with the path and rethrown, so the gateway still sees the
            // original error.
            LogManager.warn("[SP-GW] onEnter EXCEPTION path=" + _path, t);
            throw t;
        }
    }

    /**
     * Gateway 退出, 录制/回放.
     *
     * @param exchange 请求参数
     * @param result   返回值
     */
    public static Mono<Void> onExit(ServerWebExchange exchange, Mono<Void> result) {
        // A null result is returned as is, because there is nothing to chain onto.
        if (exchange == null || result == null) {
            return result;
        }

        SpContext context;
        try {
            // This lookup runs synchronously on the thread that invoked onExit, before the
            // reactive chain executes.
            context = ContextManager.currentContext();
        } catch (Throwable t) {
            LogManager.warn("[SP-GW] onExit EXCEPTION getting context path=" + exchange.getRequest().getURI().getPath(), t);
            throw t;
        }
        LogManager.info("[SP-GW] onExit sync", "path=" + exchange.getRequest().getURI().getPath() + " contextNull=" + (context == null) + " thread=" + Thread.currentThread().getName());
        if (context == null) {
            // 尝试从 exchange attribute 取
            context = exchange.getAttribute(SP_CONTEXT_ATTR_KEY);
            if (context == null) {
                return result;
            }
            LogManager.info("[SP-GW] onExit recovered context from exchange attr", "path=" + exchange.getRequest().getURI().getPath());
        }

        final SpContext ctx = context;
        // Mono.defer delays the body drain until the handler's Mono has completed, so
        // tryReadUncapturedRequestBody sees whether a decorator already captured the body.
        return result.then(Mono.defer(() -> tryReadUncapturedRequestBody(exchange)))
                .doOnSuccess(v -> {
                    // The callback may run on a reactor thread, so that thread's trace id is saved
                    // and ctx installed for the duration, then restored in finally.
                    String prevTraceId = TraceContextManager.get();
                    ContextManager.setContext(ctx);
                    LogManager.info("[SP-GW] onExit doOnSuccess", "path=" + exchange.getRequest().getURI().getPath() + " reqBodyPresent=" + (exchange.getAttribute("sp-gateway-request-raw-body") != null) + " respBodyPresent=" + (exchange.getAttribute("sp-gateway-response-raw-body") != null) + " thread=" + Thread.currentThread().getName());
                    try {
                        // Flushing happens before the skip check, so mockers from the prev context
                        // are re-bound and recorded even when this request itself is not recorded.
                        flushPrevContextMergeQueue(exchange, ctx);
                        // regionCode不录制
                        if (ctx.getAttachment("skip") != null) {
                            LogManager.info("[SP-GW] onExit skip=regionCode", "path=" + exchange.getRequest().getURI().getPath());
                            return;
                        }
                        // The empty-body replacement must precede extractAndRecord so the recorded
                        // mocker carries the status JSON instead of an empty array.
                        fillResponseStatusIfBodyEmpty(exchange);
                        extractAndRecord(exchange, ctx);
                    } catch (Throwable e) {
                        LogManager.warn("[SP-GW] onExit error", e);
                    } finally {
                        // Cleanup runs on every outcome: the flag is cleared, ctx is removed by
                        // its trace id, and the thread's previous trace id is put back.
                        exchange.getAttributes().remove(PROCESSED_FLAG);
                        ContextManager.removeByTraceId(ctx);
                        restoreTraceContext(prevTraceId);
                    }
                })
                .doOnError(e -> {
                    // The error path records nothing; it only flushes the prev queue, re-marks a
                    // replay response and cleans up the same way as the success path.
                    String prevTraceId = TraceContextManager.get();
                    ContextManager.setContext(ctx);
                    try {
                        LogManager.warn("[SP-GW] onExit error", e);
                        // 异常场景下也要 flush prev queue
                        flushPrevContextMergeQueue(exchange, ctx);
                        if (ctx.isReplay()) {
                            // sp-replay-id-mark
                            exchange.getResponse().getHeaders().set("sp-replay-id-mark", ctx.getReplayId());
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        exchange.getAttributes().remove(PROCESSED_FLAG);
                        ContextManager.removeByTraceId(ctx);
                        restoreTraceContext(prevTraceId);
                    }
                })
                .doFinally(signal -> {
                    // doFinally also fires on cancellation. putIfAbsent keeps an existing mark,
                    // and any failure is swallowed so the terminal signal is unaffected.
                    if (ctx.isReplay()) {
                        try {
                            // sp-replay-id-mark
                            exchange.getResponse().getHeaders().putIfAbsent("sp-replay-id-mark", Collections.singletonList(ctx.getReplayId()));
                        } catch (Throwable ignored) {
                        }
                    }
                });
    }

    /**
     * 恢复之前的 TraceContextManager 状态.
     */
    private static void restoreTraceContext(String prevTraceId) {
        // A null saved id means the thread had no trace id before, so the entry is removed rather
        // than set to null.
        if (prevTraceId != null) {
            TraceContextManager.set(prevTraceId);
        } else {
            TraceContextManager.remove();
        }
    }

    private static String skipReason(ServerWebExchange exchange, String path) {
        // Checks run in a fixed order and the first match wins; nothing is recorded until the
        // agent reports its dependencies ready.
        if (!EventProcessor.dependencyInitComplete()) {
            return "dependencyNotReady";
        }

        if (isFileUpload(exchange)) {
            return "fileUpload";
        }

        ServerHttpRequest request = exchange.getRequest();
        HttpMethod method = request.getMethod();
        // HEAD and OPTIONS are always skipped, even with replay or force-record headers, because
        // this check comes first.
        if (HttpMethod.HEAD.equals(method) || HttpMethod.OPTIONS.equals(method)) {
            return "method=" + method;
        }

        TraceContextHolder holder = TraceContextPropagator.INSTANCE.extract(name -> request.getHeaders().getFirst(name));

        // 录制的链路回放走此逻辑
        if (holder.isReplay()) {
            boolean disableReplay = Config.get().getBoolean("sp.disable.replay", false);
            if (disableReplay) {
                return "disableReplay";
            }
            return null;
        }

        // 多环境录制的链路
        String multiServiceConfigId = holder.getConfigId();
        // A non-empty config id in the trace headers also bypasses every filter below.
        if (StringUtil.isNotEmpty(multiServiceConfigId)) {
            return null;
        }

        // 强制开启录制,不进行任何判断
        String forceRecord = firstHeader(request, "sp-force-record", "X-");
        // Example: a request with only "X-sp-force-record: true" makes firstHeader fall back to
        // the prefixed name, parseBoolean gives true, and the request is handled.
        if (Boolean.parseBoolean(forceRecord)) {
            return null;
        }

        // An empty path cannot be matched against any list, so it is handled without filtering.
        if (StringUtil.isEmpty(path)) {
            return null;
        }

        // The best-matching route pattern may be null when no handler mapping set it; the checks
        // below then rely on the raw path.
        String pattern = (String) exchange.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        // 仅包含指定前缀的path
        if (!(IgnoreUtils.includeOperation(pattern) || IgnoreUtils.includeOperation(path))) {
            // The include list only rejects when it is configured; matching either the pattern or
            // the raw path is enough to pass.
            if (!Config.get().getIncludeServiceOperations().isEmpty()) {
                String reason = "notInIncludeList pattern=" + pattern;
                FilterStatsCollector.record(path, "not_in_includeList");
                return reason;
            }
        }

        // 排除指定前缀的path
        if (IgnoreUtils.excludeOperation(pattern) || IgnoreUtils.excludeOperation(path)) {
            // Excluding wins if either the pattern or the raw path matches, and the rejection is
            // counted in FilterStatsCollector.
            String reason = "inExcludeList pattern=" + pattern;
            FilterStatsCollector.record(path, "excludeList");
            return reason;
        }

        // 采样率
        String url = StringUtil.isEmpty(pattern) ? path : pattern;
        // 存在 prev context 时不做采样
        boolean hasPrevContext = exchange.getAttributes().containsKey(PREV_CONTEXT_ATTR_KEY);
        // Sampling keys on the route pattern when one exists, e.g. "/users/{id}" rather than
        // "/users/42", so all ids of a route share one sampling decision.
        if (!hasPrevContext && !RecordLimiter.sample(url)) {
            return "notSampled pattern=" + pattern;
        }

        // 限流
        if (Config.get().invalidRecord(RecordLimiter::acquire, path, true)) {
            // invalidRecord returning true means skip. It is reached only after sampling has
            // passed, so a rate-limit permit is taken only by requests that would otherwise be
            // recorded.
            FilterStatsCollector.record(path, "rateLimited");
            return "rateLimited";
        }

        // 基于黑白名单的录制控制
        if (PaBlackWhiteChecker.shouldSkip(path)) {
            // Black and white list control comes last; reaching the end returns null, meaning the
            // request is handled.
            return "blacklisted";
        }

        return null;
    }

    /**
     * 录制&回放
     */
    private static void extractAndRecord(ServerWebExchange exchange, SpContext context) {
        ServerHttpResponse response;
        try {
            response = exchange.getResponse();
            // Only record mode stores the downstream call; replay mode just logs here, because
            // outbound replay is handled by tryMockOutbound.
            if (context.isRecord()) {
                LogManager.info("[SP-GW] extractAndRecord record", "path=" + exchange.getRequest().getURI().getPath());
                // 录制下游 HttpClient mocker
                recordOutboundHttpClientMocker(exchange, context);
            } else if (context.isReplay()) {
                LogManager.info("[SP-GW] extractAndRecord replay", "path=" + exchange.getRequest().getURI().getPath());
            }

            // When the "gr" attribute is TRUE, processing stops after the outbound mocker, so no
            // entry record is extracted.
            if (Boolean.TRUE.equals(exchange.getAttribute("gr"))) {
                return;
            }

            // An empty map is the fallback when onEnter did not store request attributes, so the
            // extractor never receives null.
            Map<String, Object> attrs = exchange.getAttributeOrDefault(REQUEST_ATTRS_KEY, new HashMap<>());
            GatewayExtractor.extract(context, exchange, attrs, response.getHeaders().toSingleValueMap());
        } catch (Throwable e) {
            LogManager.warn("[SP-GW] extractAndRecord error", e);
        }
    }

    // ===== Outbound HTTPClient 录制/回放 (Spring Cloud Gateway 特化) =====

    static final String GATEWAY_REQUEST_URL_ATTR = ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR;
    /**
     * These attribute names are shared between recordOutboundHttpClientMocker and the replay
     * helpers; changing one side breaks matching on the other.
     */
    static final String ATTR_STATUS_CODE = "StatusCode";
    static final String ATTR_HEADERS = "Headers";
    static final String ATTR_CONTENT_ENCODING = "ContentEncoding";

    /**
     * Gateway 本轮请求发送到下游后, 把下游响应录成一个 HttpClient mocker, 通过 {@link MockUtils#recordMocker} 录制.
     *
     * <p>下游 URL 从 {@code GATEWAY_REQUEST_URL_ATTR} 拿. 下游 response body 从 exchange attribute 拿,
     * status/headers 从 exchange.getResponse() 拿.</p>
     *
     * <p>特征值 = downstream URL path.</p>
     */
    private static void recordOutboundHttpClientMocker(ServerWebExchange exchange, SpContext context) {
        try {
            URI gatewayRequestUrl = exchange.getAttribute(GATEWAY_REQUEST_URL_ATTR);
            // Without a gateway request URL no forwarding happened, so there is no downstream call
            // to record.
            if (gatewayRequestUrl == null) {
                // 未发生真实转发, 跳过
                return;
            }
            // Only the downstream path identifies the mocker; the query is kept as a request
            // attribute, just as tryMockOutbound builds its lookup.
            String downstreamPath = gatewayRequestUrl.getPath();

            Mocker httpClientMocker = MockUtils.create(MockCategoryType.HTTP_CLIENT, downstreamPath, context);

            // request side: 请求 method + 下游 URI 的 query
            Map<String, Object> reqAttrs = new HashMap<>();
            // The method comes from the incoming request, since the forwarded call reuses it.
            reqAttrs.put("HttpMethod", exchange.getRequest().getMethodValue());
            reqAttrs.put("QueryString", gatewayRequestUrl.getQuery());
            httpClientMocker.getTargetRequest().setAttributes(reqAttrs);

            // response side: body + headers + status
            Object responseBody = exchange.getAttribute("sp-gateway-response-raw-body");
            Map<String, Object> respAttrs = new HashMap<>();
            String bodyString;
            String bodyType;
            // Body precedence: captured text, then Base64 of the captured bytes, then a String
            // attribute; anything else records a null String body.
            if (responseBody instanceof byte[]) {
                // 优先使用等价的 text body, 仅当 text 不可用时才 fallback 到 base64.
                String textBody = exchange.getAttribute("sp-gateway-response-raw-body-text");
                if (textBody != null) {
                    bodyString = textBody;
                    bodyType = "java.lang.String";
                } else {
                    // Example: a 3-byte body with no text form becomes 4 Base64 characters of type
                    // byte[], flagged so decodeRecordedBody reverses it.
                    bodyString = Base64.getEncoder().encodeToString((byte[]) responseBody);
                    bodyType = "byte[]";
                    respAttrs.put(ATTR_CONTENT_ENCODING, "base64");
                }
            } else if (responseBody instanceof String) {
                bodyString = (String) responseBody;
                bodyType = "java.lang.String";
            } else {
                bodyString = null;
                bodyType = "java.lang.String";
            }

            ServerHttpResponse response = exchange.getResponse();
            // The status is omitted when it cannot be read, and applyRecordedStatusCode then falls
            // back to 200.
            Integer statusCode = extractStatusCode(response);
            if (statusCode != null) {
                respAttrs.put(ATTR_STATUS_CODE, statusCode);
            }
            Map<String, String> downstreamHeaders = response.getHeaders().toSingleValueMap();
            if (!downstreamHeaders.isEmpty()) {
                // The headers are stored as a separate HashMap and only when non-empty, so an
                // empty recording leaves the Headers attribute absent.
                respAttrs.put(ATTR_HEADERS, new HashMap<>(downstreamHeaders));
            }

            httpClientMocker.getTargetResponse().setBody(bodyString);
            httpClientMocker.getTargetResponse().setType(bodyType);
            httpClientMocker.getTargetResponse().setAttributes(respAttrs);

            // 走统一的录制路径
            MockUtils.recordMocker(httpClientMocker);
            // bodyLen counts characters of the stored string (Base64 text when encoded), not
            // original bytes.
            LogManager.info("[SP-GW-OUT] recorded HttpClient mocker", "downstreamPath=" + downstreamPath + " status=" + statusCode + " bodyType=" + bodyType + " bodyLen=" + (bodyString != null ? bodyString.length() : 0));
        } catch (Throwable t) {
            LogManager.warn("[SP-GW-OUT] recordOutboundHttpClientMocker error", t);
        }
    }

    /**
     * Gateway replay 阶段的 outbound 拦截: 发现 exchange 处于 replay 模式, 则从 {@link MockUtils} 查 recorded
     * HttpClient mocker, 命中时**不发起**下游真实请求, 写入 response 直接返回给 client.
     *
     * <p>命中则返回 {@code Mono<Void>} 完成请求 (response 已写完). miss 或非 replay 场景返回 null,
     * 调用方继续走原始 routing 逻辑.</p>
     */
    public static Mono<Void> tryMockOutbound(ServerWebExchange exchange) {
        // Returns null in every case where the real routing should continue: no exchange, no
        // replay context, a skip attachment, a lookup miss or any error.
        if (exchange == null) {
            return null;
        }
        // The exchange attribute is checked first because this may run on a thread without the
        // context in its ThreadLocal.
        SpContext context = exchange.getAttribute(SP_CONTEXT_ATTR_KEY);
        if (context == null) {
            context = ContextManager.currentContext();
        }
        if (context == null || !context.isReplay()) {
            return null;
        }
        // 标记为 skip 的请求不对 outbound 做 mock
        if (context.getAttachment("skip") != null) {
            // Requests marked with the skip attachment are forwarded for real even in replay.
            return null;
        }
        try {
            URI requestUrl = exchange.getAttribute(GATEWAY_REQUEST_URL_ATTR);
            // Without a gateway request URL the incoming request's path and query stand in, so
            // lookup still has a key.
            String path = requestUrl != null ? requestUrl.getPath() : exchange.getRequest().getURI().getPath();
            String query = requestUrl != null ? requestUrl.getQuery() : exchange.getRequest().getURI().getQuery();

            // The lookup mocker mirrors what recordOutboundHttpClientMocker stores: downstream
            // path as key, plus HttpMethod and QueryString attributes.
            Mocker requestMocker = MockUtils.createHttpClient(path);
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("HttpMethod", exchange.getRequest().getMethodValue());
            attrs.put("QueryString", query);
            requestMocker.getTargetRequest().setAttributes(attrs);

            Mocker responseMocker = MockUtils.replayMocker(requestMocker, MockStrategyEnum.OVER_BREAK);
            // No recorded response was matched, so the caller proceeds with the real downstream
            // call.
            if (responseMocker == null) {
                LogManager.info("[SP-GW-OUT] replay mocker miss, fall through to real call", "path=" + path);
                return null;
            }

            // 命中 replay mocker, 标记 ALREADY_ROUTED 让 spring-cloud-gateway 不真实转发
            ServerWebExchangeUtils.setAlreadyRouted(exchange);

            Mocker.Target target = responseMocker.getTargetResponse();
            Map<String, Object> respAttrs = target.getAttributes();
            ServerHttpResponse response = exchange.getResponse();
            // Status and headers are applied before the body is written, since they must be set
            // before the response is written.
            applyRecordedStatusCode(response, respAttrs);
            applyRecordedHeaders(response, respAttrs);

            byte[] bodyBytes = decodeRecordedBody(target.getBody(), respAttrs);
            LogManager.info("[SP-GW-OUT] replay skip outbound", "path=" + path + " status=" + response.getStatusCode() + " bodyLen=" + (bodyBytes != null ? bodyBytes.length : 0));

            // A non-empty body is written as one buffer; a null or empty body just completes the
            // response with the status and headers applied above.
            if (bodyBytes != null && bodyBytes.length > 0) {
                DataBuffer buffer = response.bufferFactory().wrap(bodyBytes);
                return response.writeWith(Mono.just(buffer));
            }
            return response.setComplete();
        } catch (Throwable t) {
            // Errors fall back to the real call instead of failing the request.
            LogManager.warn("[SP-GW-OUT] tryMockOutbound error, fall through", t);
            return null;
        }
    }

    private static Integer extractStatusCode(ServerHttpResponse response) {
        // value() is called reflectively so the code works whatever type getStatusCode returns;
        // any failure yields null.
        try {
            // 反射取 value(), 兼容不同 Spring 版本的 status 类型
            Object status = response.getStatusCode();
            if (status == null) {
                return null;
            }
            return (Integer) status.getClass().getMethod("value").invoke(status);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Example: a recorded 404 sets NOT_FOUND; "abc" fails parsing and stays 200; 799 has no
     * HttpStatus constant, so resolve returns null and OK is used.
     */
    private static void applyRecordedStatusCode(ServerHttpResponse response, Map<String, Object> respAttrs) {
        int status = 200;
        if (respAttrs != null) {
            Object statusObj = respAttrs.get(ATTR_STATUS_CODE);
            if (statusObj instanceof Number) {
                status = ((Number) statusObj).intValue();
            } else if (statusObj instanceof String) {
                try {
                    status = Integer.parseInt((String) statusObj);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        HttpStatus resolved = HttpStatus.resolve(status);
        response.setStatusCode(resolved != null ? resolved : HttpStatus.OK);
    }

    @SuppressWarnings("unchecked")
    private static void applyRecordedHeaders(ServerHttpResponse response, Map<String, Object> respAttrs) {
        HttpHeaders headers = response.getHeaders();
        if (respAttrs != null) {
            Object headersObj = respAttrs.get(ATTR_HEADERS);
            // Entries are only read when the Headers attribute is a Map; a missing or other-typed
            // attribute leaves the response headers untouched apart from the Content-Type
            // fallback.
            if (headersObj instanceof Map) {
                ((Map<String, Object>) headersObj).forEach((k, v) -> {
                    if (k == null || v == null) {
                        return;
                    }
                    // Content-Length / Transfer-Encoding / Connection 由实际 body 决定, 不能复用录制值
                    String lower = k.toLowerCase(Locale.ROOT);
                    // The comparison is case-insensitive, so "content-length" and "Content-Length"
                    // are both dropped.
                    if (lower.equals("Transfer-Encoding".toLowerCase(Locale.ROOT))) {
                        return;
                    }
                    if (lower.equals("Content-Length".toLowerCase(Locale.ROOT))) {
                        return;
                    }
                    if (lower.equals("Connection".toLowerCase(Locale.ROOT))) {
                        return;
                    }
                    // set replaces any existing value, and each recorded value is turned into one
                    // header value via toString.
                    headers.set(k, v.toString());
                });
            }
        }
        // 保底 Content-Type
        if (!headers.containsKey("Content-Type")) {
            // A Content-Type is added only when neither the recording nor earlier code provided
            // one.
            headers.set("Content-Type", "application/json;charset=UTF-8");
        }
    }

    private static byte[] decodeRecordedBody(String body, Map<String, Object> respAttrs) {
        // A null body gives null, which tryMockOutbound treats like an empty body.
        if (body == null) {
            return null;
        }
        // Only mockers flagged with ContentEncoding "base64" are decoded; if decoding fails, the
        // raw string's UTF-8 bytes are used instead.
        if (respAttrs != null && "base64".equals(respAttrs.get(ATTR_CONTENT_ENCODING))) {
            try {
                return Base64.getDecoder().decode(body);
            } catch (Throwable ignore) {
            }
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    // ===== end Outbound HTTPClient =====

    /**
     * 透传 trace header
     */
    private static ServerWebExchange setRequestHeader(ServerWebExchange exchange, SpContext context) {
        String traceId = context.getTraceId();
        // Without a trace id there is nothing to propagate, so the exchange is returned unchanged.
        if (traceId == null || traceId.isEmpty()) {
            return exchange;
        }

        HttpHeaders original = exchange.getRequest().getHeaders();
        HttpHeaders cachedHeaders = new HttpHeaders();
        // Every header list is copied into a new HttpHeaders, so the inject setter writes into the
        // copy and never into the incoming request's header object.
        original.forEach((name, values) -> cachedHeaders.put(name, values != null ? new ArrayList<>(values) : new ArrayList<>()));

        // A fresh span id is generated per forwarded request and injected as the child span.
        String childSpanId = TraceContextManager.generateId();

        // Replay mode: SP-format
        SpTraceState spState = null;
        // Only replay carries SP trace state (mode, config id, recorded trace id, replay id); in
        // record mode spState stays null.
        if (context.isReplay()) {
            Object msConfigId = context.getAttachment("sp-ms-config-id");
            spState = SpTraceState.builder().mode(context.getMode()).configId(msConfigId != null ? msConfigId.toString() : null).recordTraceId(context.getTraceId()).replayId(context.getReplayId()).build();
        }

        // 透传已有的 tracestate
        String existingTracestate = cachedHeaders.getFirst("tracestate");
        // The existing tracestate is passed in so injection can carry it along.
        TraceContextPropagator.INSTANCE.inject(traceId, childSpanId, spState, cachedHeaders::set, existingTracestate);

        if (context.isRecord()) {
            // Recorded requests forwarded downstream are marked as coming from the gateway.
            cachedHeaders.set("sp-from-gateway", "gateway");
        }

        // The decorator returns the prepared copy on every getHeaders call and delegates
        // everything else to the original request.
        ServerHttpRequest decorator = new ServerHttpRequestDecorator(exchange.getRequest()) {
            @Override
            public HttpHeaders getHeaders() {
                return cachedHeaders;
            }
        };

        return exchange.mutate().request(decorator).build();
    }

    /**
     * 添加录制/回放控制相关参数, 仅 gateway 入口请求有, 只添加一次.
     */
    private static void addAttachmentsToContext(ServerWebExchange exchange, boolean hasTrans) {
        // The attachments are copied from the entry request's headers onto the context created for
        // it; with no context nothing is stored.
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            return;
        }
        ServerHttpRequest request = exchange.getRequest();
        // The force-record value is read from the plain header name or, failing that, the X-
        // prefixed name, the same way skipReason reads it.
        context.setAttachment("sp-force-record", firstHeader(request, "sp-force-record", "X-"));
        context.setAttachment("sp-schedule-replay", request.getHeaders().getFirst("sp-schedule-replay"));
        context.setAttachment("sp-ignore-dependencies", request.getHeaders().getFirst("sp-ignore-dependencies"));
        // "gt" is attached only when the incoming headers carried a trace id and the multi-service
        // category setting is greater than zero.
        if (hasTrans && Config.get().getMultiServiceCategory() > 0) {
            context.setAttachment("gt", "");
        }
    }

    private static String path(ServerWebExchange exchange) {
        // The path is cut at the first '?', e.g. "/a/b?x=1" becomes "/a/b"; a null or empty path
        // is returned unchanged.
        String requestPath = exchange.getRequest().getURI().getPath();
        if (StringUtil.isNotEmpty(requestPath)) {
            int index = requestPath.indexOf('?');
            if (index > -1) {
                requestPath = requestPath.substring(0, index);
            }
        }
        return requestPath;
    }

    private static String firstHeader(ServerHttpRequest request, String name, String prefix) {
        List<String> values = request.getHeaders().get(name);
        // The prefixed name is tried only when the plain name is absent or has no values; the
        // first value found wins, otherwise null.
        if (values == null || values.isEmpty()) {
            values = request.getHeaders().get(prefix + name);
        }
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /**
     * 请求body没有被capture的, 直接读取并释放
     */
    private static Mono<Void> tryReadUncapturedRequestBody(ServerWebExchange exchange) {
        // When no decorator captured the body, the request body is subscribed to and released so
        // its buffers are not left unread.
        try {
            // 已被capture 跳过
            if (exchange.getAttribute("sp-gateway-request-raw-body") != null) {
                // A captured body means the decorator already read it, so nothing more is
                // consumed.
                return Mono.empty();
            }
            // GET/HEAD 没 body
            HttpMethod method = exchange.getRequest().getMethod();
            if (HttpMethod.GET.equals(method)
                    || HttpMethod.HEAD.equals(method)) {
                return Mono.empty();
            }
            // Each buffer is released as it arrives, and read errors are logged and turned into
            // empty completion so the onExit callbacks still run.
            return exchange.getRequest().getBody()
                    .doOnNext(DataBufferUtils::release)
                    .then()
                    .onErrorResume(e -> {
                        LogManager.info("[SP-GW] tryReadRequestBody failed", e.getMessage());
                        return Mono.empty();
                    });
        } catch (Throwable e) {
            LogManager.info("[SP-GW] tryReadRequestBody error", e.getMessage());
            return Mono.empty();
        }
    }

    /**
     * response body 为空时用 status code 填充，作为 captured body.
     */
    private static void fillResponseStatusIfBodyEmpty(ServerWebExchange exchange) {
        try {
            Object body = exchange.getAttribute("sp-gateway-response-raw-body");
            // Only a captured zero-length byte array is replaced; a missing attribute or a
            // non-empty body is left as is.
            if (body instanceof byte[] && ((byte[]) body).length == 0) {
                // body 为空，用 status code 填充
                ServerHttpResponse resp = exchange.getResponse();
                int statusCode = 0;
                try {
                    Object status = resp.getStatusCode();
                    if (status != null) {
                        // value() is read reflectively as in extractStatusCode; on failure the
                        // status stays 0.
                        statusCode = (Integer) status.getClass().getMethod("value").invoke(status);
                    }
                } catch (Throwable ignored) {
                }
                // Example: an empty 204 response becomes the body {"status":204}.
                String statusInfo = "{\"status\":" + statusCode + "}";
                exchange.getAttributes().put("sp-gateway-response-raw-body", statusInfo.getBytes(StandardCharsets.UTF_8));
                // The text form is stored too, so recordOutboundHttpClientMocker records it as a
                // String instead of Base64.
                exchange.getAttributes().put("sp-gateway-response-raw-body-text", statusInfo);
                LogManager.info("[SP-GW] fillResponseStatus", "path=" + exchange.getRequest().getURI().getPath() + " status=" + statusCode);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 文件上传的请求不录制.
     */
    private static boolean isFileUpload(ServerWebExchange exchange) {
        // Only multipart requests whose Content-Length exceeds 8092 are skipped; Spring's
        // getContentLength returns -1 when the length is unknown, so such requests are not
        // skipped.
        MediaType contentType = exchange.getRequest().getHeaders().getContentType();
        // 只跳过大文件场景
        return contentType != null && MediaType.MULTIPART_FORM_DATA.isCompatibleWith(contentType)
                && exchange.getRequest().getHeaders().getContentLength() > 8092;
    }

    /**
     * Gateway 场景下, prev context 的 mergeRecordQueue 需要迁移到新的 trace 下合并.
     */
    private static void flushPrevContextMergeQueue(ServerWebExchange exchange, SpContext gwContext) {
        try {
            SpContext prevContext = exchange.getAttribute(PREV_CONTEXT_ATTR_KEY);
            // Nothing is moved unless both the parked prev context and the gateway context exist.
            if (prevContext == null || gwContext == null) {
                return;
            }
            LinkedBlockingQueue<Mocker> prevQueue = prevContext.getMergeRecordQueue();
            if (prevQueue.isEmpty()) {
                return;
            }
            List<Mocker> drained = new ArrayList<>();
            // At most 2048 mockers are drained per call; any beyond that stay in the prev queue.
            prevQueue.drainTo(drained, 2048);
            String newTraceId = gwContext.getTraceId();
            String newParentSpanId = gwContext.getSpanId();
            // Each drained mocker is re-bound to the gateway trace, with the gateway span as its
            // parent, so it is merged under the new trace.
            for (Mocker m : drained) {
                m.setTraceId(newTraceId);
                m.setParentSpanId(newParentSpanId);
            }
            // checkAndSplit divides the rebound mockers into chunks, and each chunk is recorded
            // asynchronously.
            List<List<Mocker>> splits = MergeRecordUtil.checkAndSplit(drained);
            for (List<Mocker> chunk : splits) {
                MergeRecordUtil.asyncExecuteRecord(chunk);
            }
            LogManager.info("[SP-GW] flushPrevQueue done", "rebindCount=" + drained.size() + " newTraceId=" + newTraceId);
        } catch (Throwable t) {
            // Failures are only logged, so a flush problem never interrupts the onExit callbacks
            // that call this method.
            LogManager.warn("[SP-GW] flushPrevQueue error", t);
        }
    }


}
