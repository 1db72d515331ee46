package io.evrebex.inst.apusic.adapter;

import java.util.Map;

/**
 * What the Apusic entry reads from and writes to a container request and response, whatever the
 * servlet API types are.
 */
public interface ServletAdapter<HttpServletRequest, HttpServletResponse> {

    String getRequestHeader(HttpServletRequest request, String name);

    Map<String, String> getRequestHeaders(HttpServletRequest request);

    /**
     * sp-force-record (or X-sp-force-record) is true.
     */
    boolean forceRecord(HttpServletRequest request);

    /**
     * traceparent and tracestate are both present.
     */
    boolean isReplay(HttpServletRequest request);

    boolean replayWarmUp(HttpServletRequest request);

    /**
     * traceparent alone: a case recorded across services.
     */
    boolean isMultiServiceRecord(HttpServletRequest request);

    /**
     * The request attribute configBatchNo, set by the config handlers' postHandle.
     */
    String getConfigVersion(HttpServletRequest request);

    String getMethod(HttpServletRequest request);

    String getRequestURI(HttpServletRequest request);

    String getQueryString(HttpServletRequest request);

    String getContentType(HttpServletRequest request);

    /**
     * The body the application read, cached by the entry's request wrapper.
     */
    byte[] getRequestBytes(HttpServletRequest request);

    /**
     * The body the application wrote, cached by the entry's response wrapper.
     */
    byte[] getResponseBytes(HttpServletResponse response);

    Map<String, String> getResponseHeaders(HttpServletResponse response);

    int getStatusCode(HttpServletResponse response);

    void setResponseHeader(HttpServletResponse response, String name, String value);

    /**
     * Wraps the request and response so their bodies are cached; returns {request, response}.
     */
    Object[] wrap(HttpServletRequest request, HttpServletResponse response);
}
