/*
 * Registers a module of two type instrumentations for DSR calls; AutoService generates the
 * service-provider entry through which ServiceLoader finds the module.
 */
package io.evrebex.inst.dsr.icbc;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * DSR 模块插桩入口
 *
 * 声明 DSR 插桩拦截器。
 */
@AutoService(ModuleInstrumentation.class)
public class IcbcDsrModuleInstrumentation extends ModuleInstrumentation {

    public IcbcDsrModuleInstrumentation() {
        super("icbc-dsr");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // Arrays.asList returns a fixed-size list that keeps the order given.
        return Arrays.asList(
                new DsrGateConnectionInstrumentation(),
                new CmisOperationDsrInstrumentation()
        );
    }

}
