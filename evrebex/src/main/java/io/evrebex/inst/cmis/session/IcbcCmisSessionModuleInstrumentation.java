/*
 * Registers the icbc-cmis-session module through an AutoService-generated ServiceLoader entry. It
 * bundles three type instrumentations, returned in the listed order, covering CMisSessionMgr,
 * SessionCheckTag and SessionData.
 */
package io.evrebex.inst.cmis.session;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class IcbcCmisSessionModuleInstrumentation extends ModuleInstrumentation {

    public IcbcCmisSessionModuleInstrumentation() {
        super("icbc-cmis-session");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
            new CMisSessionMgrInstrumentation(),
            new SessionCheckTagInstrumentation(),
            new SessionDataInstrumentation()
        );
    }
}
