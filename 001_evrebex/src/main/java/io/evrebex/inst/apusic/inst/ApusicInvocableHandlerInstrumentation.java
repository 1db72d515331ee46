package io.evrebex.inst.apusic.inst;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Spring MVC on Apusic: InvocableHandlerMethod.invokeForRequest names the controller method that
 * handles the request; it goes into the entry mocker as the request attribute HandlerMethod.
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
            SpContext context = ContextManager.currentContext();
            if (context == null) {
                return;
            }
            // HandlerMethod.getMethod(), read by reflection: the agent does not compile against Spring.
            Method method = (Method) handlerMethod.getClass().getMethod("getMethod").invoke(handlerMethod);
            context.setAttachment(ApusicServletAdviceHelper.HANDLER_METHOD,
                    method.getDeclaringClass().getName() + "#" + method.getName());
        }
    }
}
