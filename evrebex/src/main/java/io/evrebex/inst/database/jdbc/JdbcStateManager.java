package io.evrebex.inst.database.jdbc;

import io.evrebex.agent.bootstrap.internal.WeakCache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state manager for JDBC instrumentation.
 * Tracks Statement instances and their state for record/replay.
 *
 * <p>State is held per Statement instance in a {@link WeakCache}, which calls
 * {@link StatementState#cleanup()} on the state of entries it evicts.
 */
public class JdbcStateManager {

  /**
   * One state per statement object. Entries evicted from the cache have cleanup() run on their
   * state.
   */
  private static final WeakCache<Object, StatementState> STATE_CACHE =
      new WeakCache<>(StatementState::cleanup);

  /**
   * Get or create state for a PreparedStatement/CallableStatement.
   */
  public static StatementState getOrCreate(Object statement, String sql) {
    // Reusing a cached state wipes params, batches and results, so calling this again on a
    // statement drops bindings made since the last call.
    StatementState state = STATE_CACHE.get(statement);
    if (state == null) {
      state = new StatementState(sql);
      STATE_CACHE.put(statement, state);
    } else {
      state.resetForReuse(sql);
    }
    return state;
  }

  /**
   * Get or create state for a plain {@link java.sql.Statement} (SQL passed only on execute/query).
   */
  public static StatementState getOrCreateForPlainStatement(Object statement) {
    // Plain statements receive their SQL per execution, so the state starts with null SQL and
    // lastSql carries the text.
    StatementState state = STATE_CACHE.get(statement);
    if (state == null) {
      state = new StatementState(null);
      STATE_CACHE.put(statement, state);
    } else {
      state.resetForReuse(null);
    }
    return state;
  }

  /**
   * Get state for a statement (may be null).
   */
  public static StatementState get(Object statement) {
    return STATE_CACHE.get(statement);
  }

  /**
   * Mark the beginning of a new JDBC execution on this statement object. Clears the internal
   * "recorded this execution" flag.
   */
  public static StatementState beginExecution(Object statement) {
    // Only the recorded flag is cleared; params, results and the replay result set stay. Returns
    // null if the statement has no state.
    StatementState state = STATE_CACHE.get(statement);
    if (state != null) {
      state.resetRecordedThisExecution();
    }
    return state;
  }

  /**
   * Remove state for a statement.
   */
  public static void remove(Object statement) {
    STATE_CACHE.remove(statement);
  }

  /**
   * State for a Statement instance.
   */
  public static class StatementState {
    private volatile String sql;
    /**
     * ConcurrentHashMap rejects null values, which is why nulls are stored as the "NULL" string
     * marker below.
     */
    private final Map<Integer, Object> inParams = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> outParamTypes = new ConcurrentHashMap<>();
    private final Map<Integer, Object> outParamValues = new ConcurrentHashMap<>();
    private final List<Map<Integer, Object>> batchParams = new CopyOnWriteArrayList<>();
    private final List<String> batchSqls = new CopyOnWriteArrayList<>();
    private volatile boolean executed = false;
    private volatile boolean replayMode = false;
    private volatile Object executeResult;
    private volatile Throwable executeThrowable;
    // Track the actual method name used for execution (execute, executeUpdate, executeQuery)
    private volatile String executedMethodName = "execute";
    // Store the replay ResultSet to return from executeQuery
    private volatile java.sql.ResultSet replayResultSet;
    // Track the SQL used in the last execution (for executeQuery(sql) scenario)
    private volatile String lastSql;
    // Set to true once this execution has been recorded; cleared at the start of each new
    // execution via {@link #resetRecordedThisExecution()}.
    private volatile boolean recordedThisExecution = false;

    public StatementState(String sql) {
      this.sql = sql;
    }

    public String getSql() {
      return sql;
    }

    public void setInParam(int index, Object value) {
      // Store NULL as a marker object to distinguish from uninitialized
      if (value == null) {
        // getInParams does not convert the marker back, so a bound null reads as "NULL" there.
        inParams.put(index, "NULL");
      } else {
        inParams.put(index, value);
      }
    }

    public Map<Integer, Object> getInParams() {
      // Getters return copies, so callers cannot change the state's collections through them.
      return new HashMap<>(inParams);
    }

    public void addBatchParams() {
      // Snapshot of the current bindings. inParams is not cleared, so a parameter not re-bound
      // before the next addBatch repeats its previous value.
      batchParams.add(new HashMap<>(inParams));
    }

    public void addBatchSql(String sql) {
      batchSqls.add(sql);
    }

    public List<Map<Integer, Object>> getBatchParams() {
      return new ArrayList<>(batchParams);
    }

    public List<String> getBatchSqls() {
      return new ArrayList<>(batchSqls);
    }

    /**
     * Only the batch lists are cleared; single-statement bindings remain.
     */
    public void clearBatch() {
      batchParams.clear();
      batchSqls.clear();
    }

    public void registerOutParam(int index, int sqlType) {
      outParamTypes.put(index, sqlType);
    }

    public Map<Integer, Integer> getOutParamTypes() {
      return new HashMap<>(outParamTypes);
    }

    public boolean isOutParam(int index) {
      return outParamTypes.containsKey(index);
    }

    public void setOutParamValue(int index, Object value) {
      // Store NULL as a marker object to preserve NULL values for OUT parameters
      if (value == null) {
        outParamValues.put(index, "NULL");
      } else {
        outParamValues.put(index, value);
      }
    }

    public Map<Integer, Object> getOutParamValues() {
      // Convert NULL markers back to actual null values
      Map<Integer, Object> result = new HashMap<>();
      for (Map.Entry<Integer, Object> entry : outParamValues.entrySet()) {
        // A real string value "NULL" cannot be told apart from the marker and also comes back as
        // null.
        result.put(entry.getKey(), "NULL".equals(entry.getValue()) ? null : entry.getValue());
      }
      return result;
    }

    public Object getOutParamValue(int index) {
      Object val = outParamValues.get(index);
      if ("NULL".equals(val)) {
        return null;
      }
      return val;
    }

    public void markExecuted() {
      this.executed = true;
    }

    public boolean isExecuted() {
      return executed;
    }

    public void setExecuteResult(Object result) {
      this.executeResult = result;
    }

    public Object getExecuteResult() {
      return executeResult;
    }

    public void setExecuteThrowable(Throwable throwable) {
      this.executeThrowable = throwable;
    }

    public Throwable getExecuteThrowable() {
      return executeThrowable;
    }

    public void setReplayMode(boolean replayMode) {
      this.replayMode = replayMode;
    }

    public boolean isReplayMode() {
      return replayMode;
    }

    public void setExecutedMethodName(String name) {
      this.executedMethodName = name;
    }

    public String getExecutedMethodName() {
      return executedMethodName;
    }

    public void setReplayResultSet(java.sql.ResultSet rs) {
      this.replayResultSet = rs;
    }

    public java.sql.ResultSet getReplayResultSet() {
      return replayResultSet;
    }

    public void setLastSql(String sql) {
      this.lastSql = sql;
    }

    public String getLastSql() {
      return lastSql;
    }

    /**
     * Reset the "recorded in this execution" marker at the start of a new JDBC execution.
     */
    public void resetRecordedThisExecution() {
      this.recordedThisExecution = false;
    }

    /** True if the current execution has already been recorded. */
    public boolean isRecordedThisExecution() {
      return recordedThisExecution;
    }

    /** Mark the current execution as recorded. */
    public void markRecordedThisExecution() {
      this.recordedThisExecution = true;
    }

    /**
     * Clear per-execution state when a Statement / PreparedStatement / CallableStatement is reused
     * for a new SQL statement. Also clears {@link #inParams} and
     * {@link #outParamTypes}/{@link #outParamValues} so parameter bindings from an earlier
     * execution cannot leak into a later one.
     */
    public void resetForReuse(String newSql) {
      // getOrCreate calls this on every reuse. Each per-execution field returns to its constructor
      // value.
      this.sql = newSql;
      this.inParams.clear();
      this.outParamTypes.clear();
      this.outParamValues.clear();
      this.batchParams.clear();
      this.batchSqls.clear();
      this.executed = false;
      this.replayMode = false;
      this.executeResult = null;
      this.executeThrowable = null;
      this.executedMethodName = "execute";
      this.replayResultSet = null;
      this.lastSql = null;
      this.recordedThisExecution = false;
    }

    public void cleanup() {
      // Clear heavy data structures
      inParams.clear();
      outParamTypes.clear();
      outParamValues.clear();
      batchParams.clear();
      batchSqls.clear();
      // Clear result/exception references
      executeResult = null;
      executeThrowable = null;
      replayResultSet = null;
      lastSql = null;
      recordedThisExecution = false;
    }
  }
}
