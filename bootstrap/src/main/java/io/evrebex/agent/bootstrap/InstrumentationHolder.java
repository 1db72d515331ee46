package io.evrebex.agent.bootstrap;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * Holds what premain was given: the Instrumentation and the agent jar.
 */
public class InstrumentationHolder {
    private static volatile Instrumentation instrumentation;
    private static volatile File agentFile;

    private InstrumentationHolder() {
    }

    public static void set(Instrumentation inst, File file) {
        instrumentation = inst;
        agentFile = file;
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static File getAgentFile() {
        return agentFile;
    }
}
