package io.evrebex.inst.cache.caffeine;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Registered through ServiceLoader under ModuleInstrumentation. Both types advise the same
 * Caffeine cache classes; each leaves alone the caches of the other kind (the isAsync field).
 */
@AutoService(ModuleInstrumentation.class)
public class CaffeineModuleInstrumentation extends ModuleInstrumentation {
    public CaffeineModuleInstrumentation() {
        super("caffeine");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new CaffeineSyncInstrumentation(),
                new CaffeineAsyncInstrumentation());
    }
}
