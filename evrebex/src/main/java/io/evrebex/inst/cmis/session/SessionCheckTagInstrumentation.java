/*
 * During replay, skips the body of the tag's no-argument doStartTag and forces its result to 1,
 * the value held in EVAL_BODY_INCLUDE, so the tag body is still included without running the
 * check. Outside replay the method runs unchanged.
 */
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

public class SessionCheckTagInstrumentation extends TypeInstrumentation {

    private static final int EVAL_BODY_INCLUDE = 1;

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("icbc.cmis.tags.SessionCheckTag");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
            ElementMatchers.named("doStartTag")
                .and(ElementMatchers.takesArguments(0))
                .and(ElementMatchers.returns(int.class)),
            DoStartTagAdvice.class.getName()
        ));
    }

    public static class DoStartTagAdvice {

        /**
         * A true return makes Byte Buddy skip the original body, which leaves ret at its default 0
         * until onExit replaces it.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter() {
            // Replay -> skip business logic
            return ContextManager.needReplay();
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
            @Advice.Enter boolean skipped,
            @Advice.Return(readOnly = false) int ret
        ) {
            // Only the skipped path is overwritten, so a normal run keeps the real tag's return
            // value.
            if (skipped) {
                ret = EVAL_BODY_INCLUDE;
            }
        }
    }
}
