/*
 * Builds IBM_MQ mockers for one queue operation, either to record a real put or get or to replay a
 * recorded one. The advice creates an extractor at method entry, which fixes the operation key and
 * request body and stamps startMs. Later, recordSend or recordReceive fills in the response and
 * records the mocker with that start time. replaySend and replayReceive instead pass a mocker with
 * the same operation and request body to MockUtils.replayBody and wrap what comes back in a
 * MockResult.
 */
package io.evrebex.inst.mq.ibm;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.Base64;

public class IbmMqExtractor {
    private final String operation; // e.g., "put:QUEUE_NAME", "get:QUEUE_NAME"
    private final String requestBody;
    /**
     * Set in the constructor, which the advice calls at method entry, so markSpanStart receives
     * the time the intercepted call began.
     */
    private final long startMs;

    public IbmMqExtractor(String operation, String requestBody) {
        this.operation = operation;
        this.requestBody = requestBody;
        this.startMs = System.currentTimeMillis();
    }

    /**
     * The correlation ID bytes are stored Base64-encoded as the request body, and null leaves the
     * body null. A caller passing a literal null must cast it to byte[], because a bare null would
     * match both constructors.
     */
    public IbmMqExtractor(String operation, byte[] correlationId) {
        this.operation = operation;
        this.requestBody = correlationId != null ? Base64.getEncoder().encodeToString(correlationId) : null;
        this.startMs = System.currentTimeMillis();
    }

    /**
     * The target response holds either the serialized throwable and its type name, or the Base64
     * message ID typed "byte[]". replaySend later decodes that ID back into bytes.
     */
    public void recordSend(byte[] messageId, Throwable throwable) {
        System.out.println("[SP-MQ-DEBUG] IbmMqExtractor.recordSend: operation=" + operation);
        SpMocker mocker = MockUtils.create(MockCategoryType.IBM_MQ, operation);
        mocker.getTargetRequest().setBody(requestBody);
        if (throwable != null) {
            mocker.getTargetResponse().setBody(Serializer.serialize(throwable));
            mocker.getTargetResponse().setType(TypeUtil.getName(throwable));
        } else {
            String messageIdStr = (messageId != null) ? Base64.getEncoder().encodeToString(messageId) : null;
            mocker.getTargetResponse().setBody(messageIdStr);
            mocker.getTargetResponse().setType("byte[]");
        }
        System.out.println("[SP-MQ-DEBUG] IbmMqExtractor.recordSend: mocker created, traceId=" + mocker.getTraceId() + ", category=" + mocker.getCategoryType().getName() + ", spanId=" + mocker.getSpanId());
        MockUtils.markSpanStart(mocker, startMs);
        MockUtils.recordMocker(mocker);
        System.out.println("[SP-MQ-DEBUG] IbmMqExtractor.recordSend: recordMocker returned");
    }

    /**
     * On success the response is serialized with the "jackson" serializer and typed by its runtime
     * class, or typed "null" when there is no response.
     */
    public void recordReceive(Object response, Throwable throwable) {
        System.out.println("[SP-MQ-DEBUG] IbmMqExtractor.recordReceive: operation=" + operation);
        SpMocker mocker = MockUtils.create(MockCategoryType.IBM_MQ, operation);
        mocker.getTargetRequest().setBody(requestBody);
        if (throwable != null) {
            mocker.getTargetResponse().setBody(Serializer.serialize(throwable));
            mocker.getTargetResponse().setType(TypeUtil.getName(throwable));
        } else {
            mocker.getTargetResponse().setBody(Serializer.serialize(response, "jackson"));
            mocker.getTargetResponse().setType(response != null ? response.getClass().getName() : "null");
        }
        System.out.println("[SP-MQ-DEBUG] IbmMqExtractor.recordReceive: mocker created, traceId=" + mocker.getTraceId() + ", category=" + mocker.getCategoryType().getName() + ", spanId=" + mocker.getSpanId());
        MockUtils.markSpanStart(mocker, startMs);
        MockUtils.recordMocker(mocker);
        System.out.println("[SP-MQ-DEBUG] IbmMqExtractor.recordReceive: recordMocker returned");
    }

    /**
     * A recorded Throwable is returned unchanged and a String is Base64-decoded to bytes. A null
     * result, a value of another type or a decode failure all fall through to the fixed 24-byte
     * array.
     */
    public MockResult replaySend() {
        SpMocker mocker = MockUtils.create(MockCategoryType.IBM_MQ, operation);
        mocker.getTargetRequest().setBody(requestBody);
        Object result = MockUtils.replayBody(mocker);
        if (result instanceof Throwable) {
            return MockResult.success(false, result);
        }
        // Convert String (Base64 messageId) back to correlation ID byte array
        if (result instanceof String) {
            try {
                byte[] correlationId = Base64.getDecoder().decode((String) result);
                return MockResult.success(false, correlationId);
            } catch (Exception e) {
                LogManager.warn("[sp]ibmMqReplaySend decode error", e.getMessage());
            }
        }
        // Return 24-byte zeroed correlation ID
        return MockResult.success(false, new byte[24]);
    }

    /**
     * A miss is logged but still returned as a success with a null result; any non-null replayed
     * value is passed back unchanged.
     */
    public MockResult replayReceive() {
        SpMocker mocker = MockUtils.create(MockCategoryType.IBM_MQ, operation);
        mocker.getTargetRequest().setBody(requestBody);
        Object result = MockUtils.replayBody(mocker);
        if (result == null) {
            LogManager.warn("[sp]ibmMqReplayReceive miss", "operation:" + operation);
            return MockResult.success(false, null);
        }
        return MockResult.success(false, result);
    }
}
