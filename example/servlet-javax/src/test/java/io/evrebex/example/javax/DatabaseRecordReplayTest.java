package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests to the database endpoints record DATABASE mockers, and replayed after their
 * table was changed or dropped they answer as recorded.
 */
class DatabaseRecordReplayTest {
    private static Server app;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        SpStandIn.start();
        // the tables, created outside any request
        ExampleDb.connect().close();
        app = ExampleApp.start(0);
        base = "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /** Records the call; returns its trace id and body, once count DATABASE mockers are saved. */
    private static String[] record(String path, int count) throws Exception {
        SpStandIn.Response response = SpStandIn.call("GET", base + path, null, null);
        assertEquals(200, response.status, response.body);
        String traceId = response.header("sp-record-id");
        assertNotNull(traceId);
        List<JsonNode> mockers = SpStandIn.mockers(traceId, count + 1);
        assertEquals(count, mockers.stream().filter(m -> "DATABASE".equals(m.path("categoryType").asText())).count(),
                mockers.toString());
        return new String[]{traceId, response.body};
    }

    private static String replay(String path, String traceId) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + traceId + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:replay-" + traceId);
        return SpStandIn.call("GET", base + path, null, headers).body;
    }

    private static JsonNode mocker(String traceId, String operation) throws Exception {
        for (JsonNode mocker : SpStandIn.mockers(traceId, 1)) {
            if (mocker.path("operationName").asText().endsWith(operation)) {
                return mocker;
            }
        }
        throw new AssertionError("no mocker " + operation);
    }

    private static void sql(String statement) throws Exception {
        try (Connection connection = ExampleDb.connect(); Statement s = connection.createStatement()) {
            s.execute(statement);
        }
    }

    @Test
    void jdbcRecordsAndReplaysStatementsRowsAndErrors() throws Exception {
        String path = "/db/jdbc?id=11&name=Ann&prefix=An&note=x&note=y";
        String[] first = record(path, 7);
        assertEquals("inserted 1\nbatch [1, 1]\ncolumns ID NAME\nrow 11 Ann\nvisits 2\nmatching 1\ncalled 2\n", first[1]);
        JsonNode query = mocker(first[0], "PREPARED.executeQuery");
        assertEquals("select id, name from person where name like ? order by id", query.at("/targetRequest/body").asText());
        assertEquals("{\"1\":\"An%\"}", query.at("/targetRequest/attributes/inParams").asText());
        JsonNode rows = new ObjectMapper().readTree(query.at("/targetResponse/body").asText());
        assertEquals("{\"columnNames\":[\"ID\",\"NAME\"],\"rows\":[[11,\"Ann\"]]}", rows.toString());

        String[] again = record(path, 7);
        String failure = again[1].substring(0, again[1].indexOf('\n'));
        assertTrue(failure.startsWith("insert failed: Unique index or primary key violation"), again[1]);

        sql("delete from visit");
        sql("update person set name = 'Bert' where id = 11");
        assertEquals(first[1], replay(path, first[0]));
        String replayed = replay(path, again[0]);
        assertTrue(replayed.startsWith("insert failed: ") && replayed.contains(failure.substring(15)), replayed);
        assertTrue(replayed.endsWith("visits 4\nmatching 1\ncalled 4\n"), replayed);
    }

    @Test
    void hibernateRecordsAndReplaysSaveUpdateAndQuery() throws Exception {
        String path = "/db/hibernate?id=21&name=Bob&newName=Bobby&prefix=Bo";
        String[] recorded = record(path, 3);
        assertEquals("saved 21\nupdated 1\nmember 21 Bobby\n", recorded[1]);
        assertEquals("[{\"id\":21,\"name\":\"Bobby\"}]", mocker(recorded[0], "@member@SELECT@doList").at("/targetResponse/body").asText());

        sql("drop table member");
        assertEquals(recorded[1], replay(path, recorded[0]));
    }

    @Test
    void ibatisRecordsAndReplaysMappedStatements() throws Exception {
        String path = "/db/ibatis?id=31&owner=Cid&prefix=C";
        String[] recorded = record(path, 2);
        assertEquals("inserted 31\naccount 31 Cid\n", recorded[1]);
        assertEquals("SQL Statement: findAccounts", mocker(recorded[0], "queryForList").at("/targetRequest/body").asText());

        sql("drop table account");
        assertEquals(recorded[1], replay(path, recorded[0]));
    }
}
