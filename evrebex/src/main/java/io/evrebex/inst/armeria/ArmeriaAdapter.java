package io.evrebex.inst.armeria;

import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AsciiString;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for Armeria request handling.
 */
public class ArmeriaAdapter {

    private final ServiceRequestContext ctx;
    private final HttpRequest req;

    /**
     * Private; instances come from of(), which wraps the pair without checking either for null.
     */
    private ArmeriaAdapter(ServiceRequestContext ctx, HttpRequest req) {
        this.ctx = ctx;
        this.req = req;
    }

    public static ArmeriaAdapter of(ServiceRequestContext ctx, HttpRequest req) {
        return new ArmeriaAdapter(ctx, req);
    }

    /**
     * Fetches HttpRequest Pattern.
     *
     * @return HttpRequest Pattern, eg: /user/login
     */
    public String getPattern() {
        // A failure reading the route, or a null or empty pattern, falls back to the request path.
        try {
            String pattern = this.ctx.config().route().patternString();
            if (pattern != null && !pattern.isEmpty()) {
                return pattern;
            }
        } catch (Throwable ignore) {
            // fall through to requestPath
        }
        return this.getRequestPath();
    }

    /**
     * Fetches HttpRequest Path.
     *
     * @return HttpRequest Path, eg: /user/login
     */
    public String getRequestPath() {
        // Prefer the context path, falling back to the request path
        try {
            // req.path() is used only if ctx.path() throws, not when it returns null or empty.
            return this.ctx.path();
        } catch (Throwable ignore) {
            return this.req.path();
        }
    }
    
    /**
     * Fetches HttpRequest Method.
     *
     * @return HttpRequest Method
     */
    public String getMethod() {
        return this.req.method().name();
    }

    /**
     * Fetches HttpRequest Headers, without pseudoheaders.
     *
     * @return HttpRequest Headers
     */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        RequestHeaders rh = this.req.headers();
        if (rh != null) {
            // Repeated header names collapse to one entry, which keeps the last value seen.
            for (Map.Entry<AsciiString, String> e : rh) {
                String name = e.getKey().toString();
                // skip pseudo headers like :authority, :method, :path, :scheme
                if (name.startsWith(":")) {
                    continue;
                }
                headers.put(name, e.getValue());
            }
        }
        return headers;
    }

    /**
     * Fetches specified HttpRequest Header.
     *
     * @param name Request Header name
     * @return HttpRequest Header or null if absent
     */
    public String getRequestHeader(String name) {
        return this.req.headers().get(name);
    }
}
