package io.evrebex.example.javax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /hold?mb=N: a memory load. Keeps N MB of heap reachable (in place of what it kept before);
 * N = 0 lets it go and runs a full GC. Answers "held N MB".
 */
public class HoldServlet extends HttpServlet {

    private static final int CHUNK = 256 * 1024;

    private static volatile List<byte[]> held = new ArrayList<>();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int mb = Integer.parseInt(req.getParameter("mb"));
        held = new ArrayList<>();
        List<byte[]> chunks = new ArrayList<>();
        for (long bytes = 0; bytes < mb * 1024L * 1024L; bytes += CHUNK) {
            chunks.add(new byte[CHUNK]);
        }
        held = chunks;
        if (mb == 0) {
            System.gc();
        }
        resp.setContentType("text/plain");
        resp.getWriter().print("held " + mb + " MB");
    }
}
