/*
 * Registers, through an AutoService ServiceLoader entry, a module named springcloud-gateway that
 * applies only when the FilteringWebHandler class is present. It supplies three type
 * instrumentations: the handler entry point, the outbound Reactor Netty client send, and
 * NettyRoutingFilter.
 */
package io.evrebex.inst.gateway;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.extension.matcher.HasClassNameMatcher;

import java.util.Arrays;
import java.util.List;

/**
 * Module instrumentation for Spring Cloud Gateway,
 * active when FilteringWebHandler is present.
 */
@AutoService(ModuleInstrumentation.class)
public class GatewayModuleInstrumentation extends ModuleInstrumentation {

    public GatewayModuleInstrumentation() {
        super("springcloud-gateway", HasClassNameMatcher.hasClassNamed("org.springframework.cloud.gateway.handler.FilteringWebHandler"));
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new GatewayFilteringWebHandlerInstrumentation(),
                new HttpClientOperationsInstrumentation(),
                new NettyRoutingFilterInstrumentation()
        );
    }
    
}
