/*
 * Selects the public newId methods on one exactly named request class and attaches the shared
 * AgreeMethodAdvice to them by class name. No static, parameter or return-type constraint is set,
 * so every public, non-abstract newId overload in that class is advised.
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
 * cn.com.agree.afa.rpc.common.message.RpcRequest
 * 拦截 public newId，录制/回放返回值
 */
public class AgreeRpcRequestInstrumentation extends TypeInstrumentation {

    private static final String RPC_REQUEST = "cn.com.agree.afa.rpc.common.message.RpcRequest";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Exact name only; classes extending this one are not selected.
        return ElementMatchers.named(RPC_REQUEST);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Abstract newId declarations have no body and are therefore excluded.
        ElementMatcher.Junction<MethodDescription> matcher =
                ElementMatchers.named("newId")
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.not(ElementMatchers.isAbstract()));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, AgreeMethodAdvice.class.getName())
        );
    }
}
