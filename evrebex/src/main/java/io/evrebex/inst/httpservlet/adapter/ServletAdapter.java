package io.evrebex.inst.httpservlet.adapter;

import java.util.Collection;
import java.util.Enumeration;

/**
 * One servlet API (javax or jakarta) seen through a common face, so the entry and the converters
 * work on either. The record/replay switches read request headers the way the SOFA entry reads its
 * request props.
 *
 * @param <Req>  the API's HttpServletRequest
 * @param <Resp> the API's HttpServletResponse
 */
public interface ServletAdapter<Req, Resp> {

    /**
     * The RequestHandler name of this API: "ServletV3" or "ServletV5".
     */
    String getHandlerName();

    String getRequestHeader(Req request, String name);

    Enumeration<String> getRequestHeaderNames(Req request);

    String getMethod(Req request);

    String getRequestURI(Req request);

    String getQueryString(Req request);

    String getContentType(Req request);

    Object getAttribute(Req request, String name);

    void setAttribute(Req request, String name, Object value);

    void removeAttribute(Req request, String name);

    /**
     * The body the request carried, as cached by the request wrapper; empty when unwrapped.
     */
    byte[] getRequestBytes(Req request);

    /**
     * The body written to the response, as cached by the response wrapper; empty when unwrapped.
     */
    byte[] getResponseBytes(Resp response);

    String getResponseContentType(Resp response);

    int getStatus(Resp response);

    Collection<String> getResponseHeaderNames(Resp response);

    String getResponseHeader(Resp response, String name);

    void setResponseHeader(Resp response, String name, String value);

    Req wrapRequest(Req request);

    Resp wrapResponse(Resp response);

    default boolean forceRecord(Req request) {
        String value = getRequestHeader(request, "sp-force-record");
        // The plain header wins over the X- prefixed one; a missing value parses as false.
        if (value == null) {
            value = getRequestHeader(request, "X-sp-force-record");
        }
        return Boolean.parseBoolean(value);
    }

    default boolean replayWarmUp(Req request) {
        return Boolean.parseBoolean(getRequestHeader(request, "sp-replay-warm-up"));
    }

    default boolean isMultiServiceRecord(Req request) {
        return getRequestHeader(request, "traceparent") != null;
    }

    /**
     * The config batch number a servlet RequestHandler left on the request in postHandle.
     */
    default String getConfigVersion(Req request) {
        Object value = getAttribute(request, "configBatchNo");
        return value != null ? value.toString() : null;
    }
}
