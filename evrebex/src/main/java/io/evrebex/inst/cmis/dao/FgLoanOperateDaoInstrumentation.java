/*
 * Intercepts two public, non-void query methods of one DAO class to record or replay their results
 * through DaoResultExtractor, keyed by the method name and the serialized arguments. On replay,
 * the enter advice looks up a stored result; a non-null one makes Byte Buddy skip the real method,
 * and the exit advice writes it in as the return value. Otherwise the real method runs and, when
 * recording is on, its non-null return value is stored.
 */
package io.evrebex.inst.cmis.dao;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instrumentation for FG_LoanOperateDAO
 *
 * Target methods:
 * - queryAutoInfo: Query auto loan information
 * - queryLilvInfo: Query interest rate information
 *
 */
public class FgLoanOperateDaoInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("icbc.cmis.FG.FG_LoanOperateDAO");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Void methods are excluded because the exit advice must read or replace a return value.
        return Collections.singletonList(new MethodInstrumentation(
            ElementMatchers.namedOneOf("queryAutoInfo", "queryLilvInfo")
                .and(ElementMatchers.isPublic())
                .and(ElementMatchers.not(ElementMatchers.returns(TypeDescription.ForLoadedType.of(void.class)))),
            QueryAdvice.class.getName()
        ));
    }

    /**
     * Advice che intercetta metodi di query DAO
     */
    public static class QueryAdvice {

        /**
         * A non-null return skips the original body. A null return lets the body run, whether
         * replay is off, nothing matched, or skipMock was set. Exceptions here are swallowed, so a
         * failed lookup also falls through to the real call.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object onEnter(
            @Advice.Origin("#m") String methodName,
            @Advice.AllArguments Object[] args
        ) {
            if (!ContextManager.needReplay()) {
                return null;
            }
            // Return non-null to skip original method execution
            return new DaoResultExtractor(methodName, args).replay();
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.Origin("#m") String methodName,
            @Advice.AllArguments Object[] args,
            @Advice.Enter Object obj,
            @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object ret
        ) {
            if (obj != null) {
                // Replay path: return mocked value.
                ret = obj;
                return;
            }

            if (ContextManager.needRecord()) {
                new DaoResultExtractor(methodName, args).record(ret);
            }
        }
    }
}
