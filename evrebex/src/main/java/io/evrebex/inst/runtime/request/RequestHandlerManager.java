package io.evrebex.inst.runtime.request;

import io.evrebex.inst.runtime.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Calls the RequestHandlers of an entry, in the order ServiceLoader finds them. Handlers are
 * grouped by name, and every handler of the name is called.
 */
public class RequestHandlerManager {

    private static final Map<String, List<RequestHandler<Object, Object>>> HANDLERS = load();

    private RequestHandlerManager() {
    }

    public static void preHandle(Object request, String name) {
        for (RequestHandler<Object, Object> handler : handlers(name)) {
            handler.preHandle(request);
        }
    }

    public static void handleAfterCreateContext(Object request, String name) {
        for (RequestHandler<Object, Object> handler : handlers(name)) {
            handler.handleAfterCreateContext(request);
        }
    }

    public static void postHandle(Object request, Object response, String name) {
        for (RequestHandler<Object, Object> handler : handlers(name)) {
            handler.postHandle(request, response);
        }
    }

    private static List<RequestHandler<Object, Object>> handlers(String name) {
        List<RequestHandler<Object, Object>> handlers = name == null ? null : HANDLERS.get(name);
        return handlers != null ? handlers : Collections.<RequestHandler<Object, Object>>emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<RequestHandler<Object, Object>>> load() {
        Map<String, List<RequestHandler<Object, Object>>> handlers = new HashMap<>();
        Iterator<RequestHandler> iterator =
                ServiceLoader.load(RequestHandler.class, RequestHandler.class.getClassLoader()).iterator();
        while (iterator.hasNext()) {
            try {
                RequestHandler<Object, Object> handler = iterator.next();
                List<RequestHandler<Object, Object>> named = handlers.get(handler.name());
                if (named == null) {
                    named = new ArrayList<>();
                    handlers.put(handler.name(), named);
                }
                named.add(handler);
            } catch (Throwable t) {
                // A handler whose classes are missing (e.g. a javax handler in a jakarta
                // application) is skipped; the others are still called.
                LogManager.warn("RequestHandlerManager.load", t);
            }
        }
        return handlers;
    }
}
