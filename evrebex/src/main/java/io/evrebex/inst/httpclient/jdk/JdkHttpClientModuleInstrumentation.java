/*
 * Registers the JDK HttpURLConnection instrumentation with the agent through the
 * ModuleInstrumentation service under the module name jdk-httpclient. Before handing back the type
 * instrumentation, it installs the bridge handler that the advice depends on.
 */
package io.evrebex.inst.httpclient.jdk;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.httpclient.JdkHttpClientBridge;
import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * SPI entry point for the JDK HttpURLConnection instrumentation.
 * Registers the bridge handler once before returning the type instrumentation.
 */
@AutoService(ModuleInstrumentation.class)
public class JdkHttpClientModuleInstrumentation extends ModuleInstrumentation {

    public JdkHttpClientModuleInstrumentation() {
        super("jdk-httpclient");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        registerBridgeHandler();
        return Collections.singletonList(new HttpURLConnectionInstrumentation());
    }

    private static void registerBridgeHandler() {
        // An existing handler is kept, so repeated calls to instrumentationTypes install only one
        // implementation.
        if (JdkHttpClientBridge.getHandler() == null) {
            JdkHttpClientBridge.setHandler(new JdkHttpClientBridgeImpl());
        }
    }
}
