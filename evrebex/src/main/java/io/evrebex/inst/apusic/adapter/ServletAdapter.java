package io.evrebex.inst.apusic.adapter;

/**
 * What the Apusic entry reads from and writes to a container request and response: the servlet
 * entry's adapter, so the Apusic entry runs the servlet entry's sequence (ServletAdviceHelper).
 */
public interface ServletAdapter<HttpServletRequest, HttpServletResponse>
        extends io.evrebex.inst.httpservlet.adapter.ServletAdapter<HttpServletRequest, HttpServletResponse> {
}
