/*
 * Captures JDBC calls as database Mockers and resolves them again during replay. Each path builds
 * a Mocker keyed by buildOperationKey(), with the normalized SQL, the serialized in-parameters,
 * the statement type and the method name on the request. Record paths serialize the result, the
 * exception, the out-parameter map, the ResultSetData or the batch counts into the response and
 * hand the Mocker to MockUtils.recordMocker inside a catch-all, so a failure is logged rather than
 * thrown. Replay paths build the same request, look it up through MockUtils.replayMocker and turn
 * the response into a MockResult, with a fallback value on a miss. replay(Object) stores the
 * Mocker it finds in replayedMocker, which getReplayOutParamValues reads, so that call must come
 * after replay.
 */
package io.evrebex.inst.database.jdbc;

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
import io.evrebex.inst.runtime.util.drop.DropEvent;
import io.evrebex.inst.runtime.util.drop.DropReason;
import io.evrebex.inst.runtime.util.drop.DropStage;
import io.evrebex.inst.runtime.util.drop.DropTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Records and replays JDBC interactions (statements, reads, batches) for EvreBex.
 */
public class JdbcExtractor {
  /**
   * Newlines and tabs become spaces, so "SELECT a\nFROM t" becomes "SELECT a FROM t". Record and
   * replay both pass through the constructor, so both sides produce the same text.
   */
  private static final String[] SEARCH_LIST = new String[] {"\n", "\t"};
  /**
   * Paired with SEARCH_LIST by index, so both arrays must keep the same length and order.
   */
  private static final String[] REPLACE_LIST = new String[] {" ", " "};

  // Attribute keys
  private static final String ATTR_SQL = "sql";
  /**
   * These request attribute keys are written identically by the record and replay paths, so the
   * looked-up request carries the same fields as the recorded one.
   */
  private static final String ATTR_IN_PARAMS = "inParams";
  private static final String ATTR_OUT_PARAM_TYPES = "outParamTypes";
  private static final String ATTR_STATEMENT_TYPE = "statementType";
  private static final String ATTR_METHOD_NAME = "methodName";

  /**
   * Normalized SQL; it feeds the operation key, the request body and the sql attribute, and is cut
   * to 200 or 500 characters in log lines.
   */
  private final String sql;
  /**
   * A private copy of the caller's map, so later changes to the caller's map do not alter what
   * gets serialized.
   */
  private final Map<Integer, Object> inParams;
  /**
   * Sent on the request only for CALLABLE statements with at least one registered type.
   */
  private final Map<Integer, Integer> outParamTypes;
  /**
   * Starts empty and grows only through setOutParamValues; for CALLABLE records it becomes the
   * whole response body.
   */
  private final Map<Integer, Object> outParamValues;
  /**
   * Must not be null: buildOperationKey and makeMocker call name() on it.
   */
  private final StatementType statementType;
  private final String methodName;

  /**
   * Type of JDBC statement.
   */
  public enum StatementType {
    /**
     * CALLABLE is the only value with its own handling: its recorded response is the out-parameter
     * map, not the method result.
     */
    CALLABLE,
    PREPARED,
    STATEMENT
  }

  /**
   * Taken at construction and passed as the span start on each record, so the span is measured
   * from when this extractor was built.
   */
  private final long startMs = System.currentTimeMillis();
  /**
   * Overwritten by each replay(Object) call, with null when the lookup returns nothing.
   */
  private Mocker replayedMocker;
  /**
   * When the key already contains this, buildOperationKey adds no "@@@" prefix.
   */
  private static final String DELIMITER = "@";
  private static final String ATTR_BATCH_PARAMS = "batchParams";
  private static final String ATTR_BATCH_SQLS = "batchSqls";

  /**
   * Null maps become empty ones, so later code never null-checks inParams or outParamTypes.
   */
  public JdbcExtractor(String sql, Map<Integer, Object> inParams, 
                     Map<Integer, Integer> outParamTypes, StatementType statementType, String methodName) {
    // Newlines and tabs in the SQL become spaces
    this.sql = StringUtil.replaceEach(sql, SEARCH_LIST, REPLACE_LIST, false, 0);
    this.inParams = inParams != null ? new HashMap<>(inParams) : new HashMap<>();
    this.outParamTypes = outParamTypes != null ? new HashMap<>(outParamTypes) : new HashMap<>();
    this.outParamValues = new HashMap<>();
    this.statementType = statementType;
    this.methodName = methodName;
  }

  /**
   * Merges into the existing values rather than replacing them; a null argument is ignored. Call
   * it before record so the values reach the response body.
   */
  public void setOutParamValues(Map<Integer, Object> values) {
    if (values != null) {
      this.outParamValues.putAll(values);
    }
  }

  /**
   * Records a JDBC interaction using the configured statement type and parameters.
   *
   * @param result method result (for non-callable paths)
   * @param throwable exception, if thrown
   */
  public void record(Object result, Throwable throwable) {
    // Building and recording share one try, so a serialization error becomes a drop report plus a
    // warning instead of an exception in the application's JDBC call.
    try {
      Mocker m = makeMocker(result, throwable);
      MockUtils.markSpanStart(m, startMs);
      MockUtils.recordMocker(m);
    } catch (Throwable e) {
      SpContext ctx = ContextManager.currentContext();
      // With no current context the trace id is reported as an empty string.
      String tid = ctx != null ? ctx.getTraceId() : "";
      DropTracker.report(DropEvent.builder()
          .traceId(tid)
          .operation(methodName)
          .stage(DropStage.SERIALIZE)
          .reason(DropReason.SERIALIZE_ERROR)
          .detail(e.toString())
          .build());
      // Truncate SQL for logging
      String sqlSnippet = sql != null && sql.length() > 200 ? sql.substring(0, 200) : sql;
      // sqlSnippet keeps at most the first 200 characters; a 350-character statement is logged as
      // its first 200.
      LogManager.warn("jdbc.record.failed", StringUtil.format("traceId: %s, method: %s, sql: %s, cause: %s", tid, methodName, sqlSnippet, e.toString()));
    }
  }

  /**
   * Replays a JDBC interaction, returning the mocked result or a miss (delegates to {@link #replay(Object)} with {@code null} default).
   */
  public MockResult replay() {
    // A miss therefore yields a success result whose value is null.
    return replay(null);
  }

  /**
   * Replays a JDBC interaction. Returns {@code safeDefaultOnMiss} when no mock is recorded.
   */
  public MockResult replay(Object safeDefaultOnMiss) {
    // Heartbeat SQL returns null, not a MockResult: no lookup and no miss log take place, and
    // callers must null-check.
    if (StatementInstrumentation.isHeartbeatSql(sql)) {
      return null;
    }

    String operationKey = buildOperationKey();
    // Read before the lookup, but it is used only after skipMock and mustMock have been checked,
    // so those attributes take precedence.
    boolean ignoreMockResult = IgnoreUtils.ignoreMockResult("database", operationKey, "");

    // With no result and no throwable, makeMocker fills the same request fields a record would;
    // for CALLABLE it also puts the current out values into the response.
    Mocker queryMocker = makeMocker(null, null);
    Mocker m = MockUtils.replayMocker(queryMocker);
    // Stored before any check so getReplayOutParamValues can read this Mocker whichever branch
    // returns.
    replayedMocker = m;
    MockResult res = checkResponseMocker(m);
    if (res != null) {
      // A result flagged to ignore the mock means the real call goes ahead, so it is logged as
      // such.
      if (res.isIgnoreMockResult()) {
        logRealCall();
      }
      return res;
    }

    if (ignoreMockResult) {
      logRealCall();
      return MockResult.success(true, null);
    }

    Object obj = null;
    if (MockUtils.checkResponseMocker(m)) {
      String body = m.getTargetResponse().getBody();
      String type = m.getTargetResponse().getType();
      // The attribute is set at record time for CALLABLE and HashMap results, which were written
      // with embedded type information, so no type name is passed.
      if ("jackson-with-type".equals(m.getTargetResponse().getAttribute("sp-serializer"))) {
        obj = Serializer.deserializeWithType(body);
      } else {
        obj = Serializer.deserialize(body, type, null);
      }
      // ignoreMockResult is always false here, because the true case returned above.
      return MockResult.success(ignoreMockResult, obj);
    } else {
      logReplayMiss();
    }
    // A miss returns the caller's fallback value with the ignore flag false.
    return MockResult.success(false, safeDefaultOnMiss);
  }

  /**
   * Reads back the out-parameter values from the response body of the mocker replayed by
   * {@link #replay(Object)}. Returns an empty map when no values are available.
   *
   * <p>Keys are {@code Integer} parameter indexes.
   */
  public Map<Integer, Object> getReplayOutParamValues() {
    // Empty when replay has not run, found nothing, or the Mocker has no response.
    if (replayedMocker == null || replayedMocker.getTargetResponse() == null) {
      return new HashMap<>();
    }
    String body = replayedMocker.getTargetResponse().getBody();
    if (body == null || body.isEmpty()) {
      return new HashMap<>();
    }
    // Always uses typed deserialization, matching the CALLABLE record path that writes the map
    // with serializeWithType.
    Object obj = Serializer.deserializeWithType(body);
    if (obj instanceof Map) {
      return normalizeOutParamMap((Map<?, ?>) obj);
    }
    return new HashMap<>();
  }

  /**
   * Coerce raw keys from the typed deserialization to {@code Integer} keys so callers can use
   * the natural {@code Map<Integer, Object>} key type.
   */
  private Map<Integer, Object> normalizeOutParamMap(Map<?, ?> raw) {
    // Each key goes through toString and Integer.valueOf, so the key "2" becomes 2 while "x" is
    // dropped; values are kept as they are.
    Map<Integer, Object> result = new HashMap<>();
    for (Map.Entry<?, ?> e : raw.entrySet()) {
      Object key = e.getKey();
      try {
        Integer index = Integer.valueOf(key.toString());
        result.put(index, e.getValue());
      } catch (NumberFormatException nfe) {
        // Non-numeric keys are skipped silently.
      }
    }
    return result;
  }

  /**
   * The base is "TYPE.method", e.g. "PREPARED.executeQuery", and DatabaseUtils may rewrite it
   * using the SQL.
   */
  private String buildOperationKey() {
    String baseOperation = this.statementType.name() + "." + this.methodName;
    String dbOperation = DatabaseUtils.regenerateOperationName("", baseOperation, this.sql);
    // If the name comes back unchanged and has no "@", it becomes "@@@PREPARED.executeQuery"; a
    // rewritten name or one that already contains "@" is used as returned.
    if (dbOperation.equals(baseOperation) && !baseOperation.contains(DELIMITER)) {
      dbOperation = "@@@" + baseOperation;
    }
    return dbOperation;
  }

  /**
   * Logs a replayed call that will reach the real database, with the SQL cut to its first 500
   * characters.
   */
  private void logRealCall() {
    String sqlForLog = sql != null && sql.length() > 500 ? sql.substring(0, 500) : sql;
    LogManager.info(
        "replay.jdbc.realCall",
        StringUtil.format(
            "type: %s, method: %s, sql: %s",
            statementType.name(),
            methodName,
            sqlForLog
        )
    );
  }

  /**
   * A null return means the normal replay handling continues; skipMock is checked first, so it
   * wins when both attributes are present.
   */
  private MockResult checkResponseMocker(Mocker m) {
    if (m == null || m.getTargetResponse() == null) {
      return null;
    }
    Map<String, Object> attrs = m.getTargetResponse().getAttributes();
    if (attrs == null) {
      return null;
    }
    if (attrs.containsKey("skipMock")) {
      return MockResult.success(true, null);
    }
    if (attrs.containsKey("mustMock")) {
      String body = m.getTargetResponse().getBody();
      // A mustMock response whose body is null or "{}" yields a success whose value is an
      // Exception, not a thrown one.
      if (body == null || body.equals("{}")) {
        return MockResult.success(false, new Exception("Mock Result Not Found"));
      }
    }
    return null;
  }

  /**
   * The response branches are checked in order: a throwable first, then CALLABLE (which ignores
   * result), then a non-null result; a null result on any other type leaves the response empty.
   */
  private Mocker makeMocker(Object result, Throwable throwable) {
    Mocker m = MockUtils.createDatabase(buildOperationKey());
    m.getTargetRequest().setBody(sql);
    m.getTargetRequest().setAttribute(ATTR_SQL, sql);
    m.getTargetRequest().setAttribute(ATTR_IN_PARAMS, Serializer.serialize(inParams, null));
    m.getTargetRequest().setAttribute(ATTR_STATEMENT_TYPE, this.statementType.name());
    m.getTargetRequest().setAttribute(ATTR_METHOD_NAME, this.methodName);
    
    if (this.statementType == StatementType.CALLABLE && !this.outParamTypes.isEmpty()) {
      m.getTargetRequest().setAttribute(ATTR_OUT_PARAM_TYPES, Serializer.serialize(outParamTypes, null));
    }
    
    if (throwable != null) {
      // Record throwable as result
      m.getTargetResponse().setBody(Serializer.serialize(throwable, null));
      // The exception's class name is stored as the type, so replay deserializes the body back to
      // that class.
      m.getTargetResponse().setType(throwable.getClass().getName());
    } else if (this.statementType == StatementType.CALLABLE) {
      // For callable statements, serialize the out parameter values map
      // Always serialize the map, even if empty or only NULL markers
      // This ensures replay can properly handle OUT parameters
      // Use serializeWithType for Map to ensure type information for replay
      m.getTargetResponse().setBody(Serializer.serializeWithType(outParamValues));
      m.getTargetResponse().setType(java.util.HashMap.class.getName());
      m.getTargetResponse().setAttribute("sp-serializer", "jackson-with-type");
    } else if (result != null) {
      String type = TypeUtil.getName(result);
      // The check is case-insensitive on the class name, so "java.util.HashMap" matches, and so
      // does "java.util.LinkedHashMap", since both contain "HashMap".
      if (StringUtil.containsIgnoreCase(type, "HashMap") && StringUtil.containsIgnoreCase(type, "java.util")) {
        m.getTargetResponse().setBody(Serializer.serializeWithType(result));
        m.getTargetResponse().setAttribute("sp-serializer", "jackson-with-type");
      } else {
        // Other results use the default serializer, and their class name is stored separately for
        // deserialize on replay.
        m.getTargetResponse().setBody(Serializer.serialize(result, null));
      }
      m.getTargetResponse().setType(type);
    }
    return m;
  }

  // Getters
  public String getSql() {
    return sql;
  }

  /**
   * Returns the internal map itself, so a caller's changes affect later record and replay
   * requests.
   */
  public Map<Integer, Object> getInParams() {
    return inParams;
  }

  public Map<Integer, Integer> getOutParamTypes() {
    return outParamTypes;
  }

  /**
   * Also the internal map; setOutParamValues and callers that change this map write to the same
   * storage.
   */
  public Map<Integer, Object> getOutParamValues() {
    return outParamValues;
  }

  public StatementType getStatementType() {
    return statementType;
  }

  public String getMethodName() {
    return methodName;
  }

  /**
   * Uses the same request fields as makeMocker, but the response is ResultSetData written with the
   * "jackson" serializer; with null data only the request is recorded. A failure is logged but,
   * unlike record, not reported to DropTracker.
   */
  public void recordResultSet(ResultSetData data) {
    if (StatementInstrumentation.isHeartbeatSql(sql)) {
      return;
    }
    try {
      Mocker m = MockUtils.createDatabase(buildOperationKey());
      m.getTargetRequest().setBody(sql);
      m.getTargetRequest().setAttribute(ATTR_SQL, sql);
      m.getTargetRequest().setAttribute(ATTR_IN_PARAMS, Serializer.serialize(inParams, null));
      m.getTargetRequest().setAttribute(ATTR_STATEMENT_TYPE, this.statementType.name());
      m.getTargetRequest().setAttribute(ATTR_METHOD_NAME, this.methodName);

      if (data != null) {
        m.getTargetResponse().setBody(Serializer.serialize(data, "jackson"));
        m.getTargetResponse().setType(ResultSetData.class.getName());
      }
      MockUtils.markSpanStart(m, startMs);
      MockUtils.recordMocker(m);
    } catch (Throwable e) {
      SpContext ctx = ContextManager.currentContext();
      String tid = ctx != null ? ctx.getTraceId() : "";
      LogManager.warn("jdbc.recordResultSet.failed", StringUtil.format("traceId: %s, method: %s, cause: %s", tid, methodName, e.toString()));
    }
  }

  /**
   * The lookup runs before the ignore check, so replayMocker is called even when the result will
   * be ignored.
   */
  public MockResult replayResultSet() {
    if (StatementInstrumentation.isHeartbeatSql(sql)) {
      return null;
    }
    String operationKey = buildOperationKey();
    boolean ignoreMockResult = IgnoreUtils.ignoreMockResult("database", operationKey, "");

    Mocker m = MockUtils.createDatabase(operationKey);
    m.getTargetRequest().setBody(sql);
    m.getTargetRequest().setAttribute(ATTR_SQL, sql);
    m.getTargetRequest().setAttribute(ATTR_IN_PARAMS, Serializer.serialize(inParams, null));
    m.getTargetRequest().setAttribute(ATTR_STATEMENT_TYPE, this.statementType.name());
    m.getTargetRequest().setAttribute(ATTR_METHOD_NAME, this.methodName);

    Mocker replayMocker = MockUtils.replayMocker(m);
    
    if (ignoreMockResult) {
      logRealCall();
      return MockResult.success(true, null);
    }

    if (MockUtils.checkResponseMocker(replayMocker)) {
      String body = replayMocker.getTargetResponse().getBody();
      if (body != null && !body.isEmpty()) {
        // Deserialized with the class name and the "jackson" serializer that recordResultSet used.
        ResultSetData data = (ResultSetData) Serializer.deserialize(body, ResultSetData.class.getName(), "jackson");
        if (data != null) {
          MockResultSet mockRs = new MockResultSet(data.getRows(), data.getColumnNames());
          return MockResult.success(false, mockRs);
        }
      }
    }

    // Also reached when the body is empty or deserializes to null; the caller still gets a
    // MockResultSet, which has zero rows and zero columns.
    logReplayMiss();
    // No recorded rows — return an empty MockResultSet
    return MockResult.success(false, new MockResultSet(java.util.Collections.emptyList(), java.util.Collections.emptyList()));
  }

  private void logReplayMiss() {
    String sqlForLog = sql != null && sql.length() > 500 ? sql.substring(0, 500) : sql;
    LogManager.warn(
        "[sp]ReplayMiss",
        StringUtil.format(
            "category: Database, type: %s, method: %s, sql: %s",
            statementType.name(),
            methodName,
            sqlForLog
        )
    );
  }

  /**
   * Unlike makeMocker it writes no inParams attribute; batch parameters and SQL lists are added
   * only when non-null, and a response is set only for a throwable or non-null counts.
   */
  private Mocker makeBatchMocker(Object batchParams, Object batchSqls, int[] result, Throwable throwable) {
    Mocker m = MockUtils.createDatabase(buildOperationKey());
    m.getTargetRequest().setBody(sql);
    m.getTargetRequest().setAttribute(ATTR_SQL, sql);
    m.getTargetRequest().setAttribute(ATTR_STATEMENT_TYPE, this.statementType.name());
    m.getTargetRequest().setAttribute(ATTR_METHOD_NAME, this.methodName);
    
    if (batchParams != null) {
      m.getTargetRequest().setAttribute(ATTR_BATCH_PARAMS, Serializer.serialize(batchParams, null));
    }
    if (batchSqls != null) {
      m.getTargetRequest().setAttribute(ATTR_BATCH_SQLS, Serializer.serialize(batchSqls, null));
    }
    
    if (throwable != null) {
      m.getTargetResponse().setBody(Serializer.serialize(throwable, null));
      m.getTargetResponse().setType(throwable.getClass().getName());
    } else if (result != null) {
      m.getTargetResponse().setBody(Serializer.serialize(result, null));
      // int[].class.getName() gives the JVM array name, which deserialize takes as the type on
      // replay.
      m.getTargetResponse().setType(int[].class.getName());
    }
    return m;
  }

  public void recordBatch(Object batchParams, Object batchSqls, int[] result, Throwable throwable) {
    try {
      Mocker m = makeBatchMocker(batchParams, batchSqls, result, throwable);
      MockUtils.markSpanStart(m, startMs);
      MockUtils.recordMocker(m);
    } catch (Throwable e) {
      SpContext ctx = ContextManager.currentContext();
      String tid = ctx != null ? ctx.getTraceId() : "";
      // Unlike record, this warning logs the full SQL and reports no drop event.
      LogManager.warn("jdbc.recordBatch.failed", StringUtil.format("traceId: %s, sql: %s, cause: %s", tid, sql, e.toString()));
    }
  }

  /**
   * The ignore check comes before the lookup here, so an ignored batch never reaches replayMocker.
   */
  public MockResult replayBatch(Object batchParams, Object batchSqls) {
    String operationKey = buildOperationKey();
    boolean ignoreMockResult = IgnoreUtils.ignoreMockResult("database", operationKey, "");

    if (ignoreMockResult) {
      logRealCall();
      return MockResult.success(true, null);
    }

    // Null counts and throwable mean only the request side is filled for the lookup.
    Mocker queryMocker = makeBatchMocker(batchParams, batchSqls, null, null);
    Mocker m = MockUtils.replayMocker(queryMocker);
    if (MockUtils.checkResponseMocker(m)) {
      String body = m.getTargetResponse().getBody();
      String type = m.getTargetResponse().getType();
      if (body != null && !body.isEmpty()) {
        Object res = Serializer.deserialize(body, type, null);
        // A recorded exception comes back as the value of a success result; anything that is
        // neither a Throwable nor an int[] falls through to a miss.
        if (res instanceof Throwable) {
          return MockResult.success(false, (Throwable) res);
        } else if (res instanceof int[]) {
          return MockResult.success(false, res);
        }
      }
    }
    logReplayMiss();
    // A miss yields an empty update-count array, meaning zero statements reported.
    return MockResult.success(false, new int[0]);
  }
}
