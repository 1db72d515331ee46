/*
 * Registers the plugins-sns-agree module with the agent through AutoService's service-loader entry
 * and supplies six type instrumentations. Each of them attaches the same AgreeMethodAdvice to
 * methods on its own set of exactly named classes.
 */
package io.evrebex.inst.plugins.snsagree;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class AgreeModuleInstrumentation extends ModuleInstrumentation {

    public AgreeModuleInstrumentation() {
        super("plugins-sns-agree");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // The six instrumentations name disjoint classes, so no class is matched by two entries of
        // this list.
        return Arrays.asList(
                new AgreeIdGeneratorInstrumentation(),
                new AgreeLogicletInstrumentation(),
                new AgreeLoadBalancerInstrumentation(),
                new AgreeProcessInstrumentation(),
                new AgreeRpcRequestInstrumentation(),
                new AgreeAsyncUtilInstrumentation()
        );
    }
}
