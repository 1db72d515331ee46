/*
 * Request handler for servlet requests, registered as a RequestHandler service under the name
 * "ServletV3"; each lifecycle hook here is empty, so the runtime gets no work from this handler.
 */
package io.evrebex.inst.apusic.handler;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.request.RequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AutoService generates the META-INF/services entry, so a ServiceLoader lookup of RequestHandler
 * finds this class without any explicit registration.
 */
@AutoService(RequestHandler.class)
public class ApusicServletRequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {


    @Override
    public String name() {
        return "ServletV3";
    }


    @Override
    public void preHandle(HttpServletRequest request) {
    }


    @Override
    public void handleAfterCreateContext(HttpServletRequest request) {
    }


    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response) {
    }
}
