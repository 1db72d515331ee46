package io.evrebex.agent.bootstrap;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The record gate: invalidRecord returns true when recording must be skipped.
 */
class ConfigTest {

    private static final Predicate<String> ADMIT_API = path -> path.startsWith("/api/");

    @Test
    void recordGateRefusesUntilSwitchedOnAndAdmitted() {
        assertTrue(config(props()).invalidRecord(ADMIT_API, "/api/order", false));

        Map<String, String> on = props("sp.during.work", "true", "sp.agent.enabled", "true");
        assertFalse(config(on).invalidRecord(ADMIT_API, "/api/order", false));

        on.put("sp.disable.record", "true");
        assertTrue(config(on).invalidRecord(ADMIT_API, "/api/order", false));
    }

    private static Map<String, String> props(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Config config(Map<String, String> properties) {
        Config.update(false, "app", null, new HashMap<>(properties), null, null,
                0, 0, false, null, null, false);
        return Config.get();
    }
}
