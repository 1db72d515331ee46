package io.evrebex.inst.database.jdbc;

import io.evrebex.agent.bootstrap.DataCollector;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.QueryMockResult;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rows an H2 result set gave while recording (RecordingResultSet) come back in replay from
 * the recorded mocker (MockResultSet) with the same column labels and values.
 */
class ResultSetRoundTripTest {
    private final List<Mocker> saved = new ArrayList<>();

    @AfterEach
    void unbind() {
        ContextManager.remove();
        MockUtils.setDataCollector(null);
    }

    @Test
    void rowsAndColumnNamesSurviveRecordAndReplay() throws Exception {
        MockUtils.setDataCollector(new Collector());
        String sql = "select id, name, price, seen as last_seen from item where id > ? order by id";
        Timestamp seen = Timestamp.valueOf("2024-05-06 07:08:09");
        ContextManager.setContext(SpContext.record("a1b2c3d4e5f60718293a4b5c6d7e8f90", "1"));
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:roundtrip", "sa", "")) {
            try (Statement ddl = c.createStatement()) {
                ddl.execute("create table item (id bigint, name varchar(20), price decimal(8,2), seen timestamp)");
                ddl.execute("insert into item values (1, 'pen', 1.50, null), (2, null, 20.25, timestamp '2024-05-06 07:08:09')");
            }
            PreparedStatement query = c.prepareStatement(sql);
            query.setInt(1, 0);
            try (ResultSet rs = new RecordingResultSet(query.executeQuery(), sql,
                    Collections.singletonMap(1, 0), JdbcExtractor.StatementType.PREPARED, query)) {
                while (rs.next()) {
                    rs.getString(2);
                }
            }
        }
        assertEquals(1, saved.size());
        assertEquals("executeQuery", saved.get(0).getTargetRequest().getAttribute("methodName"));

        ContextManager.setContext(SpContext.replay("a1b2c3d4e5f60718293a4b5c6d7e8f90", "1", null, "r1"));
        MockResult replayed = new JdbcExtractor(sql, Collections.singletonMap(1, 0), null,
                JdbcExtractor.StatementType.PREPARED, "executeQuery").replayResultSet();
        ResultSet rs = assertInstanceOf(MockResultSet.class, replayed.getResult());
        assertEquals(4, rs.getMetaData().getColumnCount());
        assertEquals("LAST_SEEN", rs.getMetaData().getColumnLabel(4));

        assertTrue(rs.next());
        assertEquals(1L, rs.getLong("id"));
        assertEquals("pen", rs.getString("NAME"));
        assertEquals(new BigDecimal("1.5"), rs.getBigDecimal("price"));
        assertNull(rs.getTimestamp("last_seen"));
        assertTrue(rs.wasNull());

        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertNull(rs.getString(2));
        assertEquals(20.25, rs.getDouble(3));
        assertEquals(seen, rs.getTimestamp(4));
        assertFalse(rs.next());
    }

    /**
     * Keeps what is saved and answers every query with the last saved mocker.
     */
    private final class Collector implements DataCollector {
        @Override
        public void start() {
        }

        @Override
        public void save(List<Mocker> mockers) {
            saved.addAll(mockers);
        }

        @Override
        public void invalidCase(String caseId) {
        }

        @Override
        public QueryMockResult query(String url, MockStrategyEnum mockStrategyEnum) {
            return saved.isEmpty() ? null : new QueryMockResult(Serializer.serialize(saved.get(saved.size() - 1)), false);
        }

        @Override
        public String queryAll(String projectId) {
            return null;
        }

        @Override
        public int order() {
            return 0;
        }
    }
}
