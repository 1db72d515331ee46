/*
 * Starts tracking JDBC statements when they are created. On any concrete Connection class, after
 * prepareCall or prepareStatement returns, the returned statement is registered in
 * JdbcStateManager with its SQL. The statement advices later find that state and use it to collect
 * parameters, record calls or replay them.
 */
package io.evrebex.inst.database.jdbc;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * Connection Instrumentation
 *
 * Instruments Connection.prepareStatement() and prepareCall()
 * to enable PreparedStatement/CallableStatement recording
 */
public class ConnectionInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Match any class that implements java.sql.Connection, but exclude interfaces
        return hasSuperType(named("java.sql.Connection"))
            .and(not(isInterface()));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Each matcher checks only that the first argument is a String, so overloads with extra
        // arguments, such as prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) or result-set
        // type and concurrency variants, are also tracked under the same SQL.
        return Arrays.asList(
            // prepareCall(String) - instrument CallableStatement (stored procedures)
            new MethodInstrumentation(
                named("prepareCall").and(takesArgument(0, String.class)),
                PrepareCallAdvice.class.getName()
            ),
            // prepareStatement(String) - instrument PreparedStatement
            new MethodInstrumentation(
                named("prepareStatement").and(takesArgument(0, String.class)),
                PrepareStatementAdvice.class.getName()
            )
        );
    }

    // ==================== Advice Classes ====================

    /**
     * Advice for prepareStatement(String) - tracks returned PreparedStatement
     */
    public static class PrepareStatementAdvice {
        /**
         * As exit advice without onThrowable, this runs only when the call returns normally, so a
         * failed prepare creates no state. Suppress keeps advice errors away from the caller.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.Argument(0) String sql,
            @Advice.Return Object preparedStatement) {
            // Statements prepared while recording and replay are both off get no state, and the
            // statement advices later skip them because their lookup returns null.
            if (!ContextManager.needRecordOrReplay()) return;

            if (preparedStatement != null) {
                // The entry is keyed by the statement object, and the value returned by
                // getOrCreate is not used.
                JdbcStateManager.getOrCreate(preparedStatement, sql);
            }
        }
    }

    /**
     * Advice for prepareCall(String) - tracks CallableStatement (stored procedures)
     */
    public static class PrepareCallAdvice {
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.Argument(0) String sql,
            @Advice.Return Object callableStatement) {
            if (!ContextManager.needRecordOrReplay()) return;

            if (callableStatement != null) {
                // This state is what the setter, registerOutParameter and execute advices in
                // CallableStatementInstrumentation look up by statement object.
                JdbcStateManager.getOrCreate(callableStatement, sql);
            }
        }
    }
}
