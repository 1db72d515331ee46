/*
 * Selects the public openThread and openSegment methods on two exactly named process classes and
 * attaches the shared AgreeMethodAdvice to them by class name. Both method names go through one
 * matcher, so a single MethodInstrumentation covers both. Any parameter list or return type is
 * accepted as long as the method is public and not abstract.
 */
package io.evrebex.inst.plugins.snsagree;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * cn.com.agree.ab.a5.runtime.engine.process.ProcessInstance
 * cn.com.agree.ab.a5.runtime.engine.process.ProcessInstanceThread
 * 拦截 openThread 和 openSegment，录制/回放返回值
 */
public class AgreeProcessInstrumentation extends TypeInstrumentation {

    private static final String PROCESS_INSTANCE = "cn.com.agree.ab.a5.runtime.engine.process.ProcessInstance";
    private static final String PROCESS_INSTANCE_THREAD = "cn.com.agree.ab.a5.runtime.engine.process.ProcessInstanceThread";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Both names are compared whole; a subclass of either class does not match.
        return ElementMatchers.namedOneOf(PROCESS_INSTANCE, PROCESS_INSTANCE_THREAD);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // For example, a public openThread(x) in ProcessInstanceThread matches, but a protected
        // openSegment does not.
        ElementMatcher.Junction<MethodDescription> matcher =
                ElementMatchers.namedOneOf("openThread", "openSegment")
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.not(ElementMatchers.isAbstract()));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, AgreeMethodAdvice.class.getName())
        );
    }
}
