package io.evrebex.inst.httpclient.apache.common;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Registers the Apache HttpClient 4 instrumentation under the module name "apache-httpclient-v4".
 */
@AutoService(ModuleInstrumentation.class)
public class ApacheHttpClientModuleInstrumentation extends ModuleInstrumentation {

    public ApacheHttpClientModuleInstrumentation() {
        super("apache-httpclient-v4");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.singletonList(new ApacheHttpClientInstrumentation());
    }
}
