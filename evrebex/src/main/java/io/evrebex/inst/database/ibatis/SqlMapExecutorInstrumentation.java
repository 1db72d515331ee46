package io.evrebex.inst.database.ibatis;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isInterface;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static shaded.net.bytebuddy.matcher.ElementMatchers.not;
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

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * SqlMapExecutor Instrumentation
 *
 * Records and replays the mapped statements run through an iBATIS SqlMapClient or SqlMapSession
 * (both implement {@code com.ibatis.sqlmap.client.SqlMapExecutor}): queryForObject,
 * queryForList, insert, update and delete with a statement id and an optional parameter object.
 * The client hands each call to its session, which runs the same advice: only the outermost call
 * handles it, guarded by {@link SpanKey#DB_CLIENT}, which also keeps the JDBC statement
 * underneath from being recorded or replayed again.
 */
public class SqlMapExecutorInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return hasSuperType(named("com.ibatis.sqlmap.client.SqlMapExecutor")).and(not(isInterface()));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // (id) and (id, parameterObject) only: the paging and result-object overloads carry more
        // than the statement and its parameter, and are left to the JDBC instrumentation.
        return Collections.singletonList(new MethodInstrumentation(
            namedOneOf("queryForObject", "queryForList", "insert", "update", "delete")
                .and(takesArgument(0, String.class))
                .and(takesArguments(1).or(takesArguments(2).and(takesArgument(1, Object.class)))),
            ExecuteAdvice.class.getName()));
    }

    public static class ExecuteAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.Origin("#m") String methodName,
                                      @Advice.AllArguments Object[] args,
                                      @Advice.Local("extractor") DatabaseExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            if (!ContextManager.needRecordOrReplay()
                || SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
                return false;
            }
            DatabaseExtractor created = InternalExecutor.createExtractor((String) args[0],
                args.length > 1 ? args[1] : null, methodName);
            if (!SpanKey.DB_CLIENT.storeInContext(ContextManager.currentContext())) {
                return false;
            }
            extractor = created;
            if (ContextManager.needReplay()) {
                mockResult = InternalExecutor.replay(extractor);
                return mockResult != null && mockResult.notIgnoreMockResult();
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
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
                    result = mockResult.getResult();
                }
                return;
            }
            if (ContextManager.needRecord()) {
                InternalExecutor.record(extractor, result, throwable);
            }
        }
    }
}
