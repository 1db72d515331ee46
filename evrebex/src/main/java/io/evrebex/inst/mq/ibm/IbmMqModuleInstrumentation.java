/*
 * Registers the "ibm-mq" module with two type instrumentations, MqConnectionServiceInstrumentation
 * and MqQueueInstrumentation, in that order; @AutoService makes it discoverable through
 * ServiceLoader.
 */
package io.evrebex.inst.mq.ibm;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class IbmMqModuleInstrumentation extends ModuleInstrumentation {

    public IbmMqModuleInstrumentation() {
        super("ibm-mq");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new MqConnectionServiceInstrumentation(),
                new MqQueueInstrumentation());
    }
}
