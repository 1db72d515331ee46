package io.evrebex.agent.bootstrap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Resolution of the API base URL from -Dsp.api.url; SP_API_URL cannot be set from a test.
 */
class ApiUrlTest {

    private static final String KEY = "sp.api.url";
    private String saved;

    @BeforeEach
    void save() {
        saved = System.getProperty(KEY);
    }

    @AfterEach
    void restore() {
        if (saved == null) {
            System.clearProperty(KEY);
        } else {
            System.setProperty(KEY, saved);
        }
    }

    @Test
    void systemPropertyIsNormalizedAndJoined() {
        System.setProperty(KEY, " http://127.0.0.1:8090/ ");
        assertEquals("http://127.0.0.1:8090", ApiUrl.resolve());
        assertEquals("http://127.0.0.1:8090/api/replay/local/preSend", ApiUrl.url("/api/replay/local/preSend"));
        System.setProperty(KEY, "http://127.0.0.1:8090/sp/");
        assertEquals("http://127.0.0.1:8090/sp/api/replay/local/preSend", ApiUrl.url("/api/replay/local/preSend"));
    }

    @Test
    void requireFailsWhenNothingIsSet() {
        assumeTrue(System.getenv(ApiUrl.API_URL_ENV) == null, "SP_API_URL is set in this environment");
        System.clearProperty(KEY);
        assertThrows(IllegalStateException.class, ApiUrl::require);
    }
}
