package io.evrebex.agent.bootstrap.model;

/**
 * A user-configured class method to record and replay. A class name starting with
 * ABSTRACT_CLASS_PREFIX names an abstract class or interface whose implementations are matched.
 */
public class DynamicClassEntity {
    public static final String ABSTRACT_CLASS_PREFIX = "ac:";

    private final String clazzName;
    private final String operation;
    private final String parameterTypes;

    public DynamicClassEntity(String clazzName, String operation, String parameterTypes) {
        this.clazzName = clazzName;
        this.operation = operation;
        this.parameterTypes = parameterTypes;
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getOperation() {
        return operation;
    }

    public String getParameterTypes() {
        return parameterTypes;
    }

    public String getSignature() {
        return clazzName + operation + (parameterTypes == null ? "" : parameterTypes);
    }

    public boolean isAbstractClass() {
        return clazzName != null && clazzName.startsWith(ABSTRACT_CLASS_PREFIX);
    }

    public String removedAbstractClassPrefix() {
        return isAbstractClass() ? clazzName.substring(ABSTRACT_CLASS_PREFIX.length()) : clazzName;
    }
}
