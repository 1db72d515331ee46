package io.evrebex.inst.httpclient.ning;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Registers the ning AsyncHttpClient (1.9) instrumentation under the module name "ning".
 */
@AutoService(ModuleInstrumentation.class)
public class NingModuleInstrumentation extends ModuleInstrumentation {

    public NingModuleInstrumentation() {
        super("ning");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.singletonList(new AsyncHttpClientInstrumentation());
    }
}
