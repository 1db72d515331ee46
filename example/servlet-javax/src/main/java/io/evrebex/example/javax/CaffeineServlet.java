package io.evrebex.example.javax;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Caffeine caches keyed by the request's key. A load gives "key#n", n counting the loads, so a
 * value shows which load made it.
 * <ul>
 * <li>GET /caffeine/sync?key=K: a LoadingCache get.</li>
 * <li>GET /caffeine/async?key=K: an AsyncCache, "hit V" when getIfPresent finds K, else "miss V"
 * after get(K, loader).</li>
 * <li>POST /caffeine/clear: empties both caches.</li>
 * </ul>
 */
public class CaffeineServlet extends HttpServlet {

    private static final AtomicInteger LOADS = new AtomicInteger();

    private static final LoadingCache<String, String> SYNC = Caffeine.newBuilder()
            .maximumSize(1000)
            .build(key -> load(key));

    private static final AsyncCache<String, String> ASYNC = Caffeine.newBuilder()
            .maximumSize(1000)
            .buildAsync();

    private static String load(String key) {
        return key + "#" + LOADS.incrementAndGet();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = req.getParameter("key");
        String answer;
        if ("/sync".equals(req.getPathInfo())) {
            answer = SYNC.get(key);
        } else if ("/async".equals(req.getPathInfo())) {
            CompletableFuture<String> cached = ASYNC.getIfPresent(key);
            answer = cached != null ? "hit " + cached.join() : "miss " + ASYNC.get(key, CaffeineServlet::load).join();
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/plain");
        resp.getWriter().print(answer);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"/clear".equals(req.getPathInfo())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        SYNC.invalidateAll();
        ASYNC.synchronous().invalidateAll();
        resp.setContentType("text/plain");
        resp.getWriter().print("cleared");
    }
}
