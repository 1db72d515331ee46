/*
 * Registers the icbc-cmis-dao module through the ServiceLoader entry generated by AutoService. Its
 * only type instrumentation is the loan-operation DAO record and replay.
 */
package io.evrebex.inst.cmis.dao;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Module for CMIS DAO layer interception
 */
@AutoService(ModuleInstrumentation.class)
public class IcbcCmisDaoModuleInstrumentation extends ModuleInstrumentation {

    public IcbcCmisDaoModuleInstrumentation() {
        super("icbc-cmis-dao");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.singletonList(new FgLoanOperateDaoInstrumentation());
    }
}
