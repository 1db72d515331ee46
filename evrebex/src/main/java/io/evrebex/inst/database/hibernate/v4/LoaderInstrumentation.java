package io.evrebex.inst.database.hibernate.v4;

import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.database.common.DatabaseExtractor;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpanKey;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.engine.spi.QueryParameters;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.loader.Loader;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * Loader Instrumentation
 *
 * Records and replays the rows of HQL, criteria and native SQL queries at
 * {@code Loader.doList(SessionImplementor, QueryParameters)}: the SQL is the loader's, the
 * parameters are the bound values, the response the list of results. While it runs,
 * {@link SpanKey#DB_CLIENT} is set, so the JDBC statement underneath is not recorded or replayed
 * a second time.
 */
public class LoaderInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return named("org.hibernate.loader.Loader");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
            named("doList").and(takesArguments(2))
                .and(takesArgument(0, named("org.hibernate.engine.spi.SessionImplementor")))
                .and(takesArgument(1, named("org.hibernate.engine.spi.QueryParameters")))
                .and(returns(List.class)),
            DoListAdvice.class.getName()));
    }

    /**
     * Positional values under their index ("0", "1", ...) and named values under their name, in
     * name order, so the same bindings always serialize to the same text.
     */
    public static Map<String, Object> parameters(Object[] positional, Map<String, TypedValue> named) {
        Map<String, Object> params = new TreeMap<>();
        if (positional != null) {
            for (int i = 0; i < positional.length; i++) {
                params.put(String.valueOf(i), positional[i]);
            }
        }
        if (named != null) {
            for (Map.Entry<String, TypedValue> entry : named.entrySet()) {
                params.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getValue());
            }
        }
        return params;
    }

    public static class DoListAdvice {
        /**
         * Only the outermost ORM call of a request handles the database: a call made while
         * DB_CLIENT is set runs untouched.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Loader loader,
                                      @Advice.Argument(0) SessionImplementor session,
                                      @Advice.Argument(1) QueryParameters queryParameters,
                                      @Advice.Local("extractor") DatabaseExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay()
                || SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return false;
            }
            DatabaseExtractor created = HibernateHelper.createDatabaseExtractor(session, loader.getSQLString(),
                parameters(queryParameters.getPositionalParameterValues(), queryParameters.getNamedParameters()),
                "doList");
            if (!SpanKey.DB_CLIENT.storeInContext(ContextManager.currentContext())) {
                return false;
            }
            // Set only once DB_CLIENT is stored: the exit clears the key when it sees an extractor.
            extractor = created;
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay();
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) List<?> result,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") DatabaseExtractor extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor == null) {
                return;
            }
            SpanKey.DB_CLIENT.clearFromContext(ContextManager.currentContext());
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    result = (List<?>) mockResult.getResult();
                }
                return;
            }
            if (ContextManager.needRecord()) {
                extractor.recordDb(throwable != null ? throwable : result);
            }
        }
    }
}
