package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The private-library jobs through the agent: a request is recorded with the library call's mocker,
 * the stand-in's answer changes, and the replayed request answers the recorded result.
 */
class PrivateLibsTest {
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        SpStandIn.start();
        server = ExampleApp.start(0);
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void xindun() throws Exception {
        String[] recorded = record("/xindun/encrypt?key=k1&data=hello", null);
        JsonNode mocker = mocker(recorded[0], "ENCRYPTION");
        assertEquals("com.xindun.server.api.SmService.sm4CBCEncrypt", mocker.path("operationName").asText());
        assertEquals("k1|hello", mocker.path("targetRequest").path("body").asText());
        assertEquals("\"" + recorded[1] + "\"", mocker.path("targetResponse").path("body").asText());
        assertNotEquals(recorded[1], get("/xindun/encrypt?key=k1&data=hello", null));
        assertEquals(recorded[1], replay(recorded[0], "/xindun/encrypt?key=k1&data=hello", null));
    }

    @Test
    void cmisDao() throws Exception {
        get("/cmis/loan/save?loanNo=L7&lilv=3.1", null);
        String[] recorded = record("/cmis/loan?loanNo=L7", null);
        assertTrue(mocker(recorded[0], "SESSION_DATA").path("targetResponse").path("body").asText().contains("3.1"));
        get("/cmis/loan/save?loanNo=L7&lilv=9.9", null);
        assertEquals("{loanNo=L7, lilv=3.1}", replay(recorded[0], "/cmis/loan?loanNo=L7", null));
    }

    @Test
    void cmisSession() throws Exception {
        get("/cmis/session/set?sid=s7&name=user&value=alice", null);
        String[] recorded = record("/cmis/session?sid=s7&name=user", null);
        assertEquals("user", mocker(recorded[0], "SESSION_DATA").path("operationName").asText());
        // Another session that never logged in: valid in replay, its data from the recording.
        assertEquals(401, SpStandIn.call("GET", base + "/cmis/session?sid=s8&name=user", null, null).status);
        assertEquals("alice", replay(recorded[0], "/cmis/session?sid=s8&name=user", null));
    }

    @Test
    void dsr() throws Exception {
        String[] recorded = record("/dsr?tran=QRY001&area=0200&body=acct42", null);
        JsonNode mocker = mocker(recorded[0], "DSR");
        assertEquals("QRY001", mocker.path("operationName").asText());
        assertEquals("0200", mocker.path("targetRequest").path("attributes").path("areaCode").asText());
        assertNotEquals(recorded[1], get("/dsr?tran=QRY001&area=0200&body=acct42", null));
        assertEquals(recorded[1], replay(recorded[0], "/dsr?tran=QRY001&area=0200&body=acct42", null));
    }

    @Test
    void agree() throws Exception {
        String[] recorded = record("/agree/id", null);
        assertEquals("\"" + recorded[1] + "\"", mocker(recorded[0], "DYNAMIC_CLASS").path("targetResponse").path("body").asText());
        assertEquals(recorded[1], replay(recorded[0], "/agree/id", null));
    }

    @Test
    void paAuth() throws Exception {
        Map<String, String> token = new HashMap<>();
        token.put("token", "t7");
        get("/auth/grant?token=t7", null);
        String[] recorded = record("/auth", token);
        assertEquals("allowed", recorded[1]);
        assertEquals("true", mocker(recorded[0], "DYNAMIC_CLASS").path("targetResponse").path("body").asText());
        get("/auth/revoke?token=t7", null);
        assertEquals("denied", get("/auth", token));
        assertEquals("allowed", replay(recorded[0], "/auth", token));
    }

    @Test
    void ibmMq() throws Exception {
        get("/mq/put?qm=QM7&queue=Q7&text=first", null);
        String[] recorded = record("/mq/get?qm=QM7&queue=Q7", null);
        JsonNode mocker = mocker(recorded[0], "IBM_MQ");
        assertEquals("get:Q7", mocker.path("operationName").asText());
        assertEquals("\"first\"", mocker.path("targetResponse").path("body").asText());
        String[] put = record("/mq/put?qm=QM7&queue=Q7&text=second", null);
        assertEquals("second", mocker(put[0], "IBM_MQ").path("targetRequest").path("body").asText());
        // Replay: the put does not reach the queue, the get answers the recorded text.
        replay(put[0], "/mq/put?qm=QM7&queue=Q7&text=second", null);
        assertEquals("first", replay(recorded[0], "/mq/get?qm=QM7&queue=Q7", null));
        assertEquals("second", get("/mq/get?qm=QM7&queue=Q7", null));
        assertEquals(404, SpStandIn.call("GET", base + "/mq/get?qm=QM7&queue=Q7", null, null).status);
    }

    /** {traceId, body} of a recorded request. */
    private static String[] record(String path, Map<String, String> headers) throws Exception {
        SpStandIn.Response response = SpStandIn.call("GET", base + path, null, headers);
        assertEquals(200, response.status, response.body);
        return new String[]{response.header("sp-record-id"), response.body};
    }

    private static String replay(String traceId, String path, Map<String, String> headers) throws Exception {
        Map<String, String> all = headers == null ? new HashMap<>() : new HashMap<>(headers);
        all.put("traceparent", "00-" + traceId + "-1111111111111111-01");
        all.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:r-" + traceId);
        SpStandIn.Response response = SpStandIn.call("GET", base + path, null, all);
        return response.body;
    }

    private static String get(String path, Map<String, String> headers) throws Exception {
        return SpStandIn.call("GET", base + path, null, headers).body;
    }

    /** The saved mocker of that category in the trace (the entry's comes with it). */
    private static JsonNode mocker(String traceId, String category) throws Exception {
        for (JsonNode node : SpStandIn.mockers(traceId, 2)) {
            if (category.equals(node.path("categoryType").asText())) {
                return node;
            }
        }
        throw new AssertionError("no " + category + " mocker in " + traceId);
    }
}
