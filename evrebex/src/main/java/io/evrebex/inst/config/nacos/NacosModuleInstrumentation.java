/*
 * Registers the Nacos config module as a ServiceLoader provider, through the entry AutoService
 * generates, and supplies three type instrumentations, two of which target NacosConfigService.
 */
package io.evrebex.inst.config.nacos;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Module instrumentation for Nacos config.
 * Registered as an SPI implementation via Google AutoService.
 */
@AutoService(ModuleInstrumentation.class)
public class NacosModuleInstrumentation extends ModuleInstrumentation {

    public NacosModuleInstrumentation() {
        // The module name handed to the ModuleInstrumentation base.
        super("nacos-config");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new NacosConfigServiceInstrumentation(),
                new NacosListenerRegistrationInstrumentation(),
                new NacosSpringApplicationInstrumentation()
        );
    }
}
