/*
 * Builds one mocker from a finished gateway exchange and then replays or records it, depending on
 * the context mode. It reads the request headers, the request body stored by the request
 * decorator, and the response headers and body stored by the response decorator, removing the body
 * attributes once they are read. The category is GATEWAY_TRANS when the context carries a "gt"
 * attachment and GATEWAY otherwise. The operation name is the best-matching route pattern, with
 * the raw URI path as the fallback.
 */
package io.evrebex.inst.gateway;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.server.ServerWebExchange;

public class GatewayExtractor {

    public static final String REQUEST_RAW_BODY_KEY = "sp-gateway-request-raw-body";
    public static final String RESPONSE_RAW_BODY_KEY = "sp-gateway-response-raw-body";
    public static final String RESPONSE_RAW_BODY_TEXT_KEY = "sp-gateway-response-raw-body-text";

    private GatewayExtractor() {
    }

    public static void extract(SpContext context, ServerWebExchange exchange,
                               Map<String, Object> requestAttributes, Map<String, String> responseHeaders) {

        ServerHttpRequest request = exchange.getRequest();
        // This is the route pattern from the handler mapping, such as /orders/{id}. When no
        // mapping set it, the literal path such as /orders/42 is used, so each distinct path
        // becomes its own operation.
        String pattern = exchange.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        if (pattern == null) {
            pattern = request.getURI().getPath();
        }
        // toSingleValueMap keeps only the first value of each header, so a repeated header such as
        // two Accept lines is recorded with one value.
        Map<String, String> headers = request.getHeaders().toSingleValueMap();
        requestAttributes.put("Headers", headers);

        // add gt info
        boolean onlyTransfer = context.getAttachment("gt") != null;
        MockCategoryType mockCategoryType = onlyTransfer ? MockCategoryType.GATEWAY_TRANS : MockCategoryType.GATEWAY;
        Mocker mocker = MockUtils.create(mockCategoryType, pattern, context);
        mocker.getTargetRequest().setAttributes(requestAttributes);

        mocker.getTargetRequest().setBody(getRequestBody(exchange));

        mocker.getTargetResponse().setAttributes(Collections.singletonMap("Headers", getResponseHeader(responseHeaders, context)));

        // A byte[] body prefers the decoded text stored beside it and falls back to Base64. A
        // String is used as is, any other object is serialized, and null stays null.
        Object responseBody = exchange.getAttribute(RESPONSE_RAW_BODY_KEY);
        String bodyString;
        if (responseBody == null) {
            bodyString = null;
        } else if (responseBody instanceof byte[]) {
            String textBody = exchange.getAttribute(RESPONSE_RAW_BODY_TEXT_KEY);
            if (textBody != null) {
                bodyString = textBody;
            } else {
                bodyString = Base64.getEncoder().encodeToString((byte[]) responseBody);
            }
        } else if (responseBody instanceof String) {
            bodyString = (String) responseBody;
        } else {
            bodyString = Serializer.serialize(responseBody);
        }
        mocker.getTargetResponse().setBody(bodyString);
        // The type name is derived from the raw attribute object, not from bodyString.
        mocker.getTargetResponse().setType(TypeUtil.getName(responseBody));
        // 清理容器属性
        exchange.getAttributes().remove(RESPONSE_RAW_BODY_KEY);
        exchange.getAttributes().remove(RESPONSE_RAW_BODY_TEXT_KEY);

        LogManager.info("[SP-GW] extract mocker",
                "pattern=" + pattern
                        + " operationName=" + mocker.getOperationName()
                        + " caseId=" + context.getSpanId()
                        + " isRecord=" + context.isRecord()
                        + " isReplay=" + context.isReplay()
                        + " reqBodyNull=" + (mocker.getTargetRequest().getBody() == null)
                        + " respBodyNull=" + (bodyString == null));

        // 区分录制/回放
        if (context.isReplay()) {
            MockUtils.replayMocker(mocker);
            LogManager.info("[SP-GW] extract replay done", "pattern=" + pattern);
        } else if (context.isRecord()) {
            MockUtils.markSpanStart(mocker, context.getCreateTime());
            MockUtils.recordMocker(mocker);
            LogManager.info("[SP-GW] extract record done", "pattern=" + pattern + " caseId=" + context.getSpanId());
        } else {
            LogManager.info("[SP-GW] extract skip", "context is neither record nor replay, pattern=" + pattern);
        }

    }

    /**
     * 获取返回头
     */
    private static Map<String, String> getResponseHeader(Map<String, String> headers, SpContext context) {
        // Copies the caller's map so that adding sp-app-id never changes it. Null or empty input
        // yields a fresh map, and the app id is added only while recording.
        if (headers == null || headers.isEmpty()) {
            headers = new HashMap<>(5);
        } else {
            headers = new HashMap<>(headers);
        }
        if (context.isRecord()) {
            headers.put("sp-app-id", Config.get().getAppId());
        }
        return headers;
    }

    private static String getRequestBody(ServerWebExchange exchange) {
        // Every body form is Base64-encoded, strings included. A String goes through getBytes with
        // the platform default charset, and other objects are serialized to a string first. The
        // attribute is removed only when present, so a missing body returns null without touching
        // the exchange.
        Object raw = exchange.getAttribute(REQUEST_RAW_BODY_KEY);
        if (raw == null) {
            return null;
        }
        exchange.getAttributes().remove(REQUEST_RAW_BODY_KEY);
        if (raw instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) raw);
        } else if (raw instanceof String) {
            return Base64.getEncoder().encodeToString(((String) raw).getBytes());
        } else {
            return Base64.getEncoder().encodeToString(Serializer.serialize(raw).getBytes());
        }
    }


}
