package com.apusic.web.container;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the Apusic container's servlet holder (com.apusic.web.container.ServletComponent),
 * which cannot be had here: one deployed servlet, which service calls.
 */
public class ServletComponent {

    private final Servlet servlet;

    public ServletComponent(Servlet servlet) {
        this.servlet = servlet;
    }

    public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        servlet.service(request, response);
    }
}
