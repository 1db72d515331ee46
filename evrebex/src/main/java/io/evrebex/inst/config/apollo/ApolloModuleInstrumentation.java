package io.evrebex.inst.config.apollo;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Module instrumentation for Apollo config.
 * Registered as an SPI implementation via Google AutoService.
 */
@AutoService(ModuleInstrumentation.class)
public class ApolloModuleInstrumentation extends ModuleInstrumentation {

    public ApolloModuleInstrumentation() {
        super("apollo-config");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new ApolloSpringPropertySourceInstrumentation(),
                new ApolloConfigurationPropertiesInstrumentation()
        );
    }
}
