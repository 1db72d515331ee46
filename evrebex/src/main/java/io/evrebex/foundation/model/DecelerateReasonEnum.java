package io.evrebex.foundation.model;

/**
 * Why recording was slowed down. The code is what a status report carries as
 * {@link AgentStatusRequest#getDecelerateCode()}; 0 there means no reason.
 */
public enum DecelerateReasonEnum {
    CPU_HIGH(1),
    MEMORY_HIGH(2);

    private final int code;

    DecelerateReasonEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
