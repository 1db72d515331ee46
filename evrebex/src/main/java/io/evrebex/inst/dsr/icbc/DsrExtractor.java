/*
 * Records and replays one DSR exchange as an SpMocker in the DSR category. The constructor
 * captures the request bytes, the start time and an operation name. On record, the mock stores
 * either the serialized throwable or the Base64 response content. On replay, a mock built the same
 * way is looked up and its body is turned back into a message or an object. Both paths build the
 * request through makeMocker, so a match depends on the same operation name, Base64 request body
 * and area code.
 */
package io.evrebex.inst.dsr.icbc;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.Base64;

/**
 * DSR 录制/回放提取器
 *
 * record/replay 在类内部完成，定制化处理 DsrMessage 序列化。
 */
public class DsrExtractor {

    private static final String DSR_MESSAGE_TYPE = "DsrMessage";

    private final byte[] sendContent;
    private final String operationName;
    private final long startMs;

    public DsrExtractor(byte[] sendContent) {
        // Taken in the constructor, so the recorded span starts when the extractor is created, not
        // when record runs.
        this.startMs = System.currentTimeMillis();
        this.sendContent = sendContent;

        // Resolved once, from the transaction name on the thread at construction; later context
        // changes do not rename this exchange.
        this.operationName = resolveOperationName(sendContent);
    }

    /**
     * 录制：保存请求和响应
     */
    public void record(Object response, Throwable throwable) {
        SpMocker mocker = makeMocker();

        if (throwable != null) {
            mocker.getTargetResponse().setBody(Serializer.serialize(throwable));
            mocker.getTargetResponse().setType(TypeUtil.getName(throwable));
        } else {
            // A null response, or content that is not a byte array, gives a null body, but the
            // type is still DsrMessage.
            byte[] respContent = DsrReflectUtil.getMessageContent(response);
            String encoded = respContent != null
                    ? Base64.getEncoder().encodeToString(respContent) : null;
            mocker.getTargetResponse().setBody(encoded);
            mocker.getTargetResponse().setType(DSR_MESSAGE_TYPE);
        }

        MockUtils.markSpanStart(mocker, startMs);
        MockUtils.recordMocker(mocker);
    }

    /**
     * 回放：匹配录制数据，返回 mock 结果
     */
    public MockResult replay() {
        SpMocker mocker = makeMocker();

        Mocker responseMocker = MockUtils.replayMocker(mocker, MockStrategyEnum.OVER_BREAK);

        if (!MockUtils.checkResponseMocker(responseMocker)) {
            LogManager.warn("[sp]dsrReplay miss", "operation:" + operationName);
            return MockResult.success(false, null);
        }

        String type = responseMocker.getTargetResponse().getType();
        String body = responseMocker.getTargetResponse().getBody();

        if (DSR_MESSAGE_TYPE.equals(type)) {
            if (body == null) return MockResult.success(false, null);
            byte[] decoded = Base64.getDecoder().decode(body);
            Object dsrMessage = DsrReflectUtil.createDsrMessage(decoded);
            return MockResult.success(false, dsrMessage);
        } else {
            // Other types, such as a recorded throwable, are rebuilt by the serializer from the
            // stored type name; a Throwable is returned as the result, not thrown here.
            Object result = Serializer.deserialize(body, type);
            if (result instanceof Throwable) {
                return MockResult.success(false, result);
            }
            return MockResult.success(false, result);
        }
    }

    private SpMocker makeMocker() {
        SpMocker mocker = MockUtils.create(MockCategoryType.DSR, operationName);

        String requestEncoded = sendContent != null
                ? Base64.getEncoder().encodeToString(sendContent) : null;
        mocker.getTargetRequest().setBody(requestEncoded);

        // Read at call time, not in the constructor, so record and replay must run while the area
        // code is still set; otherwise the attribute is left out.
        String areaCode = DsrContextHolder.getAreaCode();
        if (areaCode != null) {
            mocker.getTargetRequest().setAttribute("areaCode", areaCode);
        }

        return mocker;
    }

    /**
     * 解析操作名称
     * 优先使用上下文中的交易名，否则取报文第 7-12 字节（offset 6 起的 6 字节）
     */
    private String resolveOperationName(byte[] content) {
        // 先尝试从 ThreadLocal 获取交易名
        String tranName = DsrContextHolder.getTranName();
        // An empty name counts as absent and falls back to the message header.
        if (tranName != null && !tranName.isEmpty()) {
            return tranName;
        }

        // 兜底：从报文头部提取交易码
        if (content != null && content.length >= 12) {
            // A length of at least 12 keeps indexes 6 to 11 in range; for a 12-byte message the
            // name is those six bytes decoded with the platform charset and then trimmed.
            try {
                // 取 offset 6 起的 6 字节交易码
                return new String(content, 6, 6).trim();
            } catch (Exception e) {
                return "dsr-unknown";
            }
        }
        return "dsr-unknown";
    }
}
