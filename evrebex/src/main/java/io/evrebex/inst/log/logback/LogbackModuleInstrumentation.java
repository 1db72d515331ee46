/*
 * Registers the Logback module under the name "logback", with LogbackLoggerInstrumentation as its
 * single type instrumentation; @AutoService generates the ServiceLoader entry for
 * ModuleInstrumentation.
 */
package io.evrebex.inst.log.logback;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Top-level extension for Logback. The {@link TypeInstrumentation} weaves the
 * Logger callAppenders() entry point.
 */
@AutoService(ModuleInstrumentation.class)
public class LogbackModuleInstrumentation extends ModuleInstrumentation {

    public LogbackModuleInstrumentation() {
        super("logback");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.<TypeInstrumentation>singletonList(new LogbackLoggerInstrumentation());
    }
}
