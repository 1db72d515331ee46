/*
 * Records and replays single-SQL calls on plain JDBC statements: executeQuery, executeUpdate and
 * execute taking a String, plus getResultSet, which is handled by an advice class from
 * PreparedStatementInstrumentation. Each enter advice ignores heartbeat probes, stores the SQL as
 * the statement's last SQL in JdbcStateManager, opens a RepeatedCollectManager scope when
 * recording, and when replaying asks a JdbcExtractor keyed by SQL, statement type and method name
 * for a mock. A usable mock skips the driver, and the exit advice then substitutes its result or
 * throwable. Otherwise the exit closes the scope and records the value, except for executeQuery,
 * which instead wraps the driver's result set in a RecordingResultSet on the outermost call only.
 * execute additionally preloads a replayed query result set into the statement state.
 */
package io.evrebex.inst.database.jdbc;

import io.evrebex.agent.bootstrap.internal.CallDepth;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Instruments methods of {@link java.sql.Statement} (non-prepared).
 *
 * <h3>Design</h3>
 * <ul>
 *   <li>{@code executeQuery(String)} replays via
 *       {@link JdbcExtractor#replayResultSet} and, when recording, wraps the
 *       returned result set in a {@link RecordingResultSet}.</li>
 *   <li>{@code executeUpdate(String)} and {@code execute(String)} record the
 *       affected-rows / boolean via {@link JdbcExtractor#record}.</li>
 *   <li>All record paths use {@link RepeatedCollectManager#enter} /
 *       {@link RepeatedCollectManager#exitAndValidate}.</li>
 * </ul>
 */
public class StatementInstrumentation extends TypeInstrumentation {

    /**
     * Static heartbeat / health-check SQL whitelist.  These queries are
     * fired by connection pools and ORM frameworks to probe liveness and
     * are neither recorded nor replayed.
     */
    private static final Set<String> HEARTBEAT_WHITELIST;
    static {
        // Entries are stored upper-case with no trailing semicolon because isHeartbeatSql
        // normalizes its input to that form before lookup; any new entry must follow the same form
        // or it will never match.
        Set<String> set = new HashSet<>();
        set.add("SELECT 1");
        set.add("SELECT 1 FROM DUAL");
        set.add("SELECT NULL");
        set.add("SELECT 'X'");
        set.add("SELECT \"X\"");
        set.add("SELECT CURRENT_TIMESTAMP");
        set.add("SELECT NOW()");
        set.add("SELECT VERSION()");
        set.add("SELECT @@VERSION");
        set.add("SELECT @@VERSION_COMMENT");
        set.add("VALUES 1");
        // The set is static and shared by every advice call, so it is wrapped read-only after it
        // is filled.
        HEARTBEAT_WHITELIST = Collections.unmodifiableSet(set);
    }

    /**
     * Returns {@code true} when the SQL is a known static heartbeat
     * health-check probe.
     */
    public static boolean isHeartbeatSql(String sql) {
        // A null SQL is not treated as a heartbeat, so the caller continues with its normal record
        // or replay handling.
        if (sql == null) return false;
        // Locale.ROOT keeps upper-casing independent of the default locale. For example, " select
        // 1 ; " becomes "SELECT 1 ;", then "SELECT 1" after removing the semicolon and trimming,
        // and matches. Only one trailing semicolon is removed and inner spaces are kept, so
        // "SELECT  1" does not match.
        String s = sql.trim().toUpperCase(Locale.ROOT);
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return HEARTBEAT_WHITELIST.contains(s);
    }

    /**
     * Same class selection as the batch instrumentation: concrete classes implementing Statement
     * but neither PreparedStatement nor CallableStatement.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Match any class implementing java.sql.Statement but NOT PreparedStatement / CallableStatement.
        return hasSuperType(named("java.sql.Statement"))
                .and(not(hasSuperType(named("java.sql.PreparedStatement"))))
                .and(not(hasSuperType(named("java.sql.CallableStatement"))))
                .and(not(isInterface()));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Return types are matched by type name, and each matcher pins the return type so the exit
        // advice's typed @Advice.Return parameter fits the advised method.
        return Arrays.asList(
                // executeQuery(String)
                new MethodInstrumentation(
                        named("executeQuery")
                                .and(takesArgument(0, String.class))
                                .and(returns(named("java.sql.ResultSet"))),
                        ExecuteQueryAdvice.class.getName()),

                // executeUpdate(String)
                new MethodInstrumentation(
                        named("executeUpdate")
                                .and(takesArgument(0, String.class))
                                .and(returns(int.class)),
                        ExecuteUpdateAdvice.class.getName()),

                // execute(String)
                new MethodInstrumentation(
                        named("execute")
                                .and(takesArgument(0, String.class))
                                .and(returns(boolean.class)),
                        ExecuteAdvice.class.getName()),

                // getResultSet(): handled by the prepared-statement advice
                new MethodInstrumentation(
                        named("getResultSet")
                                .and(takesArguments(0))
                                .and(returns(named("java.sql.ResultSet"))),
                        PreparedStatementInstrumentation.GetResultSetAdvice.class.getName())
        );
    }

    // ================================================================
    // Advice classes
    // ================================================================

    public static class ExecuteQueryAdvice {
        /**
         * Returning true skips the driver's executeQuery; every early false return lets the real
         * query run.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                @Advice.Argument(0) String sql,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            // Heartbeat SQL returns before state, depth or scope are touched, so the exit advice
            // sees entered false and no mock, and neither records nor wraps.
            if (StatementInstrumentation.isHeartbeatSql(sql)) {
                return false;
            }
            // The last SQL is stored before the mode branches, so both recording and replay leave
            // the statement state pointing at this query.
            JdbcStateManager.getOrCreateForPlainStatement(stmt).setLastSql(sql);
            // Depth-guard: track nesting when the driver internally
            // calls executeQuery again.
            CallDepth depth = CallDepth.forClass(ExecuteQueryAdvice.class);
            // The depth counter is raised only together with entered, and the exit lowers it only
            // when entered is set, keeping the counter balanced.
            if (ContextManager.needRecord()) {
                if (depth != null) depth.getAndIncrement();
                RepeatedCollectManager.enter();
                entered = true;
            }
            // The replay key is the raw SQL with an empty parameter map, type STATEMENT and method
            // name "executeQuery".
            if (ContextManager.needReplay()) {
                JdbcExtractor extractor = new JdbcExtractor(sql, Collections.emptyMap(),
                        null, JdbcExtractor.StatementType.STATEMENT, "executeQuery");
                mockResult = extractor.replayResultSet();
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.This Object stmt,
                @Advice.Argument(0) String sql,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) ResultSet result,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            // With a usable mock, a recorded throwable is rethrown; otherwise a ResultSet result
            // is returned and also stored on the statement state as its replay result set.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() instanceof ResultSet) {
                    result = (ResultSet) mockResult.getResult();
                    JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
                    if (state != null) {
                        state.setReplayResultSet(result);
                    }
                }
                return;
            }
            // The result of exitAndValidate is not used here, because nothing is recorded at this
            // point; the wrapper created below is built with the SQL instead.
            if (entered) {
                RepeatedCollectManager.exitAndValidate();
            }
            // Wrap the returned ResultSet in RecordingResultSet so
            // its reads are observed and recorded.
            // Depth-guard: only the outermost executeQuery call wraps;
            // already wrapped result sets are left as they are.
            CallDepth depth = CallDepth.forClass(ExecuteQueryAdvice.class);
            // Example of nesting: an outer call raises depth from 0 to 1, and an inner driver call
            // raises it to 2. The inner exit drops it to 1 and does not wrap, while the outer exit
            // drops it to 0 and wraps. The decrement is skipped entirely when entered is false.
            boolean outermost = entered && depth != null && depth.decrementAndGet() <= 0;
            if (ContextManager.needRecord() && result != null && outermost) {
                // These checks avoid wrapping twice, either directly or through a wrapper that
                // reports it delegates to a RecordingResultSet.
                if (result instanceof RecordingResultSet) {
                    return;
                }
                try {
                    if (result instanceof Wrapper
                            && result.isWrapperFor(RecordingResultSet.class)) {
                        return;
                    }
                } catch (SQLException ignore) {
                    // best-effort; fall through to wrap
                }
                // The wrapper receives the SQL, an empty parameter map, the statement type and the
                // statement, so the rows read later can be recorded under the same key as the
                // replay lookup.
                result = new RecordingResultSet(result, sql, Collections.emptyMap(),
                        JdbcExtractor.StatementType.STATEMENT, stmt);
            }
        }
    }

    public static class ExecuteUpdateAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                @Advice.Argument(0) String sql,
                @Advice.Local("extractor") JdbcExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            // Same guards as executeQuery: nothing happens outside record or replay mode or for
            // heartbeat SQL.
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            if (StatementInstrumentation.isHeartbeatSql(sql)) {
                return false;
            }
            JdbcStateManager.getOrCreateForPlainStatement(stmt).setLastSql(sql);
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }
            // The extractor is built in both modes, because the exit advice needs it for recording
            // and the enter advice needs it for replay.
            extractor = new JdbcExtractor(sql, Collections.emptyMap(),
                    null,
                    JdbcExtractor.StatementType.STATEMENT, "executeUpdate");
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay(Integer.valueOf(0));
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) int result,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") JdbcExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            // A skipped call leaves the return value at 0; a recorded throwable overrides it, and
            // a non-null result is unboxed into the row count.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() != null) {
                    result = (Integer) mockResult.getResult();
                }
                return;
            }
            // Records the affected row count, or the exception the driver threw, only when this
            // call opened the scope and validation passes.
            if (entered && RepeatedCollectManager.exitAndValidate() && extractor != null) {
                extractor.record(result, throwable);
            }
        }
    }

    public static class ExecuteAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                @Advice.Argument(0) String sql,
                @Advice.Local("extractor") JdbcExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            if (StatementInstrumentation.isHeartbeatSql(sql)) {
                return false;
            }
            JdbcStateManager.StatementState st = JdbcStateManager.getOrCreateForPlainStatement(stmt);
            st.setLastSql(sql);
            // Before replaying the boolean, this looks up an entry recorded under "executeQuery"
            // for the same SQL and stores any usable ResultSet on the statement state, so later
            // result-set reads during replay can find it.
            if (ContextManager.needReplay()) {
                JdbcExtractor rsExtractor = new JdbcExtractor(sql, Collections.emptyMap(),
                        null,
                        JdbcExtractor.StatementType.STATEMENT, "executeQuery");
                MockResult rsMock = rsExtractor.replayResultSet();
                if (rsMock != null && rsMock.notIgnoreMockResult() && rsMock.getResult() instanceof ResultSet) {
                    st.setReplayResultSet((ResultSet) rsMock.getResult());
                }
            }
            // The recording scope opens after the result-set preload; when only replaying, the
            // preload never touches RepeatedCollectManager.
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }
            extractor = new JdbcExtractor(sql, Collections.emptyMap(),
                    null,
                    JdbcExtractor.StatementType.STATEMENT, "execute");
            // The execute key differs from the preload's key only by method name, so the boolean
            // and the result set are separate recorded entries.
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay(Boolean.FALSE);
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) boolean result,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") JdbcExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            // A skipped call leaves the return value at false; a recorded throwable wins, and
            // otherwise a non-null result is unboxed into the returned boolean.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() != null) {
                    result = (Boolean) mockResult.getResult();
                }
                return;
            }
            // Records the boolean that says whether the first result is a result set, or the
            // driver's exception, under the "execute" key built at entry.
            if (entered && RepeatedCollectManager.exitAndValidate() && extractor != null) {
                extractor.record(result, throwable);
            }
        }
    }
}
