package io.evrebex.foundation.model;

/**
 * Body of an HTTP answer, as text.
 */
public class HttpClientResponse {

    private final String body;

    public HttpClientResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
