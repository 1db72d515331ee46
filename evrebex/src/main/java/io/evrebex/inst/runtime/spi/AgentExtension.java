package io.evrebex.inst.runtime.spi;

/**
 * An optional part of the agent, found through ServiceLoader: started after the instrumentation is
 * installed and stopped at JVM shutdown.
 */
public interface AgentExtension {

    void onInit();

    void onShutdown();
}
