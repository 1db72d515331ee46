// Stand-in for the SP backend: a small in-memory HTTP server answering the SP paths the agent calls.
package io.evrebex.stubs.sp;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage: {@code java -jar sp-server.jar [port]} (default 8090). Keeps in memory what the agent
 * saves, answers replay queries, bot-replay plans, operation look-ups and extraction rules, and
 * prints one line per mocker saved, query answered and log received.
 */
public final class SpServer {

    private final ObjectMapper mapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS) // lenient; SimpleOtlpExporter escapes them
            .build();
    private final MockerStore store = new MockerStore(mapper);
    private final Map<String, Plan> plans = new ConcurrentHashMap<String, Plan>();
    private final AtomicInteger planSeq = new AtomicInteger();
    private volatile Plan lastPlan;
    /** The logs received on /v1/logs. */
    private final List<JsonNode> logs = new CopyOnWriteArrayList<JsonNode>();
    /** Rules JSON per app id, as stored by PUT/POST /api/agent/extraction-rules. */
    private final Map<String, ObjectNode> rules = new ConcurrentHashMap<String, ObjectNode>();

    /** A bot-replay plan: the recorded case ids handed out one per preSend. */
    private static final class Plan {
        final String id;
        final List<String> caseIds;
        int next;
        int postSends;

        Plan(String id, List<String> caseIds) {
            this.id = id;
            this.caseIds = caseIds;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8090");
        new SpServer().start(port);
        System.out.println("[sp-server] listening on port " + port);
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/storage/mockers", wrap(this::mockers));
        server.createContext("/api/storage/query", wrap(this::query));
        server.createContext("/api/storage/invalidCase", wrap(this::invalidCase));
        server.createContext("/api/replay/local/queryCaseId", wrap(this::queryCaseId));
        server.createContext("/api/replay/local/finishPlan", wrap(this::finishPlan));
        server.createContext("/api/replay/local/preSend", wrap(this::preSend));
        server.createContext("/api/replay/local/postSend", wrap(this::postSend));
        server.createContext("/api/config/applicationOperation/useResult/operationName", wrap(this::operation));
        server.createContext("/v1/logs", wrap(this::logs));
        server.createContext("/api/agent/extraction-rules", wrap(this::extractionRules));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // --- mockers (notes/PROTOCOL.md) ---

    private void mockers(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            int n = store.save(mapper.readTree(body(ex)));
            reply(ex, 200, mapper.createObjectNode().put("saved", n));
        } else {
            reply(ex, 200, store.list(params(ex).get("traceId")));
        }
    }

    private void query(HttpExchange ex) throws IOException {
        JsonNode hit = store.query(mapper.readTree(body(ex)), params(ex).get("strategy"));
        reply(ex, 200, hit);
    }

    private void invalidCase(HttpExchange ex) throws IOException {
        String traceId = params(ex).get("traceId");
        System.out.println("[sp-server] invalidCase traceId=" + traceId + " dropped " + store.invalidate(traceId));
        reply(ex, 200, null);
    }

    // --- bot replay (HttpInvokerImpl) ---

    private void queryCaseId(HttpExchange ex) throws IOException {
        JsonNode req = mapper.readTree(body(ex));
        Plan plan = new Plan("plan-" + planSeq.incrementAndGet(), store.caseIds(MockerStore.text(req, "appId")));
        plans.put(plan.id, plan);
        lastPlan = plan;
        System.out.println("[sp-server] plan " + plan.id + " created with cases " + plan.caseIds);
        ObjectNode data = mapper.createObjectNode();
        data.put("planId", plan.id);
        data.putNull("exclusionDependencies");
        data.putNull("multiServiceConfigId");
        reply(ex, 200, envelope().set("data", data));
    }

    private void preSend(HttpExchange ex) throws IOException {
        Plan plan = plan(mapper.readTree(body(ex)));
        String caseId = null;
        if (plan != null) {
            synchronized (plan) {
                if (plan.next < plan.caseIds.size()) {
                    caseId = plan.caseIds.get(plan.next++);
                }
            }
        }
        System.out.println("[sp-server] preSend plan=" + (plan == null ? null : plan.id) + " -> " + caseId);
        reply(ex, 200, envelope().put("data", caseId));
    }

    private void postSend(HttpExchange ex) throws IOException {
        String text = body(ex);
        Plan plan = plan(mapper.readTree(text));
        if (plan != null) {
            synchronized (plan) {
                plan.postSends++;
            }
        }
        System.out.println("[sp-server] postSend plan=" + (plan == null ? null : plan.id) + " " + text);
        reply(ex, 200, envelope().putNull("data"));
    }

    private void finishPlan(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        Plan plan = plans.remove(String.valueOf(p.get("planId")));
        System.out.println("[sp-server] finishPlan plan=" + p.get("planId") + " realCount=" + p.get("realCount")
                + (plan == null ? " (unknown plan)"
                : " handedOut=" + plan.next + "/" + plan.caseIds.size() + " postSends=" + plan.postSends));
        reply(ex, 200, envelope().putNull("data"));
    }

    /** The plan named by the body's planId, else the latest one. */
    private Plan plan(JsonNode req) {
        String id = MockerStore.text(req, "planId");
        return id != null ? plans.get(id) : lastPlan;
    }

    private ObjectNode envelope() {
        return mapper.createObjectNode().put("result", 0).put("desc", "success");
    }

    /** Raw body: the operation name when the app recorded it, else empty. */
    private void operation(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        boolean known = store.hasOperation(p.get("appId"), p.get("opName"));
        System.out.println("[sp-server] operation appId=" + p.get("appId") + " opName=" + p.get("opName")
                + " -> " + (known ? "recorded" : "unknown"));
        send(ex, 200, known ? p.get("opName").getBytes(StandardCharsets.UTF_8) : null, "text/plain");
    }

    // --- logs (SimpleOtlpExporter) ---

    /**
     * POST is one log. GET ?traceId=X lists the logs received for that trace id, all when absent
     * (for tests).
     */
    private void logs(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            String traceId = params(ex).get("traceId");
            ArrayNode list = mapper.createArrayNode();
            logs.stream().filter(l -> traceId == null || traceId.equals(MockerStore.text(l, "trace_id"))).forEach(list::add);
            reply(ex, 200, list);
            return;
        }
        JsonNode log = mapper.readTree(body(ex));
        logs.add(log);
        StringBuilder line = new StringBuilder("[sp-server] log ")
                .append(MockerStore.text(log, "severity"))
                .append(" title=").append(MockerStore.text(log, "sp.title"));
        appendIfPresent(line, " source=", MockerStore.text(log, "sp.source"));
        appendIfPresent(line, " mode=", MockerStore.text(log, "sp_mode"));
        appendIfPresent(line, " traceId=", MockerStore.text(log, "trace_id"));
        appendIfPresent(line, " replayId=", MockerStore.text(log, "sp.replay_id"));
        line.append(" body=").append(MockerStore.text(log, "body"));
        System.out.println(line);
        reply(ex, 200, null);
    }

    private static void appendIfPresent(StringBuilder line, String label, String value) {
        if (value != null) {
            line.append(label).append(value);
        }
    }

    // --- extraction rules (AttrConfigService) ---

    /**
     * GET answers 204 while no rules were stored for the app, 304 when {@code since} is the stored
     * version, else the stored JSON. PUT/POST stores a rules JSON
     * ({"extractionRuleVersion":N,"extractionRules":[...]}) for {@code appId} (query, else body);
     * without a version it gets the previous one plus 1.
     */
    private void extractionRules(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if ("GET".equals(ex.getRequestMethod())) {
            ObjectNode stored = rules.get(String.valueOf(p.get("appId")));
            if (stored == null) {
                send(ex, 204, null, null);
            } else if (stored.path("extractionRuleVersion").asText().equals(p.get("since"))) {
                send(ex, 304, null, null);
            } else {
                System.out.println("[sp-server] extraction-rules sent appId=" + p.get("appId") + " since="
                        + p.get("since") + " version=" + stored.get("extractionRuleVersion"));
                reply(ex, 200, stored);
            }
            return;
        }
        ObjectNode sent = (ObjectNode) mapper.readTree(body(ex));
        String appId = p.containsKey("appId") ? p.get("appId") : MockerStore.text(sent, "appId");
        if (!sent.has("extractionRuleVersion")) {
            ObjectNode old = rules.get(String.valueOf(appId));
            sent.put("extractionRuleVersion", old == null ? 1 : old.path("extractionRuleVersion").asLong() + 1);
        }
        rules.put(String.valueOf(appId), sent);
        System.out.println("[sp-server] extraction-rules stored appId=" + appId + " version="
                + sent.get("extractionRuleVersion") + " rules=" + sent.path("extractionRules").size());
        reply(ex, 200, sent);
    }

    // --- HTTP helpers ---

    private static HttpHandler wrap(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                System.out.println("[sp-server] error " + ex.getRequestURI() + ": " + e);
                send(ex, 500, null, null);
            } finally {
                ex.close();
            }
        };
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return out;
    }

    /** 200 with the JSON, or with an empty body when json is null. */
    private void reply(HttpExchange ex, int status, JsonNode json) throws IOException {
        send(ex, status, json == null ? null : mapper.writeValueAsBytes(json), "application/json");
    }

    private static void send(HttpExchange ex, int status, byte[] bytes, String contentType) throws IOException {
        if (contentType != null && bytes != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
