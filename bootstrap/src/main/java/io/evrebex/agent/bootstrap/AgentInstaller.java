/*
 * Contract for a component that installs itself and exposes a class loader.
 */
package io.evrebex.agent.bootstrap;

public interface AgentInstaller {
    void install();
    ClassLoader getClassLoader();
}
