/*
 * Registers the "ibatis" module through AutoService with no version description and contributes a
 * single type instrumentation, SqlMapExecutorInstrumentation.
 */
package io.evrebex.inst.database.ibatis;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * iBatis/MyBatis Module Instrumentation
 *
 * Module name: "ibatis"
 */
@AutoService(ModuleInstrumentation.class)
public class IBatisModuleInstrumentation extends ModuleInstrumentation {

    public IBatisModuleInstrumentation() {
        super("ibatis");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.singletonList(new SqlMapExecutorInstrumentation());
    }
}
