/*
 * Selects the no-argument static ID methods next, nextGlobal and nextLocal on two exactly named
 * generator classes. It attaches the shared AgreeMethodAdvice to them by class name. The type
 * matcher and the method matcher must both hold for a method to be advised.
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
 * cn.com.agree.ab.a5.rpc.MsgIdGenerator 和 IDGenerator
 * 拦截 static methods with no args returning String: next, nextGlobal, nextLocal
 */
public class AgreeIdGeneratorInstrumentation extends TypeInstrumentation {

    private static final String MSG_ID_GENERATOR = "cn.com.agree.ab.a5.rpc.MsgIdGenerator";
    private static final String ID_GENERATOR = "cn.com.agree.ab.a5.runtime.utils.IDGenerator";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Either full class name qualifies; a subclass or any other class does not.
        return ElementMatchers.namedOneOf(MSG_ID_GENERATOR, ID_GENERATOR);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // All five conditions must hold. A static next() returning String matches. A static
        // next(int), an instance next(), or a next() returning Long does not.
        ElementMatcher.Junction<MethodDescription> matcher =
                ElementMatchers.isPublic()
                        .and(ElementMatchers.isStatic())
                        .and(ElementMatchers.takesNoArguments())
                        .and(ElementMatchers.returns(String.class))
                        .and(ElementMatchers.namedOneOf("next", "nextGlobal", "nextLocal"));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, AgreeMethodAdvice.class.getName())
        );
    }
}
