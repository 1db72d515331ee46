/*
 * Selects the call method on three exactly named logiclet classes and attaches the shared
 * AgreeMethodAdvice by class name. The method matcher is narrower than in the sibling
 * instrumentations. It requires an instance method with a body, exactly two parameters and a void
 * return, so other overloads of call in these classes stay untouched.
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
 * Logiclet 类：
 * - cn.com.agree.ab.a5.runtime.logiclet.string.RandomUUID
 * - cn.com.agree.ab.a5.runtime.logiclet.time.GetServerNowMillisecond
 * - cn.com.agree.ab.a5.runtime.logiclet.time.GetServerNowSystemTime
 *
 * 拦截两个参数的 public void call
 */
public class AgreeLogicletInstrumentation extends TypeInstrumentation {

    private static final String RANDOM_UUID = "cn.com.agree.ab.a5.runtime.logiclet.string.RandomUUID";
    private static final String GET_SERVER_NOW_MILLISECOND = "cn.com.agree.ab.a5.runtime.logiclet.time.GetServerNowMillisecond";
    private static final String GET_SERVER_NOW_SYSTEM_TIME = "cn.com.agree.ab.a5.runtime.logiclet.time.GetServerNowSystemTime";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Any of the three full names qualifies; subclasses are not matched by name.
        return ElementMatchers.namedOneOf(RANDOM_UUID, GET_SERVER_NOW_MILLISECOND, GET_SERVER_NOW_SYSTEM_TIME);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Every clause must hold. An instance call(a, b) returning void matches. A static call, a
        // call with one or three arguments, or a call returning a value does not.
        ElementMatcher.Junction<MethodDescription> matcher =
                ElementMatchers.named("call")
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.not(ElementMatchers.isStatic()))
                        .and(ElementMatchers.not(ElementMatchers.isAbstract()))
                        .and(ElementMatchers.takesArguments(2))
                        .and(ElementMatchers.returns(void.class));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, AgreeMethodAdvice.class.getName())
        );
    }
}
