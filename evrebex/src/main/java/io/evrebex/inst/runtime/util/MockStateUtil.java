package io.evrebex.inst.runtime.util;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

/**
 * Replay-wide mock switches of the case.
 */
public class MockStateUtil {

    /**
     * Attachment the entry sets from the sp-ignore-dependencies header.
     */
    private static final String IGNORE_DEPENDENCIES = "sp-ignore-dependencies";

    private MockStateUtil() {
    }

    /**
     * Whether the replayed case asked for no dependency to be mocked (sp-ignore-dependencies:
     * true), so every dependency runs for real.
     */
    public static boolean enableDisableMock() {
        SpContext context = ContextManager.currentContext();
        if (context == null || !context.isReplay()) {
            return false;
        }
        Object value = context.getAttachment(IGNORE_DEPENDENCIES);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
