/*
 * Contract for turning a source request or response into bytes, given the shared adapter; support
 * reports whether a converter accepts a given request.
 */
package io.evrebex.inst.httpservlet.converter;

import io.evrebex.inst.httpservlet.adapter.ServletAdapter;

/**
 * http消息转换器
 * @param <Req> 源请求类型
 * @param <Resp> 源响应类型
 */
public interface HttpMessageConverter<Req, Resp> {
    boolean support(Req req, ServletAdapter<Req, Resp> servletAdapter);
    byte[] getRequest(Req req, ServletAdapter<Req, Resp> servletAdapter);
    byte[] getResponse(Resp resp, ServletAdapter<Req, Resp> servletAdapter);
}
