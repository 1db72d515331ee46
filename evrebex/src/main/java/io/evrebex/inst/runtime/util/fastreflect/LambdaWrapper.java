package io.evrebex.inst.runtime.util.fastreflect;

import java.lang.reflect.Method;

/**
 * The functional interfaces a method handle is wrapped into for fast calls: the "set" family
 * returns nothing (0 to 6 arguments), the "get" family returns a value (0 to 6 arguments).
 * {@link Factory} holds their single abstract methods.
 */
public interface LambdaWrapper {

    interface Set {
        void set();
    }

    interface Consumer1 {
        void accept(Object a1);
    }

    interface Consumer2 {
        void accept(Object a1, Object a2);
    }

    interface Consumer3 {
        void accept(Object a1, Object a2, Object a3);
    }

    interface Consumer4 {
        void accept(Object a1, Object a2, Object a3, Object a4);
    }

    interface Consumer5 {
        void accept(Object a1, Object a2, Object a3, Object a4, Object a5);
    }

    interface Consumer6 {
        void accept(Object a1, Object a2, Object a3, Object a4, Object a5, Object a6);
    }

    interface Get {
        Object get();
    }

    interface Function1 {
        Object apply(Object a1);
    }

    interface Function2 {
        Object apply(Object a1, Object a2);
    }

    interface Function3 {
        Object apply(Object a1, Object a2, Object a3);
    }

    interface Function4 {
        Object apply(Object a1, Object a2, Object a3, Object a4);
    }

    interface Function5 {
        Object apply(Object a1, Object a2, Object a3, Object a4, Object a5);
    }

    interface Function6 {
        Object apply(Object a1, Object a2, Object a3, Object a4, Object a5, Object a6);
    }

    /**
     * The wrapper methods, one per arity and kind.
     */
    final class Factory {

        public static final Method SET = method(Set.class);
        public static final Method CONSUMER_ARGS_1 = method(Consumer1.class);
        public static final Method CONSUMER_ARGS_2 = method(Consumer2.class);
        public static final Method CONSUMER_ARGS_3 = method(Consumer3.class);
        public static final Method CONSUMER_ARGS_4 = method(Consumer4.class);
        public static final Method CONSUMER_ARGS_5 = method(Consumer5.class);
        public static final Method CONSUMER_ARGS_6 = method(Consumer6.class);

        public static final Method GET = method(Get.class);
        public static final Method FUNCTION_ARGS_1 = method(Function1.class);
        public static final Method FUNCTION_ARGS_2 = method(Function2.class);
        public static final Method FUNCTION_ARGS_3 = method(Function3.class);
        public static final Method FUNCTION_ARGS_4 = method(Function4.class);
        public static final Method FUNCTION_ARGS_5 = method(Function5.class);
        public static final Method FUNCTION_ARGS_6 = method(Function6.class);

        private Factory() {
        }

        /**
         * Each wrapper interface declares exactly one method.
         */
        private static Method method(Class<?> wrapper) {
            return wrapper.getDeclaredMethods()[0];
        }
    }
}
