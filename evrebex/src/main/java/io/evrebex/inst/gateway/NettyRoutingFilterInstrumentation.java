/*
 * Lets NettyRoutingFilter.filter(exchange, chain) be bypassed when GatewayAdviceHelper supplies a
 * replacement Mono for the exchange. Enter advice asks the helper and keeps its Mono in an advice
 * local that the exit advice shares. A non-null Mono makes enter return true, which skips the
 * original method body, and exit then returns that Mono in place of the filter's result.
 */
package io.evrebex.inst.gateway;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class NettyRoutingFilterInstrumentation extends TypeInstrumentation {

  @Override
  protected ElementMatcher<TypeDescription> typeMatcher() {
    return ElementMatchers.named("org.springframework.cloud.gateway.filter.NettyRoutingFilter");
  }

  @Override
  public List<MethodInstrumentation> methodAdvices() {
    return Collections.singletonList(new MethodInstrumentation(
        ElementMatchers.named("filter")
            .and(ElementMatchers.takesArguments(2))
            .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.springframework.web.server.ServerWebExchange")))
            .and(ElementMatchers.takesArgument(1, ElementMatchers.named("org.springframework.cloud.gateway.filter.GatewayFilterChain"))),
        FilterAdvice.class.getName()));
  }

  @SuppressWarnings("unused")
  public static class FilterAdvice {

    // Skips the original filter when a mocked outbound response is available
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
    public static boolean onEnter(@Advice.Argument(0) ServerWebExchange exchange,
                                  @Advice.Local("mockMono") Mono<Void> mockMono) {
      mockMono = GatewayAdviceHelper.tryMockOutbound(exchange);
      return mockMono != null;
    }

    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onExit(@Advice.Return(readOnly = false) Mono<Void> returnValue,
                              @Advice.Local("mockMono") Mono<Void> mockMono) {
      // When the body was skipped the return value is null, so without this assignment the filter
      // would return null. With no mock, the real result is left as it is.
      if (mockMono != null) {
        returnValue = mockMono;
      }
    }
  }
}
