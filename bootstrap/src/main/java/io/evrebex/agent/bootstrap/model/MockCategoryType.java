package io.evrebex.agent.bootstrap.model;

/**
 * The kind of call a mocker records. Entry points open a case; the others are its dependencies.
 */
public enum MockCategoryType {
    SERVLET(true),
    GATEWAY(true),
    GATEWAY_TRANS(true),
    SOFA_PROVIDER(true),
    HTTP_CLIENT(false),
    DATABASE(false),
    CONFIG_FILE(false),
    ENCRYPTION(false),
    SOFA_CONSUMER(false),
    DYNAMIC_CLASS(false),
    CAFFEINE(false),
    REDIS(false),
    DSR(false),
    IBM_MQ(false),
    SESSION_DATA(false);

    private final boolean entryPoint;

    MockCategoryType(boolean entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getName() {
        return name();
    }

    public boolean isEntryPoint() {
        return entryPoint;
    }
}
