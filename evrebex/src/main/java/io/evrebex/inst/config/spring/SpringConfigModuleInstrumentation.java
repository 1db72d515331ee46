package io.evrebex.inst.config.spring;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Module instrumentation for Spring configuration record and replay.
 * Registered as an SPI implementation via Google AutoService.
 */
@AutoService(ModuleInstrumentation.class)
public class SpringConfigModuleInstrumentation extends ModuleInstrumentation {

    public SpringConfigModuleInstrumentation() {
        super("spring-config");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new SpringApplicationContextInstrumentation(),
                new EnvironmentGetPropertyInstrumentation(),
                new InitDestroyBeanPostProcessorInstrumentation()
        );
    }
}
