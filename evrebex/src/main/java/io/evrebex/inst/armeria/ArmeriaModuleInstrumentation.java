package io.evrebex.inst.armeria;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Armeria: the server entry (a decorator added when a server is built) and the client calls.
 */
@AutoService(ModuleInstrumentation.class)
public class ArmeriaModuleInstrumentation extends ModuleInstrumentation {

    public ArmeriaModuleInstrumentation() {
        super("armeria");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(new ArmeriaServerInstrumentation(), new ArmeriaClientInstrumentation());
    }
}
