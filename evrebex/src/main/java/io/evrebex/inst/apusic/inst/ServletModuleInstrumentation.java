/*
 * Declares the "apusic-httpservlet-v3" instrumentation module, which applies its two type
 * instrumentations only where both the servlet HttpServlet class and the Apusic container Request
 * class exist.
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
public class ServletModuleInstrumentation extends ModuleInstrumentation {

    public ServletModuleInstrumentation() {
        // Both class checks are joined with and, so a classpath holding only one of the two
        // classes leaves this module inactive.
        super(
                "apusic-httpservlet-v3",
                HasClassNameMatcher.hasClassNamed("javax.servlet.http.HttpServlet")
                        .and(HasClassNameMatcher.hasClassNamed("com.apusic.web.container.Request"))
        );
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new ApusicServletInstrumentation(),
                new ApusicInvocableHandlerInstrumentation()
        );
    }
}
