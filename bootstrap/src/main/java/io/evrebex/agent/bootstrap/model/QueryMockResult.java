/*
 * Immutable pair of a mock response body and a flag saying whether mocking is mandatory, both set
 * only by the constructor.
 */
package io.evrebex.agent.bootstrap.model;

public class QueryMockResult {
    private final String body;
    private final boolean mustMock;
    public boolean isMustMock() {
        return mustMock;
    }
    public String getBody() {
        return body;
    }

    public QueryMockResult(String body, boolean mustMock) {
        this.body = body;
        this.mustMock = mustMock;
    }
}
