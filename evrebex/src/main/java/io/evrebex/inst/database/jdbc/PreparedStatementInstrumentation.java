/*
 * Captures and replays JDBC prepared-statement calls by attaching ByteBuddy advice to concrete
 * PreparedStatement classes. Parameter setters copy each bound value into per-statement state held
 * by JdbcStateManager, and addBatch adds the currently bound values to that state's batch
 * parameters. The execute family reads SQL and parameters back from the state to build a
 * JdbcExtractor. In record mode the real driver call runs and its outcome is recorded, or its
 * ResultSet is wrapped in a RecordingResultSet; in replay mode a usable mock lets the enter advice
 * skip the driver and the exit advice substitutes the mocked value or exception. Enter and exit
 * advice of one method share values through Advice.Local slots, and close() discards the
 * statement's state.
 */
package io.evrebex.inst.database.jdbc;

import io.evrebex.agent.bootstrap.internal.CallDepth;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.context.SpanKey;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Instrumentation for {@link java.sql.PreparedStatement}.
 *
 * <p>Handles parameter-setting, execution, batching and ResultSet retrieval.
 */
public class PreparedStatementInstrumentation extends TypeInstrumentation {
    /**
     * Selects classes that have PreparedStatement as a supertype but not CallableStatement.
     * Interfaces are excluded because only classes carry method bodies that advice can be woven
     * into.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.PreparedStatement"))
                .and(not(ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.CallableStatement"))))
                .and(not(ElementMatchers.isInterface()));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Each entry pairs a method matcher with an advice class, given by name. Setters are
        // matched only on an int first argument, so every overload that takes a parameter index
        // gets the same advice, including overloads with extra trailing arguments. The execute,
        // executeQuery, executeUpdate and executeBatch matchers require zero arguments, and most
        // also require a specific return type. This keeps the Statement-style overloads that take
        // an SQL string out of this instrumentation. setDate, setTime and setTimestamp share one
        // advice class.
        return Arrays.asList(
                new MethodInstrumentation(
                        named("setString").and(takesArgument(0, int.class)),
                        SetStringAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setInt").and(takesArgument(0, int.class)),
                        SetIntAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setLong").and(takesArgument(0, int.class)),
                        SetLongAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setDouble").and(takesArgument(0, int.class)),
                        SetDoubleAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setFloat").and(takesArgument(0, int.class)),
                        SetFloatAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setBigDecimal").and(takesArgument(0, int.class)),
                        SetBigDecimalAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setDate").and(takesArgument(0, int.class)),
                        SetTemporalAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setTime").and(takesArgument(0, int.class)),
                        SetTemporalAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setTimestamp").and(takesArgument(0, int.class)),
                        SetTemporalAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setObject").and(takesArgument(0, int.class)).and(takesArgument(1, Object.class)),
                        SetObjectAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setBoolean").and(takesArgument(0, int.class)),
                        SetBooleanAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setBytes").and(takesArgument(0, int.class)),
                        SetBytesAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setNull").and(takesArgument(0, int.class)).and(takesArgument(1, int.class)),
                        SetNullAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setShort").and(takesArgument(0, int.class)),
                        SetShortAdvice.class.getName()),
                new MethodInstrumentation(
                        named("setByte").and(takesArgument(0, int.class)),
                        SetByteAdvice.class.getName()),
                new MethodInstrumentation(
                        named("execute").and(takesArguments(0)).and(returns(boolean.class)),
                        ExecuteAdvice.class.getName()),
                new MethodInstrumentation(
                        named("executeQuery").and(takesArguments(0)).and(returns(named("java.sql.ResultSet"))),
                        ExecuteQueryAdvice.class.getName()),
                new MethodInstrumentation(
                        named("executeUpdate").and(takesArguments(0)).and(returns(int.class)),
                        ExecuteUpdateAdvice.class.getName()),
                new MethodInstrumentation(
                        named("addBatch").and(takesArguments(0)),
                        AddBatchAdvice.class.getName()),
                new MethodInstrumentation(
                        named("executeBatch").and(takesArguments(0)).and(returns(int[].class)),
                        ExecuteBatchAdvice.class.getName()),
                new MethodInstrumentation(
                        named("close").and(takesArguments(0)),
                        CloseAdvice.class.getName()),
                new MethodInstrumentation(
                        named("getResultSet").and(takesArguments(0)).and(returns(named("java.sql.ResultSet"))),
                        GetResultSetAdvice.class.getName())
        );
    }

    // ==================== Parameter setters ====================

    public static class SetStringAdvice {
        /**
         * Runs before the driver's setter and never skips it. With suppress = Throwable.class, any
         * failure in this bookkeeping is swallowed and the application's setString still runs.
         * Each setter advice below follows this same pattern with its own value type.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) String value) {
            // Outside record or replay mode nothing is captured, so parameters bound then never
            // reach the state even if a later execute runs in record mode.
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            // A statement the state manager does not track yields null here, and the setter passes
            // through with nothing stored.
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                // The value is stored on entry, before the driver sees it, so it is captured even
                // if the driver then rejects the call. A null string is stored as null, which is
                // the same value SetNullAdvice stores.
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetIntAdvice {
        /**
         * Same capture as SetStringAdvice for a primitive int, so a null value cannot reach the
         * state through this path.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) int value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetLongAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) long value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetDoubleAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) double value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetFloatAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) float value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetBigDecimalAdvice {
        /**
         * A null BigDecimal is stored as null, matching what setNull would leave for the same
         * index.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) BigDecimal value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetTemporalAdvice {
        /**
         * One advice serves setDate, setTime and setTimestamp, whose second arguments differ in
         * type. It binds that argument as Object with dynamic typing, so the stored value keeps
         * its runtime date or time type.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(value = 1, typing = Assigner.Typing.DYNAMIC) Object value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetObjectAdvice {
        /**
         * Matches every setObject overload whose first two arguments are an index and an Object.
         * Any target SQL type or scale argument that follows is ignored, and only the value is
         * stored.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) Object value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetBooleanAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) boolean value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetBytesAdvice {
        /**
         * The byte array is handed to the state exactly as the caller passed it.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) byte[] value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetShortAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) short value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetByteAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) byte value) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    public static class SetNullAdvice {
        /**
         * Stores null for the index. The sqlType argument is bound but not recorded, so two calls
         * that differ only in SQL type leave the same state.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt,
                                   @Advice.Argument(0) int paramIndex,
                                   @Advice.Argument(1) int sqlType) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.setInParam(paramIndex, null);
            }
        }
    }

    // ==================== execute/ executeQuery / executeUpdate ====================

    public static class ExecuteAdvice {
        /**
         * Returning true makes ByteBuddy skip the driver's execute() body (skipOn =
         * OnNonDefaultValue). That happens only in replay mode when a usable mock exists; every
         * other path returns false and the real call runs. The Local slots start as null and
         * false, so any early return leaves onExit with nothing to substitute or record.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                                      @Advice.Local("extractor") JdbcExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult,
                                      @Advice.Local("entered") boolean entered) {
            // A callable statement that inherits this execute() is handled by the callable advice.
            if (!ContextManager.needRecordOrReplay() || stmt instanceof java.sql.CallableStatement) {
                return false;
            }
            // A DB_CLIENT value already in the current context means an enclosing call owns
            // capture. This statement therefore runs untouched, with neither recording nor replay.
            if (SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return false;
            }
            // A null state gives no SQL or parameters to key a recording on, so the call proceeds
            // unrecorded.
            JdbcStateManager.StatementState state = JdbcStateManager.beginExecution(stmt);
            if (state == null) {
                return false;
            }
            // SQL that StatementInstrumentation.isHeartbeatSql flags is neither recorded nor
            // replayed.
            if (StatementInstrumentation.isHeartbeatSql(state.getSql())) {
                return false;
            }

            // In replay mode, keep a replayed ResultSet for a later getResultSet() call
            if (ContextManager.needReplay()) {
                // The lookup uses the method name executeQuery with the same SQL and parameters,
                // so it finds a ResultSet recorded under that name. It is stored only when the
                // mock is not ignored and its result really is a ResultSet. This step runs before
                // the execute() mock itself is fetched.
                JdbcExtractor rsExtractor = new JdbcExtractor(state.getSql(), state.getInParams(), null, JdbcExtractor.StatementType.PREPARED, "executeQuery");
                MockResult rsMock = rsExtractor.replayResultSet();
                if (rsMock != null && rsMock.notIgnoreMockResult() && rsMock.getResult() instanceof java.sql.ResultSet) {
                    state.setReplayResultSet((java.sql.ResultSet) rsMock.getResult());
                }
            }

            // enter() is paired with exitAndValidate() in onExit through the entered flag. Setting
            // the flag only here keeps a replay-only run from calling exitAndValidate without a
            // matching enter.
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }

            // Create extractor for both record and replay modes
            extractor = new JdbcExtractor(state.getSql(), state.getInParams(), null, JdbcExtractor.StatementType.PREPARED, "execute");

            // Boolean.FALSE is passed to replay. A non-null, un-ignored mock makes this method
            // return true, and the driver call is skipped.
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay(Boolean.FALSE);
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        /**
         * Runs on normal return and on exceptions. Assigning throwable makes the instrumented
         * method throw it, and assigning result changes the returned boolean. For example, a mock
         * holding Boolean.TRUE makes execute() return true without reaching the database. A mock
         * with neither a result nor a throwable leaves the default false from the skipped body.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) boolean result,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") JdbcExtractor extractor,
                                  @Advice.Local("mockResult") MockResult mockResult,
                                  @Advice.Local("entered") boolean entered) {
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() != null) {
                    result = (Boolean) mockResult.getResult();
                }
                return;
            }
            // Recording happens only when this call entered the collector and exitAndValidate
            // returns true. The real boolean and any thrown exception are recorded together.
            if (entered && RepeatedCollectManager.exitAndValidate() && extractor != null) {
                extractor.record(result, throwable);
            }
        }
    }

    public static class ExecuteQueryAdvice {
        /**
         * Same gating as ExecuteAdvice, with no CallableStatement check. It adds a per-advice
         * CallDepth counter, advanced only in record mode, so onExit wraps only the outermost
         * executeQuery when calls nest.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                                      @Advice.Local("mockResult") MockResult mockResult,
                                      @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            if (SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return false;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.beginExecution(stmt);
            if (state == null) {
                return false;
            }
            if (StatementInstrumentation.isHeartbeatSql(state.getSql())) {
                return false;
            }

            // CallDepth.forClass may return null. In that case no counting happens, and onExit
            // treats the call as not outermost, so the result is returned unwrapped.
            CallDepth depth = CallDepth.forClass(ExecuteQueryAdvice.class);
            if (ContextManager.needRecord()) {
                if (depth != null) {
                    depth.getAndIncrement();
                }
                RepeatedCollectManager.enter();
                entered = true;
            }

            if (ContextManager.needReplay()) {
                JdbcExtractor extractor = new JdbcExtractor(state.getSql(), state.getInParams(), null, JdbcExtractor.StatementType.PREPARED, "executeQuery");
                // The mock comes from replayResultSet. Unlike the execute and executeUpdate
                // advice, no extractor is kept for exit, because the record path here wraps the
                // ResultSet instead of calling extractor.record.
                mockResult = extractor.replayResultSet();
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.This Object stmt,
                                  @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) java.sql.ResultSet result,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("mockResult") MockResult mockResult,
                                  @Advice.Local("entered") boolean entered) {
            // A replayed ResultSet is also stored in the statement's state, so a later
            // getResultSet() returns the same object. A mock whose result is not a ResultSet and
            // that has no throwable leaves result null, because the driver body was skipped.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() instanceof java.sql.ResultSet) {
                    result = (java.sql.ResultSet) mockResult.getResult();
                    JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
                    if (state != null) {
                        state.setReplayResultSet(result);
                    }
                }
                return;
            }
            // exitAndValidate is called only to balance the enter() from onEnter; its return value
            // is not used here.
            if (entered) {
                RepeatedCollectManager.exitAndValidate();
            }
            CallDepth depth = CallDepth.forClass(ExecuteQueryAdvice.class);
            // The decrement happens only when this call entered, which keeps it paired with the
            // increment. It is computed before the result check, so a thrown exception still
            // unwinds the depth. Worked case: an outer executeQuery raises the depth to 1 and a
            // nested one to 2. The nested exit drops it to 1 and returns unwrapped; the outer exit
            // drops it to 0 and wraps.
            boolean outermost = entered && depth != null && depth.decrementAndGet() <= 0;
            if (ContextManager.needRecord() && result != null && outermost) {
                // A result that already is, or wraps, a RecordingResultSet is returned as is, so
                // it is never wrapped twice. An SQLException from isWrapperFor is ignored, and
                // wrapping goes ahead.
                if (result instanceof RecordingResultSet) {
                    return;
                }
                try {
                    if (result instanceof Wrapper && ((Wrapper) result).isWrapperFor(RecordingResultSet.class)) {
                        return;
                    }
                } catch (SQLException ignored) {
                    // proceed
                }
                // SQL and parameters are read from the state at exit time. If the statement is no
                // longer tracked, the driver's ResultSet is returned unwrapped.
                JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
                if (state != null) {
                    result = new RecordingResultSet(
                            result,
                            state.getSql(),
                            state.getInParams(),
                            JdbcExtractor.StatementType.PREPARED,
                            stmt);
                }
            }
        }
    }

    public static class ExecuteUpdateAdvice {
        /**
         * Mirrors ExecuteAdvice, with the extractor keyed by the method name executeUpdate and no
         * CallableStatement check.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                                      @Advice.Local("extractor") JdbcExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult,
                                      @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            if (SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return false;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.beginExecution(stmt);
            if (state == null) {
                return false;
            }
            if (StatementInstrumentation.isHeartbeatSql(state.getSql())) {
                return false;
            }
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }

            // Create extractor for both record and replay modes
            extractor = new JdbcExtractor(state.getSql(), state.getInParams(), null, JdbcExtractor.StatementType.PREPARED, "executeUpdate");

            if (ContextManager.needReplay()) {
                // Integer.valueOf(0) is passed to replay, in the same position where ExecuteAdvice
                // passes Boolean.FALSE.
                mockResult = extractor.replay(Integer.valueOf(0));
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        /**
         * A mock holding Integer 3 makes executeUpdate() return 3 through the unboxing cast. A
         * mock with no result and no throwable leaves 0, the default from the skipped body.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) int result,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") JdbcExtractor extractor,
                                  @Advice.Local("mockResult") MockResult mockResult,
                                  @Advice.Local("entered") boolean entered) {
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() != null) {
                    result = (Integer) mockResult.getResult();
                }
                return;
            }
            if (entered && RepeatedCollectManager.exitAndValidate() && extractor != null) {
                extractor.record(result, throwable);
            }
        }
    }

    // ==================== Batch ====================

    public static class AddBatchAdvice {
        /**
         * Runs before the driver's addBatch, after the setters for this row, and asks the state to
         * add the currently bound parameters to its batch. Unlike the execute advice, there is no
         * DB_CLIENT or heartbeat check here.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt) {
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.addBatchParams();
            }
        }
    }

    public static class ExecuteBatchAdvice {
        /**
         * Uses JdbcStateManager.get rather than beginExecution and has no DB_CLIENT check. A batch
         * therefore goes through the capture path even inside an enclosing client span.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                                      @Advice.Local("extractor") JdbcExtractor extractor,
                                      @Advice.Local("batchParams") Object batchParams,
                                      @Advice.Local("mockResult") MockResult mockResult,
                                      @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state == null) {
                return false;
            }
            if (StatementInstrumentation.isHeartbeatSql(state.getSql())) {
                return false;
            }
            // Batch parameters are read on entry and carried to onExit through a Local slot, where
            // they are passed to recordBatch. The same value feeds replayBatch below.
            batchParams = state.getBatchParams();

            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }

            // The extractor also receives the current in-params. Both replayBatch and recordBatch
            // are given null as their second argument.
            extractor = new JdbcExtractor(state.getSql(), state.getInParams(), null, JdbcExtractor.StatementType.PREPARED, "executeBatch");

            if (ContextManager.needReplay()) {
                mockResult = extractor.replayBatch(batchParams, null);
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.This Object stmt,
                                  @Advice.Return(readOnly = false) int[] result,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") JdbcExtractor extractor,
                                  @Advice.Local("batchParams") Object batchParams,
                                  @Advice.Local("mockResult") MockResult mockResult,
                                  @Advice.Local("entered") boolean entered) {
            // Worked case: a recorded batch of three rows whose mock holds {1, 1, 1} makes
            // executeBatch() return that array without running the driver. A mock result that is
            // not an int[] and has no throwable leaves the skipped body's null.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() instanceof int[]) {
                    result = (int[]) mockResult.getResult();
                }
                // The batch is cleared on the mock path and, below, on the real path, so the next
                // batch starts from empty state either way.
                JdbcStateManager.StatementState st = JdbcStateManager.get(stmt);
                if (st != null) {
                    st.clearBatch();
                }
                return;
            }
            // Records the batch parameters captured at entry, the driver's int[] and any
            // exception. This runs before the state's batch is cleared below.
            if (entered && RepeatedCollectManager.exitAndValidate() && extractor != null) {
                extractor.recordBatch(batchParams, null, result, throwable);
            }
            JdbcStateManager.StatementState st = JdbcStateManager.get(stmt);
            if (st != null) {
                st.clearBatch();
            }
        }
    }

    // ==================== Close / ResultSet lifecycle ====================

    public static class CloseAdvice {
        /**
         * Removes the statement's state on entry, with no mode check, so it is dropped whenever
         * close() is called, even if the driver's close then throws. After this, setters, execute
         * advice and getResultSet find no state for this statement.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt) {
            JdbcStateManager.remove(stmt);
        }
    }

    /**
     * On PreparedStatement.getResultSet(), returns the replayed ResultSet in replay mode,
     * or wraps the returned ResultSet with RecordingResultSet in record mode.
     */
    public static class GetResultSetAdvice {
        /**
         * Runs only on normal return, since onThrowable is not set, so a driver exception passes
         * through untouched.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.This Object stmt,
                                  @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) java.sql.ResultSet result) {
            // In replay mode, a ResultSet stored by ExecuteAdvice or ExecuteQueryAdvice replaces
            // the driver's; if none is stored, the driver's value is kept. Replay never wraps, and
            // this advice leaves the stored ResultSet in state, so repeated calls return the same
            // object.
            if (ContextManager.needReplay()) {
                JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
                if (state != null) {
                    java.sql.ResultSet mockRs = state.getReplayResultSet();
                    if (mockRs != null) {
                        result = mockRs;
                    }
                }
                return;
            }

            // A null result, as JDBC returns when the current result is an update count or there
            // are no more results, is passed back unchanged.
            if (result == null) {
                return;
            }
            // Under an ORM call (DB_CLIENT set) the ORM-level advice records the rows.
            if (!ContextManager.needRecord()
                    || SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return;
            }
            // Same double-wrap guard as ExecuteQueryAdvice: an already-wrapped result is returned
            // as is, and an SQLException from isWrapperFor lets wrapping proceed.
            if (result instanceof RecordingResultSet) {
                return;
            }
            try {
                if (result instanceof Wrapper && ((Wrapper) result).isWrapperFor(RecordingResultSet.class)) {
                    return;
                }
            } catch (SQLException ignored) {
                // Proceed with wrapping
            }
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            // An untracked statement has no SQL to attach, so the driver's ResultSet is returned
            // unwrapped.
            if (state == null) {
                return;
            }

            // Prepared SQL, when present, is recorded with the current parameters as a PREPARED
            // statement, or a CALLABLE one for a call whose driver inherits getResultSet().
            String sql = state.getSql();
            // Worked case: a prepared statement bound with two parameters yields a wrapper
            // carrying its SQL and both values, typed PREPARED.
            if (sql != null) {
                result = new RecordingResultSet(
                        result,
                        sql,
                        state.getInParams(),
                        stmt instanceof java.sql.CallableStatement ? JdbcExtractor.StatementType.CALLABLE
                                : JdbcExtractor.StatementType.PREPARED,
                        stmt);
            } else {
                // Without prepared SQL, the wrapper uses the state's last SQL with an empty
                // parameter map, typed as a plain STATEMENT. If that is also null, the driver's
                // ResultSet is returned unwrapped.
                String lastSql = state.getLastSql();
                if (lastSql != null) {
                    result = new RecordingResultSet(
                            result,
                            lastSql,
                            java.util.Collections.emptyMap(),
                            JdbcExtractor.StatementType.STATEMENT,
                            stmt);
                }
            }
        }
    }
}
