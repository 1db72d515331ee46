/*
 * Describes one entry to extractors. Implementers must supply only appId, endpoint and mode.
 * Headers and MDC default to empty maps, the query string to an empty string, and bodies and
 * parsed JSON to null.
 */
package io.evrebex.extension.attr;

import java.util.Collections;
import java.util.Map;

public interface EntryContext {
    String appId();

    String endpoint();

    default Map<String, String> requestHeaders() {
        return Collections.emptyMap();
    }

    default String requestQueryString() {
        return "";
    }

    /**
     * null, not an empty array, signals an absent body, so callers must check before reading.
     */
    default byte[] requestBodyBytes() {
        return null;
    }

    default Object parsedRequestJson() {
        return null;
    }

    default Map<String, String> mdc() {
        return Collections.emptyMap();
    }

    default Map<String, String> responseHeaders() {
        return Collections.emptyMap();
    }

    default byte[] responseBodyBytes() {
        return null;
    }

    default Object parsedResponseJson() {
        return null;
    }

    String mode();
}
