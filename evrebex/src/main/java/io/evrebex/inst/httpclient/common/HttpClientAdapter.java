package io.evrebex.inst.httpclient.common;

import java.net.URI;

/**
 * What HttpClientExtractor needs from one HTTP client library: the request's method, URI, body and
 * headers, and a way to turn the library's response into an HttpResponseWrapper and back.
 */
public interface HttpClientAdapter<TRequest, TResponse> {
    byte[] ZERO_BYTE = new byte[0];

    String getMethod();

    byte[] getRequestBytes();

    String getRequestContentType();

    String getRequestHeader(String name);

    /**
     * Adds or replaces a request header before the request is sent.
     */
    void setRequestHeader(String name, String value);

    /**
     * Null when the request's URI cannot be read.
     */
    URI getUri();

    /**
     * Null when there is no response to record.
     */
    HttpResponseWrapper wrap(TResponse response);

    /**
     * The library's response rebuilt from a recorded one, for replay.
     */
    TResponse unwrap(HttpResponseWrapper wrapped);

    /**
     * True for requests the agent itself sends to its storage, which are neither recorded nor
     * replayed.
     */
    default boolean skipRemoteStorageRequest() {
        return false;
    }
}
