package io.evrebex.inst.runtime;

import io.evrebex.inst.runtime.request.RequestHandler;
import io.evrebex.inst.runtime.request.RequestHandlerManager;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Every handler of a name is called, in the order ServiceLoader lists them (test resources
 * META-INF/services); a handler of another name is not.
 */
class RequestHandlerManagerTest {

    static final List<String> CALLS = new ArrayList<>();

    public static class First implements RequestHandler<Object, Object> {
        public String name() {
            return "TestEntry";
        }

        public void preHandle(Object request) {
            CALLS.add("first.pre");
        }

        public void handleAfterCreateContext(Object request) {
            CALLS.add("first.after");
        }

        public void postHandle(Object request, Object response) {
            CALLS.add("first.post");
        }
    }

    public static class Second extends First {
        public void preHandle(Object request) {
            CALLS.add("second.pre");
        }

        public void handleAfterCreateContext(Object request) {
            CALLS.add("second.after");
        }

        public void postHandle(Object request, Object response) {
            CALLS.add("second.post");
        }
    }

    public static class Other extends First {
        public String name() {
            return "OtherEntry";
        }
    }

    @Test
    void callsEveryHandlerOfTheNameInOrder() {
        RequestHandlerManager.preHandle("req", "TestEntry");
        RequestHandlerManager.handleAfterCreateContext("req", "TestEntry");
        RequestHandlerManager.postHandle("req", "resp", "TestEntry");
        assertEquals(Arrays.asList("first.pre", "second.pre", "first.after", "second.after",
                "first.post", "second.post"), CALLS);
    }
}
