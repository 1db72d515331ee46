package io.evrebex.inst.httpclient.apache.v3;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Entry point for Apache Commons HttpClient 3.x instrumentation, tells agent which types to
 * instrument.
 */
@AutoService(ModuleInstrumentation.class)
public class ApacheHttpClientV3ModuleInstrumentation extends ModuleInstrumentation {

  public ApacheHttpClientV3ModuleInstrumentation() {
    // Name under which the agent registers this module.
    super("apache-httpclient-v3");
  }

  @Override
  public List<TypeInstrumentation> instrumentationTypes() {
    // HttpMethodBase is the only type this module instruments.
    return Collections.singletonList(new HttpMethodBaseInstrumentation());
  }
}
