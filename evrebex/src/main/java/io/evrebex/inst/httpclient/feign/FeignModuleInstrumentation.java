package io.evrebex.inst.httpclient.feign;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Feign: trace headers through FeignHeaderInterceptor, and a replay miss of the client under Feign
 * returned as null instead of thrown. The client under Feign records the call.
 */
@AutoService(ModuleInstrumentation.class)
public class FeignModuleInstrumentation extends ModuleInstrumentation {

    public FeignModuleInstrumentation() {
        super("feign");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(new FeignBuilderInstrumentation(), new FeignHandlerInstrumentation());
    }
}
