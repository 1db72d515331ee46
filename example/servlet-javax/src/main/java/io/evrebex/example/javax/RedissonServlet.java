package io.evrebex.example.javax;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.redisson.Redisson;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * A Redisson RMapCache "example-prices" on the redis-server at 127.0.0.1, port from -Dredis.port
 * (6379 when unset).
 * <ul>
 * <li>GET /redisson?key=K: the value under K ("none" when absent).</li>
 * <li>POST /redisson?key=K&amp;value=V: puts V under K and answers the previous value.</li>
 * </ul>
 */
public class RedissonServlet extends HttpServlet {

    private RedissonClient redisson;

    private RMapCache<String, String> map;

    @Override
    public void init() {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:" + System.getProperty("redis.port", "6379"));
        redisson = Redisson.create(config);
        map = redisson.getMapCache("example-prices", StringCodec.INSTANCE);
    }

    @Override
    public void destroy() {
        redisson.shutdown();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String value = map.get(req.getParameter("key"));
        resp.setContentType("text/plain");
        resp.getWriter().print(value != null ? value : "none");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String previous = map.put(req.getParameter("key"), req.getParameter("value"));
        resp.setContentType("text/plain");
        resp.getWriter().print(previous != null ? previous : "none");
    }
}
