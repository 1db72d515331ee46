package io.evrebex.inst.mq.ibm;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Connection-level hook on MQQueueManager: commit and backout end the unit of work on the queue
 * manager. In replay the queue calls were answered from the recording and never reached it, so
 * commit and backout are skipped as well; the replay does not touch the queue manager.
 */
public class MqConnectionServiceInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("com.ibm.mq.MQQueueManager");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        namedOneOf("commit", "backout").and(isPublic()).and(takesArguments(0)),
                        UnitOfWorkAdvice.class.getName()));
    }

    public static class UnitOfWorkAdvice {
        /**
         * A true return skips the real commit or backout.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter() {
            return ContextManager.needReplay();
        }
    }
}
