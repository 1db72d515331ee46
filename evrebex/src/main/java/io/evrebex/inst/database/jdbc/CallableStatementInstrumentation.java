/*
 * Records and replays stored-procedure calls made through JDBC CallableStatement by weaving advice
 * into concrete driver statement classes. State is kept per statement object in JdbcStateManager,
 * and ConnectionInstrumentation creates it when a statement is prepared. The setXxx and setNull
 * advices collect IN parameters, and registerOutParameter collects OUT types, all before
 * execute(). On replay, execute() skips the driver and stores the recorded OUT values and any
 * recorded rows, which the getXxx and getResultSet advices then return. On record, the driver
 * runs, OUT values are read back with getObject, and the call is recorded. close() drops the
 * state.
 */
package io.evrebex.inst.database.jdbc;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * CallableStatement Instrumentation
 *
 * Instruments CallableStatement for stored procedures,
 * including setXxx() for IN params and registerOutParameter/getXxx for OUT params
 */
public class CallableStatementInstrumentation extends TypeInstrumentation {

    /**
     * Plain prepared statements are woven as well, so the setter, close and getResultSet advices
     * also act on them whenever tracked state exists for the object.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Only concrete driver classes match. Interface methods have no body to weave advice into.
        // Prepared statement classes match too: a driver's callable statement may inherit
        // execute() from its prepared statement class (H2 does), where the advices below only
        // act on CallableStatement instances.
        return hasSuperType(named("java.sql.PreparedStatement"))
            .and(not(isInterface()));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Every matcher requires an int first argument, so by-name overloads that take a String
        // parameter name are never woven. setObject must take exactly two arguments, and setNull
        // and registerOutParameter must be (int, int), so their scale and type-name overloads are
        // not captured. Getters must take exactly one argument, which excludes getObject(int,
        // Class) and getObject(int, Map).
        return Arrays.asList(
            // setXxx methods - record IN parameters
            new MethodInstrumentation(
                named("setString").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setInt").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setLong").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setDouble").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setFloat").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setBigDecimal").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setDate").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setTime").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setTimestamp").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setObject").and(takesArguments(2)).and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setBoolean").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setBytes").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setNull").and(takesArguments(2))
                    .and(takesArgument(0, int.class))
                    .and(takesArgument(1, int.class)),
                SetNullAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setShort").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("setByte").and(takesArgument(0, int.class)),
                SetParamAdvice.class.getName()
            ),
            // registerOutParameter - record OUT parameter types
            new MethodInstrumentation(
                named("registerOutParameter").and(takesArguments(2))
                    .and(takesArgument(0, int.class))
                    .and(takesArgument(1, int.class)),
                RegisterOutParamAdvice.class.getName()
            ),
            // execute - handle record/replay
            new MethodInstrumentation(
                named("execute").and(takesArguments(0)).and(returns(boolean.class)),
                ExecuteAdvice.class.getName()
            ),
            // getXxx for OUT parameters (by index)
            new MethodInstrumentation(
                named("getString").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getInt").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getLong").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getDouble").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getFloat").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getBigDecimal").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getDate").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getTime").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getTimestamp").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getObject").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getBoolean").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getBytes").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getShort").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            new MethodInstrumentation(
                named("getByte").and(takesArgument(0, int.class))
                    .and(takesArguments(1)),
                GetOutParamAdvice.class.getName()
            ),
            // CallableStatement close - clean state
            new MethodInstrumentation(
                named("close").and(takesArguments(0)),
                CloseAdvice.class.getName()
            ),
            // getResultSet - wrap with RecordingResultSet
            new MethodInstrumentation(
                named("getResultSet").and(takesArguments(0))
                    .and(returns(named("java.sql.ResultSet"))),
                GetResultSetAdvice.class.getName()
            )
        );
    }

    /**
     * A recorded number as the primitive, BigDecimal or String a getter returns; other values as
     * they are.
     */
    public static Object outValue(Object value, String returnType) {
        // Non-numbers, including null, Strings, dates and byte arrays, pass through unchanged.
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        // returnType is the getter's return type name from @Advice.Origin("#r"). For example, a
        // Long 42 read with getInt arrives as "int" and becomes Integer 42. Narrowing keeps only
        // the low bits: a Long 3000000000 read as "int" gives -1294967296.
        switch (returnType) {
            case "int": return number.intValue();
            case "long": return number.longValue();
            case "short": return number.shortValue();
            case "byte": return number.byteValue();
            case "double": return number.doubleValue();
            case "float": return number.floatValue();
            // Building from the text keeps the decimal digits, so a Double 1.1 becomes BigDecimal
            // 1.1 rather than the binary expansion that the double constructor would give.
            case "java.math.BigDecimal": return new java.math.BigDecimal(number.toString());
            // A numeric OUT value read with getString gets the number's text, so Long 7 returns
            // "7".
            case "java.lang.String": return number.toString();
            // Any other type, such as Object or boolean, gets the recorded value as it is, so
            // getObject returns whatever Number type was recorded.
            default: return value;
        }
    }

    // ==================== Advice Classes ====================

    /**
     * Advice for setXxx methods - records IN parameters
     * Uses StatementState.setInParam() for internal storage
     */
    public static class SetParamAdvice {
        /**
         * The advice runs before the driver stores the value. Suppress keeps an advice failure
         * from ever breaking the setter, and a primitive argument reaches the advice boxed as
         * Object.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
            @Advice.This Object stmt,
            @Advice.Argument(0) int paramIndex,
            @Advice.Argument(value = 1, typing = Assigner.Typing.DYNAMIC) Object value) {
            // When neither recording nor replay is active, the state map is never touched.
            if (!ContextManager.needRecordOrReplay()) return;

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            // A statement with no tracked state, such as one prepared while recording was off, has
            // its parameters dropped here.
            if (state != null) {
                state.setInParam(paramIndex, value);
            }
        }
    }

    /**
     * Advice for setNull - records NULL IN parameters
     */
    public static class SetNullAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
            @Advice.This Object stmt,
            @Advice.Argument(0) int paramIndex) {
            if (!ContextManager.needRecordOrReplay()) return;

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                // Only the index is stored, with a null value, so the parameter still appears in
                // the IN params used for the record and replay key. The SQL type argument is not
                // kept.
                state.setInParam(paramIndex, null);
            }
        }
    }

    /**
     * Advice for registerOutParameter - records OUT parameter types
     * Uses StatementState.registerOutParam() for internal storage
     */
    public static class RegisterOutParamAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
            @Advice.This Object stmt,
            @Advice.Argument(0) int paramIndex,
            @Advice.Argument(1) int sqlType) {
            if (!ContextManager.needRecordOrReplay()) return;

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                // The keys of the OUT type map decide which indices are read back after a recorded
                // execute and which getters are served during replay. They also form part of the
                // replay lookup key.
                state.registerOutParam(paramIndex, sqlType);
            }
        }
    }

    /**
     * Advice for execute() - handles record and replay for stored procedures
     * Key: captures OUT param values after execution when recording
     * Uses StatementState for unified state management
     */
    public static class ExecuteAdvice {
        /**
         * Returning true skips the driver's execute(). The skipped call then returns whether a
         * replayed result set was found.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
            @Advice.This Object stmt,
            @Advice.Local("mockResult") MockResult mockResult,
            @Advice.Local("entered") boolean entered) throws java.sql.SQLException {
            // The instanceof check is needed because execute() is also woven into plain prepared
            // statement classes. Returning false lets the driver run.
            if (!ContextManager.needRecordOrReplay() || !(stmt instanceof CallableStatement)) return false;

            JdbcStateManager.StatementState state = JdbcStateManager.beginExecution(stmt);
            // A null state means the statement is not tracked, and the driver executes normally.
            if (state == null) return false;
            // Heartbeat SQL, as judged by StatementInstrumentation.isHeartbeatSql, is neither
            // recorded nor replayed.
            if (StatementInstrumentation.isHeartbeatSql(state.getSql())) return false;

            if (ContextManager.needRecord()) {
                // This enter is paired with exitAndValidate in onExit. The entered local carries
                // the fact across to the exit advice, so an exit happens only for a call that
                // entered.
                RepeatedCollectManager.enter();
                entered = true;
            }

            if (ContextManager.needReplay()) {
                // The SQL, IN params, OUT types, CALLABLE and "execute" must match the extractor
                // that onExit records with, or the lookup misses.
                JdbcExtractor extractor = new JdbcExtractor(
                    state.getSql(),
                    state.getInParams(),
                    state.getOutParamTypes(),
                    JdbcExtractor.StatementType.CALLABLE,
                    "execute");

                mockResult = extractor.replay();
                // A null or ignored mock falls through to return false, so the driver executes and
                // onExit takes its normal path.
                if (mockResult != null && mockResult.notIgnoreMockResult()) {
                    state.markExecuted();
                    // Marking the state executed and in replay mode is what lets GetOutParamAdvice
                    // serve OUT values and skip the driver's getters.
                    state.setReplayMode(true);
                    // Populate OUT param values from replay
                    Map<Integer, Object> outValues = extractor.getReplayOutParamValues();
                    if (outValues != null) {
                        for (Map.Entry<Integer, Object> entry : outValues.entrySet()) {
                            state.setOutParamValue(entry.getKey(), entry.getValue());
                        }
                    }
                    // Rows the call returned are recorded under executeQuery. A miss gives a
                    // result set without columns, which is not kept.
                    MockResult rsMock = new JdbcExtractor(state.getSql(), state.getInParams(), null,
                        JdbcExtractor.StatementType.CALLABLE, "executeQuery").replayResultSet();
                    // Rows count only if the replayed result has at least one column. A mock whose
                    // ResultSet has zero columns leaves the replay result set null, so execute()
                    // returns false and getResultSet is not substituted.
                    boolean rows = rsMock != null && rsMock.getResult() instanceof ResultSet
                        && ((ResultSet) rsMock.getResult()).getMetaData().getColumnCount() > 0;
                    state.setReplayResultSet(rows ? (ResultSet) rsMock.getResult() : null);
                    // Returning true skips the driver. onExit still runs, starting from the
                    // default return value false, which it then overwrites.
                    return true;
                }
            }
            return false;
        }

        /**
         * onThrowable makes the exit run when the driver throws too, so failures are recorded.
         * Assigning to throwable or result replaces what execute() throws or returns.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
            @Advice.This Object stmt,
            @Advice.Return(readOnly = false) boolean result,
            @Advice.Thrown(readOnly = false) Throwable throwable,
            @Advice.Local("mockResult") MockResult mockResult,
            @Advice.Local("entered") boolean entered) {
            // Handle replay mode
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    // On replay, the recorded exception is thrown from execute() in place of a
                    // result.
                    throwable = mockResult.getThrowable();
                } else {
                    // As in JDBC, execute() returns true when the first result is a ResultSet, and
                    // here that is decided by whether replayed rows were stored.
                    result = JdbcStateManager.get(stmt).getReplayResultSet() != null;
                }
                // Returning here keeps a replayed call from being recorded again.
                return;
            }

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state == null) return;

            // The state is marked executed even when the driver threw or recording is off.
            state.markExecuted();

            // Handle record mode
            if (entered && ContextManager.needRecord() && !state.isReplayMode()) {
                // exitAndValidate must run before any other early return in this branch to keep it
                // paired with the enter call. When it does not validate, nothing is recorded.
                if (!RepeatedCollectManager.exitAndValidate()) return;

                // Capture OUT parameter values from the real CallableStatement
                if (throwable == null) {
                    Map<Integer, Integer> outTypes = state.getOutParamTypes();
                    if (outTypes != null && !outTypes.isEmpty()) {
                        CallableStatement cs = (CallableStatement) stmt;
                        for (Integer idx : outTypes.keySet()) {
                            try {
                                // This getObject(int) call is itself woven with GetOutParamAdvice,
                                // but that advice acts only during replay, so the driver's value
                                // is read here. The driver picks the Java type, for example Long
                                // for BIGINT, and outValue converts it again at replay time.
                                Object outVal = cs.getObject(idx);
                                // An OUT parameter whose read throws is left out of the recorded
                                // values.
                                state.setOutParamValue(idx, outVal);
                            } catch (Throwable ignored) {
                                // Some OUT params may not be readable
                            }
                        }
                    }
                }

                // Record with OUT param values included
                JdbcExtractor extractor = new JdbcExtractor(
                    state.getSql(),
                    state.getInParams(),
                    state.getOutParamTypes(),
                    JdbcExtractor.StatementType.CALLABLE,
                    "execute");
                // Set OUT values in extractor for serialization
                extractor.setOutParamValues(state.getOutParamValues());
                // No result object is recorded, because on replay the execute() boolean is derived
                // from whether replayed rows exist. The throwable passed here is the driver's
                // exception, if any.
                extractor.record(null, throwable);
            }
        }
    }

    /**
     * Advice for getXxx(index) - returns OUT param values from replay mock map
     *
     * The enter advice returns true for a replayed OUT parameter, which skips the
     * original getXxx() call. The exit advice uses @Advice.Return(readOnly=false) to
     * inject the mock value as the return value of the getXxx() call.
     */
    public static class GetOutParamAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
            @Advice.This Object stmt,
            @Advice.Argument(0) int paramIndex) {
            // While recording, or when replay is off, every getter reaches the driver.
            if (!ContextManager.needReplay()) {
                return false;
            }

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            // Before a replayed execute(), getters still go to the driver.
            if (state != null && state.isExecuted() && state.isReplayMode()) {
                // Only indices registered as OUT parameters are skipped. Any other index is read
                // from the driver.
                return state.isOutParam(paramIndex);
            }
            return false;
        }

        /**
         * Runs after both the skipped and the real getter. It overwrites the return value only for
         * OUT indices in replay mode.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
            @Advice.This Object stmt,
            @Advice.Argument(0) int paramIndex,
            @Advice.Origin("#r") String returnType,
            @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result) {
            if (!ContextManager.needReplay()) {
                return;
            }

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null && state.isReplayMode() && state.isOutParam(paramIndex)) {
                Object mockValue = state.getOutParamValue(paramIndex);
                // A null mock leaves the default return value of the skipped call, so a recorded
                // null or unreadable OUT value yields null from getObject and 0 from getInt.
                if (mockValue != null) {
                    // Dynamic typing casts or unboxes the mock to the getter's return type, after
                    // a recorded number is turned into that type (a BIGINT recorded as Long, read
                    // with getInt). A value that cannot be converted raises here, and suppress
                    // swallows it.
                    result = outValue(mockValue, returnType);
                }
            }
        }
    }

    /**
     * Advice for close() - cleans up state
     */
    public static class CloseAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt) {
            // As enter advice, this removes the state even if the driver's close() then throws.
            // Plain prepared statements are cleaned up here as well.
            JdbcStateManager.remove(stmt);
        }
    }

    /**
     * Advice for getResultSet() - wraps returned ResultSet with RecordingResultSet
     * when recording, or substitutes the replayed ResultSet when replaying
     */
    public static class GetResultSetAdvice {
        /**
         * There is no onThrowable, so this runs only when the driver's getResultSet returns
         * normally. The driver is called even during replay, and its result is replaced
         * afterwards.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.This Object stmt,
            @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) ResultSet result) {
            // During replay, any tracked statement that has stored rows gets them substituted.
            // Otherwise the driver's result is kept unwrapped.
            if (ContextManager.needReplay()) {
                JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
                if (state != null) {
                    ResultSet mockRs = state.getReplayResultSet();
                    if (mockRs != null) {
                        result = mockRs;
                    }
                }
                return;
            }

            // Wrapping is limited to CallableStatement, and a null result, which means no result
            // set, is left alone.
            if (result == null || !(stmt instanceof CallableStatement)) return;
            if (!ContextManager.needRecord()) return;
            // A result that is already a RecordingResultSet is returned as it is, not wrapped a
            // second time.
            if (result instanceof RecordingResultSet) return;

            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state == null) return;

            // The wrapper gets the same SQL and IN params that ExecuteAdvice later uses for its
            // rows lookup, plus the statement itself.
            result = new RecordingResultSet(
                result,
                state.getSql(),
                state.getInParams(),
                JdbcExtractor.StatementType.CALLABLE,
                stmt);
        }
    }
}
