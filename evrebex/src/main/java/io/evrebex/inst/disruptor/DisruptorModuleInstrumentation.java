/*
 * Registers the Disruptor module under the name "disruptor". It bundles three type
 * instrumentations: one binds the publisher's context to ring buffer events, and the other two
 * replay that context in handlers.
 */
package io.evrebex.inst.disruptor;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * AutoService generates the service-loader entry that lets the agent discover this module.
 */
@AutoService(ModuleInstrumentation.class)
public class DisruptorModuleInstrumentation extends ModuleInstrumentation {
  public DisruptorModuleInstrumentation() {
    super("disruptor");
  }

  @Override
  public List<TypeInstrumentation> instrumentationTypes() {
    return Arrays.asList(
        new RingBufferPublishInstrumentation(),
        new EventHandlerInstrumentation(),
        new WorkHandlerInstrumentation());
  }
}
