package io.evrebex.inst.database.hibernate.v4;

import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.database.common.DatabaseExtractor;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.extension.matcher.SafeExtendsClassMatcher;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpanKey;
import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.internal.AbstractQueryImpl;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * AbstractQueryImpl Instrumentation
 *
 * Records and replays {@code Query.executeUpdate()} of HQL and native SQL queries (the
 * subclasses of AbstractQueryImpl): the SQL is the query string, the parameters the bound values,
 * the response the update count. Queries that return rows pass through {@link LoaderInstrumentation}.
 */
public class AbstractQueryImplInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return SafeExtendsClassMatcher.extendsClass(named("org.hibernate.internal.AbstractQueryImpl"), false);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
            named("executeUpdate").and(takesArguments(0)).and(returns(int.class)),
            ExecuteUpdateAdvice.class.getName()));
    }

    /**
     * The bound values of the query. Named values are kept behind the protected getNamedParams(),
     * read here by reflection; positional ones come from valueArray().
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parameters(AbstractQueryImpl query) {
        Map<String, TypedValue> named = null;
        try {
            Method getNamedParams = AbstractQueryImpl.class.getDeclaredMethod("getNamedParams");
            getNamedParams.setAccessible(true);
            named = (Map<String, TypedValue>) getNamedParams.invoke(query);
        } catch (Exception e) {
            LogManager.warn("hibernate.namedParams", e);
        }
        return LoaderInstrumentation.parameters(query.valueArray(), named);
    }

    public static class ExecuteUpdateAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This AbstractQueryImpl query,
                                      @Advice.FieldValue("session") SessionImplementor session,
                                      @Advice.Local("extractor") DatabaseExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay()
                || SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return false;
            }
            DatabaseExtractor created = HibernateHelper.createDatabaseExtractor(session, query.getQueryString(),
                parameters(query), "executeUpdate");
            if (!SpanKey.DB_CLIENT.storeInContext(ContextManager.currentContext())) {
                return false;
            }
            extractor = created;
            if (ContextManager.needReplay()) {
                mockResult = extractor.replay();
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) int result,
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
                } else if (mockResult.getResult() instanceof Number) {
                    result = ((Number) mockResult.getResult()).intValue();
                }
                return;
            }
            if (ContextManager.needRecord()) {
                extractor.recordDb(throwable != null ? throwable : Integer.valueOf(result));
            }
        }
    }
}
