package io.evrebex.inst.httpservlet.adapter;

import io.evrebex.inst.httpservlet.wrapper.CachedBodyRequestWrapperV5;
import io.evrebex.inst.httpservlet.wrapper.CachedBodyResponseWrapperV5;

import java.util.Collection;
import java.util.Enumeration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The jakarta.servlet (Servlet 5+) adapter.
 */
public class ServletAdapterImplV5 implements ServletAdapter<HttpServletRequest, HttpServletResponse> {
    private static final ServletAdapterImplV5 INSTANCE = new ServletAdapterImplV5();

    public static ServletAdapterImplV5 getInstance() {
        return INSTANCE;
    }

    @Override
    public String getHandlerName() {
        return "ServletV5";
    }

    @Override
    public String getRequestHeader(HttpServletRequest request, String name) {
        return request.getHeader(name);
    }

    @Override
    public Enumeration<String> getRequestHeaderNames(HttpServletRequest request) {
        return request.getHeaderNames();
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
    public Object getAttribute(HttpServletRequest request, String name) {
        return request.getAttribute(name);
    }

    @Override
    public void setAttribute(HttpServletRequest request, String name, Object value) {
        request.setAttribute(name, value);
    }

    @Override
    public void removeAttribute(HttpServletRequest request, String name) {
        request.removeAttribute(name);
    }

    @Override
    public byte[] getRequestBytes(HttpServletRequest request) {
        if (request instanceof CachedBodyRequestWrapperV5) {
            return ((CachedBodyRequestWrapperV5) request).getCachedBody();
        }
        return new byte[0];
    }

    @Override
    public byte[] getResponseBytes(HttpServletResponse response) {
        if (response instanceof CachedBodyResponseWrapperV5) {
            return ((CachedBodyResponseWrapperV5) response).getCachedBody();
        }
        return new byte[0];
    }

    @Override
    public String getResponseContentType(HttpServletResponse response) {
        return response.getContentType();
    }

    @Override
    public int getStatus(HttpServletResponse response) {
        return response.getStatus();
    }

    @Override
    public Collection<String> getResponseHeaderNames(HttpServletResponse response) {
        return response.getHeaderNames();
    }

    @Override
    public String getResponseHeader(HttpServletResponse response, String name) {
        return response.getHeader(name);
    }

    @Override
    public void setResponseHeader(HttpServletResponse response, String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public HttpServletRequest wrapRequest(HttpServletRequest request) {
        return new CachedBodyRequestWrapperV5(request);
    }

    @Override
    public HttpServletResponse wrapResponse(HttpServletResponse response) {
        return new CachedBodyResponseWrapperV5(response);
    }
}
