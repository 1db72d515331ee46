/*
 * Registers the "hibernate-v4" module with the extension loader through AutoService and declares
 * support for hibernate-core from 4.0 to 4.99. It contributes three type instrumentations: one for
 * the loader, one for abstract query implementations and one for the abstract entity persister.
 */
package io.evrebex.inst.database.hibernate.v4;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.model.ComparableVersion;
import io.evrebex.inst.extension.ModuleDescription;
import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Hibernate Module Instrumentation
 *
 * Version range: [4.0, 4.99]
 */
@AutoService(ModuleInstrumentation.class)
public class HibernateModuleInstrumentation extends ModuleInstrumentation {

    public HibernateModuleInstrumentation() {
        // Pass module name and version info
        super("hibernate-v4",
              ModuleDescription.builder()
                  .name("hibernate-core")
                  .supportFrom(ComparableVersion.of("4.0"))
                  .supportTo(ComparableVersion.of("4.99"))
                  .build());
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // A new list with fresh instances is built on each call, so nothing is shared between
        // callers.
        return Arrays.asList(
            new LoaderInstrumentation(),
            new AbstractQueryImplInstrumentation(),
            new AbstractEntityPersisterInstrumentation()
        );
    }
}
