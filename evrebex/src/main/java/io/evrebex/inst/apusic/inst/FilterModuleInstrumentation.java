/*
 * Declares the "apusic-filter-v3" instrumentation module, which becomes active only when the
 * Apusic container Request class is present and then applies three type instrumentations.
 */
package io.evrebex.inst.apusic.inst;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.extension.matcher.HasClassNameMatcher;

import java.util.Arrays;
import java.util.List;

/**
 * Module instrumentation targeting Apusic web container classes.
 */
@AutoService(ModuleInstrumentation.class)
public class FilterModuleInstrumentation extends ModuleInstrumentation {

    public FilterModuleInstrumentation() {
        // The matcher checks that the named class exists, so without the Apusic Request class on
        // the classpath none of the listed instrumentations is installed.
        super(
                "apusic-filter-v3", HasClassNameMatcher.hasClassNamed("com.apusic.web.container.Request")
                );
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new ApusicFilterInstrumentation(),
                new WebContainerInstrumentation(),
                 new ApusicServletComponentInstrumentation()
        );

    }
}
