package io.evrebex.inst.apusic.adapter;

import io.evrebex.inst.httpservlet.adapter.ServletAdapterImplV3;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Apusic container implements the javax servlet API (Servlet 3.x): the javax adapter, under the
 * handler name "ServletV3" that ApusicServletRequestHandler answers to.
 */
public class ApusicServletAdapter extends ServletAdapterImplV3
        implements ServletAdapter<HttpServletRequest, HttpServletResponse> {

    public static final ApusicServletAdapter INSTANCE = new ApusicServletAdapter();
}
