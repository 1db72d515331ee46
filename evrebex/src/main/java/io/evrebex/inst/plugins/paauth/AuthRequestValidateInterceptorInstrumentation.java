/*
 * Records and replays the boolean result of a public three-argument preHandle on three exactly
 * named interceptor classes. The enter advice runs first and builds a DynamicClassExtractor
 * whenever a context exists. In replay it looks up a recorded result and, if that result is
 * non-null, returns true so the real method body is skipped. The exit advice runs afterwards, even
 * when the body was skipped or threw an Exception. It writes any replayed value into the return
 * and records the response when recording is needed. The two advice methods share extractor and
 * mockResult through Advice.Local slots, so only values set in onEnter reach onExit.
 */
package io.evrebex.inst.plugins.paauth;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.dynamic.common.DynamicClassExtractor;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

public class AuthRequestValidateInterceptorInstrumentation extends TypeInstrumentation {

    /**
     * Exact fully qualified names, read both by typeMatcher and by the runtime check in onEnter.
     */
    public static final List<String> TARGET_CLASSES = Arrays.asList(
            "com.pingan.pfs.base.web.interceptor.PfsInitInterceptor",
            "com.example.interceptor.AuthInterceptor",
            "com.palic.egis.common.web.util.SessionInterceptor"
    );

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Compares whole names only, so a subclass of one of these classes is not matched itself.
        return typeDesc -> TARGET_CLASSES.contains(typeDesc.getName());
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // The advice is named by the binary-name string with "$ValidateRequestAdvice", so renaming
        // the nested class without changing this string leaves the advice unresolved.
        return Collections.singletonList(
                new MethodInstrumentation(
                        ElementMatchers.isMethod()
                                .and(ElementMatchers.named("preHandle"))
                                .and(ElementMatchers.takesArguments(3))
                                .and(ElementMatchers.isPublic()),
                        getClass().getName() + "$ValidateRequestAdvice"
                )
        );
    }

    public static class ValidateRequestAdvice {

        /**
         * With OnNonDefaultValue, returning true (the non-default boolean) skips the original
         * body. suppress swallows any Throwable thrown in this advice; the advice then yields
         * false and the body runs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This Object self,
                                     @Advice.Local("extractor") DynamicClassExtractor extractor,
                                     @Advice.Local("mockResult") MockResult mockResult) {
            SpContext context = ContextManager.currentContext();
            if (context == null) {
                return false;
            }

            // The runtime class is used, so a subclass instance calling an inherited preHandle
            // fails the check below and the call runs untouched with no extractor.
            String className = self.getClass().getName();
            if (!TARGET_CLASSES.contains(className)) {
                return false;
            }

            extractor = new DynamicClassExtractor(
                    className,
                    "preHandle",
                    null,
                    "java.lang.Boolean"
            );

            // Outside replay the extractor stays set and false is returned, so the real preHandle
            // runs and onExit may record its result.
            if (context.isReplay()) {
                mockResult = extractor.replay();
                // 录制结果非 null 时跳过 preHandle
                if (mockResult != null && mockResult.getResult() != null) {
                    AuthRequestValidateLogger.logSkipPreHandle(mockResult.getResult());
                    // The body is skipped here; onExit still runs and turns the recorded value
                    // into the return.
                    return true;
                }
                if (mockResult != null && mockResult.getResult() == null) {
                    AuthRequestValidateLogger.logNullResult();
                } else {
                    AuthRequestValidateLogger.logNoRecord();
                }
                // A null result or no record at all both fall through to the real preHandle.
                return false;
            }

            return false;
        }

        /**
         * onThrowable = Exception.class makes exit run after an Exception too; response then holds
         * its default false.
         */
        @Advice.OnMethodExit(onThrowable = Exception.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Local("extractor") DynamicClassExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Return(readOnly = false) boolean response,
                @Advice.Thrown Throwable throwable) {
            if (mockResult != null && mockResult.getResult() != null) {
                // Parsed through toString, so Boolean.TRUE or the string "true" (any case) gives
                // true, and any other text, such as "yes", gives false.
                response = Boolean.parseBoolean(mockResult.getResult().toString());
                AuthRequestValidateLogger.logExitResponse(response);
            }

            // The throwable check keeps a failed call, whose response is only the default false,
            // from being recorded.
            if (ContextManager.needRecord() && extractor != null && throwable == null) {
                extractor.recordResponse(response);
            }
        }
    }

    /**
     * Fixed-title log helpers, one for each replay branch and one for the exit overwrite.
     */
    public static final class AuthRequestValidateLogger {
        private static final String TITLE = "AuthRequestValidate";

        public static void logSkipPreHandle(Object result) {
            LogManager.info(TITLE, "[AuthRequestValidateInterceptor] 回放: 跳过 preHandle，使用录制结果 " + result);
        }

        public static void logNullResult() {
            LogManager.info(TITLE, "[AuthRequestValidateInterceptor] 回放: 录制结果 result 为 null，不跳过 preHandle");
        }

        public static void logNoRecord() {
            LogManager.info(TITLE, "[AuthRequestValidateInterceptor] 回放: 无录制数据，不跳过 preHandle");
        }

        public static void logExitResponse(boolean response) {
            LogManager.info(TITLE, "[AuthRequestValidateInterceptor] preHandle 已跳过，回放返回值: " + response);
        }
    }
}
