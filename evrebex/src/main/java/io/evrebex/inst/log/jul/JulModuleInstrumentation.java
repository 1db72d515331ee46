/*
 * Registers the jul module through AutoService with only a name and no class-name matcher,
 * contributing the Logger instrumentation as its single type instrumentation.
 */
package io.evrebex.inst.log.jul;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class JulModuleInstrumentation extends ModuleInstrumentation {
    public JulModuleInstrumentation() {
        super("jul");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.singletonList(new JulLoggerInstrumentation());
    }
}
