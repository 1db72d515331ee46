/*
 * Registers the sofa-rpc module through AutoService as a ModuleInstrumentation. It applies to the
 * com.alipay.sofa:sofa-rpc-all artifact from version 5.0 and supplies the consumer and provider
 * type instrumentations.
 */
package io.evrebex.inst.sofa.rpc;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.model.ComparableVersion;
import io.evrebex.inst.extension.ModuleDescription;
import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class SofaRpcModuleInstrumentation extends ModuleInstrumentation {
    public SofaRpcModuleInstrumentation() {
        super("sofa-rpc", ModuleDescription.builder()
                .name("com.alipay.sofa:sofa-rpc-all")
                .supportFrom(ComparableVersion.of("5.0"))
                .build());
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // Both instrumentations belong to this one module, so they share its version gate.
        return Arrays.asList(
                new SofaRpcConsumerInstrumentation(),
                new SofaRpcProviderInstrumentation()
        );
    }
}
