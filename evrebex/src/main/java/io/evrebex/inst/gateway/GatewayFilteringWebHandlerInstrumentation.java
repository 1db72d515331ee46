/*
 * Hooks the public handle(ServerWebExchange) method of the gateway's FilteringWebHandler and its
 * subclasses, so every routed exchange passes through GatewayAdviceHelper on entry and on exit.
 * Entry may swap the exchange argument for one the helper returns, and exit may swap the returned
 * Mono, so the rest of the method and its caller see the helper's versions.
 */
package io.evrebex.inst.gateway;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.extension.matcher.SafeExtendsClassMatcher;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Collections;
import java.util.List;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Instrumentation for FilteringWebHandler (Spring Cloud Gateway)
 */
public class GatewayFilteringWebHandlerInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return SafeExtendsClassMatcher.extendsClass(
                ElementMatchers.named("org.springframework.cloud.gateway.handler.FilteringWebHandler"), true);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        ElementMatcher<MethodDescription> matcher =
                ElementMatchers.<MethodDescription>named("handle").and(ElementMatchers.isPublic())
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.springframework.web.server.ServerWebExchange")));
        // Nested classes carry a $ in their binary name, so this string names HandleAdvice the way
        // the class loader looks it up.
        String adviceClassName = this.getClass().getName() + "$HandleAdvice";
        return Collections.singletonList(new MethodInstrumentation(matcher, adviceClassName));
    }

    @SuppressWarnings("unused")
    public static class HandleAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This Object self,
                                   @Advice.Argument(value = 0, readOnly = false) ServerWebExchange exchange) {
            LogManager.info("[SP-GW] enter", "class=" + self.getClass().getName() + " path=" + exchange.getRequest().getURI().getPath() + " thread=" + Thread.currentThread().getName());
            // Because the argument is declared readOnly=false, assigning exchange writes the
            // helper's exchange back into argument 0 before the original body runs. A null result
            // keeps the original exchange.
            ServerWebExchange newExchange = GatewayAdviceHelper.onEnter(exchange);
            if (newExchange != null) {
                exchange = newExchange;
            }
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void onExit(@Advice.Argument(0) ServerWebExchange exchange,
                                  @Advice.Return(readOnly = false) Mono<Void> result) {
            // With onThrowable set, exit advice also runs when handle throws, and the return value
            // is then null, so nothing is wrapped.
            if (result == null) {
                return;
            }
            result = GatewayAdviceHelper.onExit(exchange, result);
        }
    }
}
