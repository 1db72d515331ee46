package com.apusic.web.container;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the Apusic web container (com.apusic.web.container.WebContainer), which cannot be
 * had here: a small servlet container on the JDK HTTP server. It turns each HTTP exchange into a
 * Request and a Response, runs the deployed filters in order and then the servlet deployed for the
 * path (the longest matching prefix), and sends the Response back.
 */
public class WebContainer {

    private final List<Filter> filters = new ArrayList<>();
    private final Map<String, ServletComponent> servlets = new TreeMap<>();
    private HttpServer server;

    public WebContainer addFilter(Filter filter) throws ServletException {
        filter.init(null);
        filters.add(filter);
        return this;
    }

    public WebContainer addServlet(String pathPrefix, Servlet servlet) throws ServletException {
        servlet.init(null);
        servlets.put(pathPrefix, new ServletComponent(servlet));
        return this;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), readAll(exchange.getRequestBody()),
                exchange.getRemoteAddress().getAddress().getHostAddress(), getPort());
        Response response = new Response();
        try {
            invoke(request, response);
        } catch (Exception e) {
            response.reset();
            response.sendError(500, String.valueOf(e));
        }
        byte[] body = response.body();
        response.headerMap().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void invoke(Request request, Response response) throws IOException, ServletException {
        ServletComponent target = null;
        for (Map.Entry<String, ServletComponent> entry : servlets.entrySet()) {
            if (request.getRequestURI().startsWith(entry.getKey())) {
                target = entry.getValue();
            }
        }
        if (target == null) {
            response.sendError(404, "no servlet for " + request.getRequestURI());
            return;
        }
        new Chain(target).doFilter(request, response);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The filters in order, then the servlet.
     */
    private final class Chain implements FilterChain {
        private final ServletComponent target;
        private int next;

        Chain(ServletComponent target) {
            this.target = target;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            if (next < filters.size()) {
                filters.get(next++).doFilter(request, response, this);
            } else {
                target.service(request, response);
            }
        }
    }
}
