package io.evrebex.agent.bootstrap.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One recorded call: its category, operation, ids, and the request and response it carried.
 */
public interface Mocker {

    MockCategoryType getCategoryType();

    String getOperationName();

    String getTraceId();

    void setTraceId(String traceId);

    String getReplayId();

    void setReplayId(String replayId);

    String getSpanId();

    void setSpanId(String spanId);

    String getParentSpanId();

    void setParentSpanId(String parentSpanId);

    Target getTargetRequest();

    Target getTargetResponse();

    void setNeedMerge(boolean needMerge);

    void setRecordEnvironment(int recordEnvironment);

    void setStartTimeUnixNano(long startTimeUnixNano);

    void setEndTimeUnixNano(long endTimeUnixNano);

    /**
     * A request or response: a serialized body, the type it was serialized from, and attributes.
     */
    class Target {
        private String body;
        private String type;
        private Map<String, Object> attributes;

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        public void setAttributes(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        public Object getAttribute(String name) {
            return attributes == null ? null : attributes.get(name);
        }

        public void setAttribute(String name, Object value) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put(name, value);
        }
    }
}
