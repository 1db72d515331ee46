/*
 * Registers a RequestHandler for jakarta servlet requests through AutoService under the name
 * ServletV5, mirroring the javax handler; each of its three hooks holds only a comment and has no
 * effect on the request or response.
 */
package io.evrebex.inst.httpservlet.handler;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.request.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@AutoService(RequestHandler.class)
public class ServletV5RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse>{
    @Override
    public void preHandle(HttpServletRequest req) {
        // 请求前置预处理
    }

    @Override
    public void handleAfterCreateContext(HttpServletRequest req) {
        // 在创建上下文后处理请求
    }

    @Override
    public void postHandle(HttpServletRequest req, HttpServletResponse resp) {
        // 请求后置处理
    }

    @Override
    public String name() {
        // This label is what separates this handler from ServletV3, since both expose identically
        // named hooks.
        return "ServletV5";
    }
}
