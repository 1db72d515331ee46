/*
 * Registers the OkHttp 3 module, named okhttp3, for service loading, with
 * OkHttpCallInstrumentation as its only type instrumentation.
 */
package io.evrebex.inst.httpclient.okhttp.v3;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class OkHttpModuleInstrumentation extends ModuleInstrumentation {

    public OkHttpModuleInstrumentation() {
        super("okhttp3");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.singletonList(new OkHttpCallInstrumentation());
    }
}
