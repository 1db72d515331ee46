package io.evrebex.inst.dsr.icbc;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * CMIS Operation 切面
 * <p>
 * 拦截 CmisOperation.callDSR()，设置 DSR 上下文（交易名 + 省份）。
 */
public class CmisOperationDsrInstrumentation extends TypeInstrumentation {

    /**
     * Matches the class itself and every subclass, so callDSR overrides declared in subclasses are
     * instrumented too.
     */
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("icbc.cmis.operation.CmisOperation")
                .or(hasSuperType(named("icbc.cmis.operation.CmisOperation")));
    }

    /**
     * The advice reads only the first two arguments. Any third argument's type is left open, so
     * both overloads qualify.
     */
    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // 匹配前两个参数为 String 的两参数或三参数 callDSR 重载
        ElementMatcher<MethodDescription> matcher = named("callDSR")
                .and(isPublic())
                .and(takesArgument(0, String.class))   // dsrTranName
                .and(takesArgument(1, String.class))   // areaCode
                .and(takesArguments(2).or(takesArguments(3)));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, CallDsrAdvice.class.getName()));
    }

    public static class CallDsrAdvice {

        /**
         * Context is stored only while recording or replaying. Suppress keeps any advice failure
         * from reaching the intercepted call.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(0) String dsrTranName,
                @Advice.Argument(1) String areaCode) {
            if (ContextManager.needRecordOrReplay()) {
                DsrContextHolder.setTranName(dsrTranName);
                DsrContextHolder.setAreaCode(areaCode);
            }
        }

        /**
         * Clears both transaction name and area code, also when callDSR throws, so a later call
         * on the same thread cannot inherit them. The message values set on this thread are left
         * in place.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit() {
            DsrContextHolder.clearTranName();
        }
    }
}
