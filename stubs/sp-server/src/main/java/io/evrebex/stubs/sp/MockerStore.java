// Stand-in for the SP backend: the in-memory mocker store behind /api/storage (see notes/PROTOCOL.md).
package io.evrebex.stubs.sp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the flat mocker records the agent saves, in save order, and answers replay queries from
 * them: candidates share trace id, category and operation; those with the same request body come
 * first; a counter per (replayId, traceId, category, operation, body) hands the n-th call the n-th match.
 * A CONFIG_FILE mocker replaces the one saved before it under the same trace id and operation.
 */
final class MockerStore {

    private final ObjectMapper mapper;
    private final List<JsonNode> records = new ArrayList<JsonNode>();
    private final Map<List<String>, Integer> calls = new HashMap<List<String>, Integer>();

    MockerStore(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /** Stores each record of the array and prints one line per mocker; returns the count. */
    synchronized int save(JsonNode array) {
        for (JsonNode rec : array) {
            // A configuration snapshot keeps one value per batch and key: the latest saved.
            if ("CONFIG_FILE".equals(text(rec, "sp_category_type"))) {
                records.removeIf(old -> "CONFIG_FILE".equals(text(old, "sp_category_type"))
                        && same(text(rec, "sp_trace_id"), text(old, "sp_trace_id"))
                        && same(text(rec, "sp_operation_name"), text(old, "sp_operation_name")));
            }
            records.add(rec);
            System.out.println("[sp-server] saved mocker " + text(rec, "sp_category_type") + " "
                    + text(rec, "sp_operation_name") + " traceId=" + text(rec, "sp_trace_id"));
        }
        return array.size();
    }

    /** Answers a query: the mocker JSON of the match, or null on a miss. */
    synchronized JsonNode query(JsonNode q, String strategy) throws IOException {
        String traceId = text(q, "traceId");
        String category = text(q, "categoryType");
        String operation = text(q, "operationName");
        JsonNode body = q.path("targetRequest").path("body");
        List<JsonNode> all = new ArrayList<JsonNode>();
        List<JsonNode> exact = new ArrayList<JsonNode>();
        for (JsonNode rec : records) {
            if (same(traceId, text(rec, "sp_trace_id")) && same(category, text(rec, "sp_category_type"))
                    && same(operation, text(rec, "sp_operation_name"))) {
                all.add(rec);
                if (sameBody(body, parse(rec.get("sp_target_request_json")))) {
                    exact.add(rec);
                }
            }
        }
        List<String> key = Arrays.asList(text(q, "replayId"), traceId, category, operation, body.toString());
        Integer n = calls.get(key);
        n = n == null ? 0 : n;
        calls.put(key, n + 1);

        List<JsonNode> matches = "STRICT_MATCH".equals(strategy) || !exact.isEmpty() ? exact : all;
        JsonNode hit = null;
        if (n < matches.size()) {
            hit = matches.get(n);
        } else if ("FIND_LAST".equals(strategy) && !matches.isEmpty()) {
            hit = matches.get(matches.size() - 1);
        }
        System.out.println("[sp-server] query " + category + " " + operation + " traceId=" + traceId
                + " replayId=" + text(q, "replayId") + " -> " + (hit == null ? "miss" : "hit"));
        return hit == null ? null : toMocker(hit);
    }

    /** Mocker JSON of every record of the trace id, or of all records when traceId is null. */
    synchronized ArrayNode list(String traceId) throws IOException {
        ArrayNode out = mapper.createArrayNode();
        for (JsonNode rec : records) {
            if (traceId == null || traceId.equals(text(rec, "sp_trace_id"))) {
                out.add(toMocker(rec));
            }
        }
        return out;
    }

    /** Drops the records of the trace id; returns how many. */
    synchronized int invalidate(String traceId) {
        int before = records.size();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (same(traceId, text(records.get(i), "sp_trace_id"))) {
                records.remove(i);
            }
        }
        return before - records.size();
    }

    /** Distinct recorded trace ids (case ids) in save order, of one app or of all when appId is null. */
    synchronized List<String> caseIds(String appId) {
        Set<String> ids = new LinkedHashSet<String>();
        for (JsonNode rec : records) {
            if (appId == null || appId.equals(text(rec, "sp_app_id"))) {
                ids.add(text(rec, "sp_trace_id"));
            }
        }
        return new ArrayList<String>(ids);
    }

    /** True when a mocker of the app with this operation name was saved. */
    synchronized boolean hasOperation(String appId, String operationName) {
        for (JsonNode rec : records) {
            if (same(appId, text(rec, "sp_app_id")) && same(operationName, text(rec, "sp_operation_name"))) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode toMocker(JsonNode rec) throws IOException {
        ObjectNode m = mapper.createObjectNode();
        m.set("categoryType", rec.get("sp_category_type"));
        m.set("appId", rec.get("sp_app_id"));
        m.set("traceId", rec.get("sp_trace_id"));
        m.set("spanId", rec.get("sp_span_id"));
        m.set("parentSpanId", rec.get("sp_parent_span_id"));
        m.set("operationName", rec.get("sp_operation_name"));
        m.set("recordEnvironment", rec.get("sp_record_environment"));
        m.set("recordVersion", rec.get("sp_record_version"));
        m.set("creationTime", rec.get("sp_creation_time"));
        m.set("spanKind", rec.get("sp_span_kind"));
        m.set("tags", parse(rec.get("sp_tags_json")));
        m.set("targetRequest", parse(rec.get("sp_target_request_json")));
        m.set("targetResponse", parse(rec.get("sp_target_response_json")));
        return m;
    }

    /** A JSON document held as a string becomes its tree; anything else stays as it is. */
    private JsonNode parse(JsonNode value) throws IOException {
        return value != null && value.isTextual() ? mapper.readTree(value.asText()) : value;
    }

    private static boolean sameBody(JsonNode queryBody, JsonNode recordRequest) {
        JsonNode recBody = recordRequest == null ? null : recordRequest.get("body");
        boolean queryNone = queryBody.isMissingNode() || queryBody.isNull();
        boolean recNone = recBody == null || recBody.isNull();
        return queryNone || recNone ? queryNone && recNone : queryBody.equals(recBody);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
