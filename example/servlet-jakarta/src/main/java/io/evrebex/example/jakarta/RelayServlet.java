package io.evrebex.example.jakarta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * POST /relay: sends the request body as query parameter q to the upstream
 * (-Dexample.upstream.url, default http://127.0.0.1:8091/quote) with HttpURLConnection and answers
 * with the upstream's status and body. An upstream error status gives 502 with the upstream's
 * error body; a failed call gives 502 with the failure.
 */
public class RelayServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String input = new String(read(req.getInputStream()), StandardCharsets.UTF_8);
        String upstream = System.getProperty("example.upstream.url", "http://127.0.0.1:8091/quote");
        HttpURLConnection connection = (HttpURLConnection) new URL(upstream + "?q="
                + URLEncoder.encode(input, "UTF-8")).openConnection();
        String answer;
        int status;
        try {
            try {
                answer = new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
                status = 200;
            } catch (IOException e) {
                InputStream error = connection.getErrorStream();
                if (error == null) {
                    throw e;
                }
                answer = new String(read(error), StandardCharsets.UTF_8);
                status = 502;
            }
            answer = "upstream " + connection.getResponseCode() + ": " + answer;
        } catch (IOException e) {
            answer = "upstream failed: " + e.getMessage();
            status = 502;
        }
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(answer);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
