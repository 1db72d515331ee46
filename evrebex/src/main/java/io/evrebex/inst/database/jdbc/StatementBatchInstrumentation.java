/*
 * Tracks the SQL strings added to a plain JDBC statement's batch and records or replays the whole
 * batch when it is executed. The addBatch advice appends each SQL to the per-statement state from
 * JdbcStateManager, creating that state on first use. The executeBatch enter advice reads that
 * list, joins it into one key, and either replays a stored outcome (skipping the driver) or opens
 * a RepeatedCollectManager scope. Its exit advice records the driver's int[] or exception and then
 * empties the list. Batch tracking depends on addBatch running first, because executeBatch does
 * nothing when the statement has no state.
 */
package io.evrebex.inst.database.jdbc;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Instruments {@code Statement.addBatch(sql)}, {@code Statement.executeBatch()},
 * and {@code Statement.clearBatch()} to provide JDBC batch interception for
 * plain {@link java.sql.Statement} instances.
 *
 * <h3>Design</h3>
 * <ul>
 *   <li>{@code addBatch(String sql)} accumulates the SQL in the per-statement
 *       state held by {@link JdbcStateManager.StatementState}.</li>
 *   <li>{@code executeBatch()} replays the accumulated SQLs as a single
 *       entry (via {@link JdbcExtractor#replayBatch}). If no
 *       recorded entry exists, the real driver returns an int[].</li>
 *   <li>{@code clearBatch()} simply clears the accumulated list.</li>
 * </ul>
 *
 * Recording of {@code executeBatch()} results runs under
 * {@link RepeatedCollectManager}.
 */
public class StatementBatchInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Each PreparedStatement or CallableStatement also implements Statement, so both must be
        // excluded explicitly for only plain statement classes to match; interfaces are excluded
        // because they have no method bodies to advise.
        return hasSuperType(named("java.sql.Statement"))
                .and(not(hasSuperType(named("java.sql.PreparedStatement"))))
                .and(not(hasSuperType(named("java.sql.CallableStatement"))))
                .and(not(isInterface()));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // takesArgument(0, String.class) only constrains the first parameter of addBatch, while
        // executeBatch and clearBatch must take no arguments; executeBatch must also return int[],
        // which matches the type the exit advice assigns.
        return Arrays.asList(
                // addBatch(String sql)
                new MethodInstrumentation(
                        named("addBatch")
                                .and(takesArgument(0, String.class)),
                        AddBatchAdvice.class.getName()),

                // executeBatch(): int[]
                new MethodInstrumentation(
                        named("executeBatch")
                                .and(takesArguments(0))
                                .and(returns(int[].class)),
                        ExecuteBatchAdvice.class.getName()),

                // clearBatch()
                new MethodInstrumentation(
                        named("clearBatch")
                                .and(takesArguments(0)),
                        ClearBatchAdvice.class.getName())
        );
    }

    // ================================================================
    // Advice classes
    // ================================================================

    public static class AddBatchAdvice {
        /**
         * suppress = Throwable.class swallows any failure in the advice, so a state-tracking error
         * never stops the driver's own addBatch.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt, @Advice.Argument(0) String sql) {
            // SQL is only collected while recording or replaying, so batches built outside those
            // modes never reach the state list.
            if (!ContextManager.needRecordOrReplay()) {
                return;
            }
            JdbcStateManager.StatementState state =
                    JdbcStateManager.getOrCreate(stmt, "");
            state.addBatchSql(sql);
        }
    }

    public static class ExecuteBatchAdvice {
        /**
         * Returning true skips the real executeBatch because the mock supplies the outcome; false,
         * including every early return, lets the driver run.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object stmt,
                @Advice.Local("extractor") JdbcExtractor extractor,
                @Advice.Local("batchSqls") Object batchSqls,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            // get rather than getOrCreate is used here: a statement that never had addBatch called
            // while recording or replaying has no state, and its batch runs through the driver
            // unobserved.
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state == null) {
                return false;
            }

            List<String> sqls = state.getBatchSqls();
            // The list is kept in a local so the exit advice passes the same SQLs to recordBatch
            // that were used to build the key here.
            batchSqls = sqls;
            // The whole batch is keyed by its SQLs joined into one string.
            String joinedSql = String.join("; ", sqls);

            // entered marks that this call opened a RepeatedCollectManager scope, so only such
            // calls close it on exit.
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }

            // The extractor is keyed by the joined SQL, for example addBatch("INSERT A") then
            // addBatch("INSERT B") gives "INSERT A; INSERT B", with no parameters and statement
            // type STATEMENT.
            extractor = new JdbcExtractor(joinedSql, Collections.emptyMap(),
                    null,
                    JdbcExtractor.StatementType.STATEMENT, "executeBatch");
            // The driver is skipped only when a mock exists and is not marked as ignored;
            // otherwise the real batch runs.
            if (ContextManager.needReplay()) {
                mockResult = extractor.replayBatch(null, batchSqls);
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.This Object stmt,
                @Advice.Return(readOnly = false) int[] result,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") JdbcExtractor extractor,
                @Advice.Local("batchSqls") Object batchSqls,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            // On the replay path the recorded throwable takes precedence and is rethrown from the
            // skipped call; otherwise an int[] result replaces the return value, and any other
            // result type leaves it unchanged.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else if (mockResult.getResult() instanceof int[]) {
                    result = (int[]) mockResult.getResult();
                }
                // Replay path: clear the accumulated batch
                JdbcStateManager.StatementState st = JdbcStateManager.get(stmt);
                // Clearing mirrors the JDBC rule that a statement's batch is empty after
                // executeBatch returns, so the next batch does not carry the replayed SQLs.
                if (st != null) {
                    st.clearBatch();
                }
                return;
            }
            // Short-circuit order matters: exitAndValidate runs only for calls that entered the
            // scope, keeping enter and exit balanced, and a recording is written only when
            // validation passes.
            if (entered && RepeatedCollectManager.exitAndValidate() && extractor != null) {
                extractor.recordBatch(null, batchSqls, result, throwable);
            }
            // Always clear the accumulated batch after executeBatch()
            JdbcStateManager.StatementState st = JdbcStateManager.get(stmt);
            // Without this clear, the next executeBatch would join the previous SQLs into its key
            // again, even after a failed driver call.
            if (st != null) {
                st.clearBatch();
            }
        }
    }

    public static class ClearBatchAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object stmt) {
            // Unlike the other advices this runs in every mode and never creates state; a
            // statement without state has nothing to clear.
            JdbcStateManager.StatementState state = JdbcStateManager.get(stmt);
            if (state != null) {
                state.clearBatch();
            }
        }
    }
}
