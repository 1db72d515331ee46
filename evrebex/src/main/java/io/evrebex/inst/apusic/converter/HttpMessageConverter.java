/*
 * Declares how container request and response objects are turned into byte arrays with help from a
 * ServletAdapter, with support deciding whether a converter applies to a request; the two type
 * parameters are type variables that only share the servlet type names.
 */
package io.evrebex.inst.apusic.converter;

import io.evrebex.inst.apusic.adapter.ServletAdapter;

/**
 * Abstraction for converting container HTTP message objects into unified byte representations.
 */
public interface HttpMessageConverter<HttpServletRequest, HttpServletResponse> {


    boolean support(HttpServletRequest request, ServletAdapter<HttpServletRequest, HttpServletResponse> adapter);

    byte[] getRequest(HttpServletRequest request, ServletAdapter<HttpServletRequest, HttpServletResponse> adapter);

    byte[] getResponse(HttpServletResponse response, ServletAdapter<HttpServletRequest, HttpServletResponse> adapter);
}
