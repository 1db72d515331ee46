/*
 * Registers the plugins-pa-auth module with the agent through AutoService's service-loader entry.
 * Its list of type instrumentations holds only the interceptor instrumentation that records and
 * replays the result of preHandle.
 */
package io.evrebex.inst.plugins.paauth;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * plugins-pa-auth 模块
 * 拦截 PfsInitInterceptor、AuthInterceptor、SessionInterceptor 的 preHandle，录制/回放返回值。
 */
@AutoService(ModuleInstrumentation.class)
public class AuthModuleInstrumentation extends ModuleInstrumentation {

    public AuthModuleInstrumentation() {
        super("plugins-pa-auth");
    }

    /**
     * Builds a new list on each call, with one element.
     */
    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new AuthRequestValidateInterceptorInstrumentation()
        );
    }
}
