package io.evrebex.example.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts sp-server in this JVM on the port the agent was given (-Dsp.api.url), and
 * plain HTTP calls for the tests.
 */
public final class SpStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static boolean started;

    private SpStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            io.evrebex.stubs.sp.SpServer.main(new String[]{System.getProperty("sp.port")});
            started = true;
        }
    }

    public static String spUrl(String path) {
        return "http://127.0.0.1:" + System.getProperty("sp.port") + path;
    }

    /**
     * The mockers saved under traceId, waiting up to 10 s for at least count of them (they are
     * sent from a buffer).
     */
    public static List<JsonNode> mockers(String traceId, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        List<JsonNode> list = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            list.clear();
            MAPPER.readTree(call("GET", spUrl("/api/storage/mockers?traceId=" + traceId), null, null).body)
                    .forEach(list::add);
            if (list.size() >= count) {
                break;
            }
            Thread.sleep(200);
        }
        return list;
    }

    /**
     * An HTTP call; headers may be null.
     */
    public static Response call(String method, String url, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new Response(status, out.toString("UTF-8"), connection.getHeaderFields());
    }

    public static final class Response {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Response(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }
}
