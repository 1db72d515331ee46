package io.evrebex.foundation.logger;

/**
 * Creates {@link AgentLogger}s named after a class.
 */
public final class AgentLoggerFactory {

    private AgentLoggerFactory() {
    }

    public static AgentLogger getAgentLogger(Class<?> clazz) {
        return new AgentLogger(clazz.getSimpleName());
    }
}
