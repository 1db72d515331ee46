package io.evrebex.inst.dsr.icbc;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * DSR 网关连接切面
 * <p>
 * 拦截 DsrGateConnection.sendAndReceive(DsrMessage)：录制时保存发送报文和应答报文，
 * 回放时以录制的应答报文代替网关调用。交易名和省份由 CmisOperationDsrInstrumentation 放入 DsrContextHolder。
 */
public class DsrGateConnectionInstrumentation extends TypeInstrumentation {

    private static final String DSR_MESSAGE = "com.icbc.cte.services.dsr.base.DsrMessage";

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("com.icbc.cte.services.dsr.base.DsrGateConnection");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        ElementMatcher<MethodDescription> matcher = named("sendAndReceive")
                .and(isPublic())
                .and(takesArguments(1))
                .and(takesArgument(0, named(DSR_MESSAGE)));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, SendAndReceiveAdvice.class.getName()));
    }

    public static class SendAndReceiveAdvice {

        /**
         * A non-null result (a recorded answer or failure) skips the gateway call.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static MockResult onEnter(
                @Advice.Argument(0) Object message,
                @Advice.Local("extractor") DsrExtractor extractor) {
            if (!ContextManager.needRecordOrReplay()) {
                // 无录制/回放上下文：丢弃线程上残留的 DSR 上下文
                DsrContextHolder.clearAll();
                return null;
            }
            DsrContextHolder.setSendMessage(DsrReflectUtil.getMessageContent(message));
            // 回放时按发送报文的类创建应答报文
            DsrContextHolder.setMessageClass(message.getClass());
            extractor = new DsrExtractor(DsrContextHolder.getSendMessage());
            if (ContextManager.needReplay()) {
                MockResult mockResult = extractor.replay();
                if (mockResult.getResult() != null || mockResult.getThrowable() != null) {
                    return mockResult;
                }
            }
            return null;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Enter MockResult mockResult,
                @Advice.Local("extractor") DsrExtractor extractor,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object response,
                @Advice.Thrown(readOnly = false) Throwable throwable) {
            if (mockResult != null) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    response = mockResult.getResult();
                }
            } else if (extractor != null && ContextManager.needRecord()) {
                extractor.record(response, throwable);
            }
            DsrContextHolder.clear();
        }
    }
}
