package io.evrebex.inst.httpservlet.adapter;

import io.evrebex.inst.httpservlet.wrapper.CachedBodyRequestWrapperV3;
import io.evrebex.inst.httpservlet.wrapper.CachedBodyResponseWrapperV3;

import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The javax.servlet (Servlet 3.1+) adapter.
 */
public class ServletAdapterImplV3 implements ServletAdapter<HttpServletRequest, HttpServletResponse> {
    private static final ServletAdapterImplV3 INSTANCE = new ServletAdapterImplV3();

    public static ServletAdapterImplV3 getInstance() {
        return INSTANCE;
    }

    @Override
    public String getHandlerName() {
        return "ServletV3";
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
        if (request instanceof CachedBodyRequestWrapperV3) {
            return ((CachedBodyRequestWrapperV3) request).getCachedBody();
        }
        return new byte[0];
    }

    @Override
    public byte[] getResponseBytes(HttpServletResponse response) {
        if (response instanceof CachedBodyResponseWrapperV3) {
            return ((CachedBodyResponseWrapperV3) response).getCachedBody();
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
        return new CachedBodyRequestWrapperV3(request);
    }

    @Override
    public HttpServletResponse wrapResponse(HttpServletResponse response) {
        return new CachedBodyResponseWrapperV3(response);
    }
}
