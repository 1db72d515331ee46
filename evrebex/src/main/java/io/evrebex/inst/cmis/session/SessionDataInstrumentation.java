/*
 * Records and replays values read through CMisSessionMgr.getSessionData(String), keyed by the
 * requested name via SessionDataExtractor. On replay, a stored non-null value skips the real
 * lookup and becomes the return value. When nothing matches, the real method runs, and if
 * recording is on its non-null result is stored under the same name.
 */
package io.evrebex.inst.cmis.session;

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
 * Instrumentation for CMisSessionMgr.getSessionData
 */
public class SessionDataInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("icbc.cmis.base.CMisSessionMgr");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
            ElementMatchers.named("getSessionData")
                .and(ElementMatchers.not(ElementMatchers.isStatic()))
                .and(ElementMatchers.takesArguments(1))
                .and(ElementMatchers.takesArgument(0, String.class)),
            GetSessionDataAdvice.class.getName()
        ));
    }

    /**
     * Advice for data:CMisSessionMgr#getSessionData(String name)
     */
    public static class GetSessionDataAdvice {

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object onEnter(@Advice.Argument(0) String name) {
            // A null name is never replayed or recorded, since the extractor builds its mock key
            // from it; such calls always reach the real method.
            if (null != name && ContextManager.needReplay()) {
                return new SessionDataExtractor(name).replay();
            }
            return null;
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.Argument(0) String name,
            @Advice.Enter Object obj,
            @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object ret
        ) {
            // Replay
            if (obj != null) {
                // Dynamic typing lets the replayed Object be assigned to the method's declared
                // return type.
                ret = obj;
                return;
            }

            // Recording happens only when replay supplied nothing; obj is also null whenever
            // replay is off.
            if (null != name && ContextManager.needRecord()) {
                new SessionDataExtractor(name).record(ret);
            }
        }

    }
}
