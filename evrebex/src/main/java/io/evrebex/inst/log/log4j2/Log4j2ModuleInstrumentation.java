/*
 * Registers the log4j2 module under the name "log4j2", with AbstractLoggerInstrumentation as its
 * single type instrumentation; @AutoService generates the ServiceLoader entry for
 * ModuleInstrumentation.
 */
package io.evrebex.inst.log.log4j2;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Top-level extension that weaves the log4j2 logger via {@link AbstractLoggerInstrumentation}.
 */
@AutoService(ModuleInstrumentation.class)
public class Log4j2ModuleInstrumentation extends ModuleInstrumentation {

    public Log4j2ModuleInstrumentation() {
        super("log4j2");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Collections.<TypeInstrumentation>singletonList(new AbstractLoggerInstrumentation());
    }
}
