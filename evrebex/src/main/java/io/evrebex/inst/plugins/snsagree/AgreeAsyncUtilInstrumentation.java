/*
 * Picks out the getRandomKey methods of one exactly named class and hands them to the shared
 * AgreeMethodAdvice by class name. No parameter count or return type is required, so every public,
 * non-abstract overload of getRandomKey is matched.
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
 * cn.com.agree.ab.a5.runtime.engine.async.AsyncTaskExecUtil
 * 拦截 getRandomKey，录制/回放返回值
 */
public class AgreeAsyncUtilInstrumentation extends TypeInstrumentation {

    private static final String ASYNC_TASK_EXEC_UTIL = "cn.com.agree.ab.a5.runtime.engine.async.AsyncTaskExecUtil";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Exact name match, so subclasses of this class are not selected.
        return ElementMatchers.named(ASYNC_TASK_EXEC_UTIL);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Excluding abstract methods leaves only methods with a body to instrument.
        ElementMatcher.Junction<MethodDescription> matcher =
                ElementMatchers.named("getRandomKey")
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.not(ElementMatchers.isAbstract()));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, AgreeMethodAdvice.class.getName())
        );
    }
}
