package io.evrebex.inst.cmis.session;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instrumentation for CMisSessionMgr.isSessionValid
 *
 * A replayed request carries no live login, so in replay the session counts as valid (as
 * SessionCheckTag does) and its data comes from the recording (SessionDataInstrumentation).
 */
public class CMisSessionMgrInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("icbc.cmis.base.CMisSessionMgr");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
            ElementMatchers.named("isSessionValid")
                .and(ElementMatchers.takesArguments(0))
                .and(ElementMatchers.returns(boolean.class)),
            IsSessionValidAdvice.class.getName()
        ));
    }

    public static class IsSessionValidAdvice {

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter() {
            // Replay -> skip the session lookup
            return ContextManager.needReplay();
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.Enter boolean skipped,
            @Advice.Return(readOnly = false) boolean ret
        ) {
            if (skipped) {
                ret = true;
            }
        }
    }
}
