package io.evrebex.inst.apusic.inst;

import io.evrebex.attr.runtime.AttrSinkBuffer;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Spring MVC on Apusic: InvocableHandlerMethod.invokeForRequest names the controller method that
 * handles the request. It goes into the entry attributes of the request's thread, which the
 * servlet entry's tag enricher adds to the entry mocker as the tag handlerMethod.
 */
public class ApusicInvocableHandlerInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.springframework.web.method.support.InvocableHandlerMethod");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.named("invokeForRequest").and(ElementMatchers.isPublic()),
                        InvokeForRequestAdvice.class.getName()));
    }

    public static class InvokeForRequestAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object handlerMethod) throws Exception {
            if (!ContextManager.needRecord()) {
                return;
            }
            // HandlerMethod.getMethod(), read by reflection: the agent does not compile against Spring.
            Method method = (Method) handlerMethod.getClass().getMethod("getMethod").invoke(handlerMethod);
            AttrSinkBuffer.current().put("handlerMethod", method.getDeclaringClass().getName() + "#" + method.getName());
        }
    }
}
