package io.evrebex.inst.httpservlet.converter;

import io.evrebex.inst.httpservlet.adapter.ServletAdapter;

/**
 * Applies to every request: the bodies as the wrappers cached them.
 */
public class DefaultHttpMessageConverter<Req, Resp> implements HttpMessageConverter<Req, Resp> {

    @Override
    public boolean support(Req req, ServletAdapter<Req, Resp> servletAdapter) {
        return true;
    }

    @Override
    public byte[] getRequest(Req req, ServletAdapter<Req, Resp> servletAdapter) {
        return servletAdapter.getRequestBytes(req);
    }

    @Override
    public byte[] getResponse(Resp resp, ServletAdapter<Req, Resp> servletAdapter) {
        return servletAdapter.getResponseBytes(resp);
    }
}
