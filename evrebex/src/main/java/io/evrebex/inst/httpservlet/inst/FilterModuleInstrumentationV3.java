/*
 * Declares the filter-v3 module as a ModuleInstrumentation service via AutoService, gated by a
 * class-name matcher that requires javax.servlet.http.HttpServlet and excludes two
 * container-specific classes, and supplies the type instrumentations to apply when that matcher
 * passes.
 */
package io.evrebex.inst.httpservlet.inst;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.extension.matcher.HasClassNameMatcher;

import java.util.Arrays;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class FilterModuleInstrumentationV3 extends ModuleInstrumentation {
    public FilterModuleInstrumentationV3() {
        super ("filter-v3", HasClassNameMatcher.hasClassNamed("javax.servlet.http.HttpServlet")
                .and(HasClassNameMatcher.noClassNamed("com.rockyas.rms.connector.ConnectorInputStream"))
                .and(HasClassNameMatcher.noClassNamed("com.apusic.web.container.Request")));
    }
    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // Unlike filter-v5, this module also adds a servlet component instrumentation alongside
        // the filter instrumentation.
        return Arrays.asList( new FilterInstrumentationV3(),
                new ServletComponentInstrumentation()  );
    }
}
