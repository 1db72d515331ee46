/*
 * Declares the filter-v5 module as an AutoService-registered ModuleInstrumentation, using the same
 * matcher shape as filter-v3 but keyed on jakarta.servlet.http.HttpServlet, with the same two
 * container-specific class names excluded.
 */
package io.evrebex.inst.httpservlet.inst;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.extension.matcher.HasClassNameMatcher;

import java.util.Collections;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class FilterModuleInstrumentationV5 extends ModuleInstrumentation {

    public FilterModuleInstrumentationV5() {
        super("filter-v5",
                HasClassNameMatcher.hasClassNamed("jakarta.servlet.http.HttpServlet")
                        .and(HasClassNameMatcher.noClassNamed("com.rockyas.rms.connector.ConnectorInputStream"))
                        .and(HasClassNameMatcher.noClassNamed("com.apusic.web.container.Request")));
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // Only the jakarta filter instrumentation is supplied here, with no servlet component
        // instrumentation as in filter-v3.
        return Collections.singletonList(new FilterInstrumentationV5());
    }
}
