package io.evrebex.inst.apusic.adapter;

import io.evrebex.inst.apusic.wrapper.CachedBodyRequestWrapper;
import io.evrebex.inst.apusic.wrapper.CachedBodyResponseWrapper;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServletAdapter for the javax servlet API (Servlet 3.x), which the Apusic container implements.
 */
public class ServletAdapterImplV3 implements ServletAdapter<HttpServletRequest, HttpServletResponse> {

    public static final ServletAdapterImplV3 INSTANCE = new ServletAdapterImplV3();

    private static final byte[] ZERO_BYTE = new byte[0];

    @Override
    public String getRequestHeader(HttpServletRequest request, String name) {
        return request.getHeader(name);
    }

    @Override
    public Map<String, String> getRequestHeaders(HttpServletRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            headers.put(name, request.getHeader(name));
        }
        return headers;
    }

    @Override
    public boolean forceRecord(HttpServletRequest request) {
        String value = request.getHeader("sp-force-record");
        // The plain header wins over the X- prefixed one; a missing value parses as false.
        if (value == null) {
            value = request.getHeader("X-sp-force-record");
        }
        return Boolean.parseBoolean(value);
    }

    @Override
    public boolean isReplay(HttpServletRequest request) {
        return request.getHeader("traceparent") != null && request.getHeader("tracestate") != null;
    }

    @Override
    public boolean replayWarmUp(HttpServletRequest request) {
        return Boolean.parseBoolean(request.getHeader("sp-replay-warm-up"));
    }

    @Override
    public boolean isMultiServiceRecord(HttpServletRequest request) {
        return request.getHeader("traceparent") != null;
    }

    @Override
    public String getConfigVersion(HttpServletRequest request) {
        Object value = request.getAttribute("configBatchNo");
        return value != null ? value.toString() : null;
    }

    @Override
    public String getMethod(HttpServletRequest request) {
        return request.getMethod();
    }

    @Override
    public String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI();
    }

    @Override
    public String getQueryString(HttpServletRequest request) {
        return request.getQueryString();
    }

    @Override
    public String getContentType(HttpServletRequest request) {
        return request.getContentType();
    }

    @Override
    public byte[] getRequestBytes(HttpServletRequest request) {
        return request instanceof CachedBodyRequestWrapper
                ? ((CachedBodyRequestWrapper) request).getCachedBody() : ZERO_BYTE;
    }

    @Override
    public byte[] getResponseBytes(HttpServletResponse response) {
        return response instanceof CachedBodyResponseWrapper
                ? ((CachedBodyResponseWrapper) response).getCachedBody() : ZERO_BYTE;
    }

    @Override
    public Map<String, String> getResponseHeaders(HttpServletResponse response) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : response.getHeaderNames()) {
            headers.put(name, response.getHeader(name));
        }
        return headers;
    }

    @Override
    public int getStatusCode(HttpServletResponse response) {
        return response.getStatus();
    }

    @Override
    public void setResponseHeader(HttpServletResponse response, String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public Object[] wrap(HttpServletRequest request, HttpServletResponse response) {
        return new Object[]{new CachedBodyRequestWrapper(request), new CachedBodyResponseWrapper(response)};
    }
}
