/*
 * Registers a RequestHandler for javax servlet requests through AutoService, so service loading
 * can find it by the name ServletV3; its preHandle, handleAfterCreateContext and postHandle hooks
 * have empty bodies.
 */
package io.evrebex.inst.httpservlet.handler;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.request.RequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoService(RequestHandler.class)
public class ServletV3RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {

    @Override
    public void preHandle(HttpServletRequest req) {

    }
    @Override
    public void handleAfterCreateContext(HttpServletRequest req) {

    }
    @Override
    public void postHandle(HttpServletRequest req, HttpServletResponse resp) {

    }
    @Override
    public String name() {
        // This label tells this handler apart from the jakarta one, which shares the same method
        // shapes.
        return "ServletV3";
    }
}
