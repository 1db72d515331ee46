package io.evrebex.example.support;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The upstream the relay endpoint calls: a small HTTP server on 127.0.0.1 that answers every GET
 * with a fixed status and body, which can be changed while it runs, or stopped.
 *
 * <p>java -cp example/test-support/target/classes io.evrebex.example.support.Upstream 8091 200 '{"price":42}'
 */
public class Upstream {
    private final HttpServer server;
    private volatile int status;
    private volatile String body;

    private Upstream(HttpServer server, int status, String body) {
        this.server = server;
        this.status = status;
        this.body = body;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 200,
                args.length > 2 ? args[2] : "{\"price\":42}");
    }

    /**
     * Answers "body" for every request; "{q}" in the body is replaced by the query parameter q.
     */
    public static Upstream start(int port, int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Upstream upstream = new Upstream(server, status, body);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String q = query != null && query.startsWith("q=") ? java.net.URLDecoder.decode(query.substring(2), "UTF-8") : "";
            byte[] answer = upstream.body.replace("{q}", q).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(upstream.status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("[upstream] listening on 127.0.0.1:" + server.getAddress().getPort()
                + ", answers " + status + " " + body);
        return upstream;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public void stop() {
        server.stop(0);
    }
}
