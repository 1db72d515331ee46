package io.evrebex.inst.database.common;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.DatabaseUtils;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

/**
 * Records and replays one ORM-level database call (Hibernate, iBATIS) as a DATABASE mocker: the
 * request body is the SQL (or statement description), with the database name, the serialized
 * parameters and the method as attributes; the response is the returned value or the thrown
 * exception. A null result is recorded as such (attribute sp.recordedNull), so replay can tell it
 * from a miss.
 */
public class DatabaseExtractor {

    private static final String ATTR_DB_NAME = "dbName";
    private static final String ATTR_PARAMETERS = "parameters";
    private static final String ATTR_METHOD_NAME = "methodName";
    private static final String RECORDED_NULL = "sp.recordedNull";

    private final String dbName;
    private final String sql;
    private final String parameters;
    private final String methodName;
    private final long startMs = System.currentTimeMillis();

    public DatabaseExtractor(String dbName, String sql, String serializedParams, String methodName) {
        this.dbName = dbName;
        this.sql = sql;
        this.parameters = serializedParams;
        this.methodName = methodName;
    }

    private String operationName() {
        return DatabaseUtils.regenerateOperationName(dbName, methodName, sql);
    }

    private Mocker makeMocker() {
        Mocker m = MockUtils.createDatabase(operationName());
        m.getTargetRequest().setBody(sql);
        m.getTargetRequest().setAttribute(ATTR_DB_NAME, dbName);
        m.getTargetRequest().setAttribute(ATTR_PARAMETERS, parameters);
        m.getTargetRequest().setAttribute(ATTR_METHOD_NAME, methodName);
        return m;
    }

    /**
     * The recorded value (or throwable) of this call; null on a miss, so the caller runs the real
     * call. The ignore flag is set when the operation is on the database ignore list.
     */
    public MockResult replay() {
        String operation = operationName();
        boolean ignoreMockResult = IgnoreUtils.ignoreMockResult("database", operation);
        Mocker response = MockUtils.replayMocker(makeMocker());
        if (response != null && response.getTargetResponse() != null
                && Boolean.TRUE.equals(response.getTargetResponse().getAttribute(RECORDED_NULL))) {
            return MockResult.success(ignoreMockResult, null);
        }
        if (!MockUtils.checkResponseMocker(response)) {
            LogManager.warn("[sp]ReplayMiss", StringUtil.format("category: Database, method: %s, sql: %s",
                    methodName, sql));
            return null;
        }
        Object value = Serializer.deserialize(response.getTargetResponse().getBody(),
                response.getTargetResponse().getType());
        return MockResult.success(ignoreMockResult, value);
    }

    /**
     * Records the call's result, or the throwable it threw.
     */
    public void recordDb(Object response) {
        try {
            Mocker m = makeMocker();
            if (response != null) {
                m.getTargetResponse().setBody(Serializer.serialize(response));
                m.getTargetResponse().setType(TypeUtil.getName(response));
            } else {
                m.getTargetResponse().setAttribute(RECORDED_NULL, Boolean.TRUE);
            }
            MockUtils.markSpanStart(m, startMs);
            MockUtils.recordMocker(m);
        } catch (Throwable e) {
            SpContext ctx = ContextManager.currentContext();
            LogManager.warn("database.record.failed", StringUtil.format("traceId: %s, method: %s, cause: %s",
                    ctx != null ? ctx.getTraceId() : "", methodName, e.toString()));
        }
    }
}
