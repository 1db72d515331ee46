package io.evrebex.inst.plugins.snsagree;

import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * 录制/回放 Agree 平台方法的返回值（ID、随机数、时间、负载均衡选择等）。
 *
 * <p>Shared by all six Agree instrumentations; works on static, instance and void methods. A
 * mocker (DYNAMIC_CLASS, operation type.method) holds the serialized arguments as request and the
 * return value as response. In replay a recorded non-null value is returned and the method is
 * skipped; a miss or a recorded null runs the method.
 */
public class AgreeMethodAdvice {

    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
    public static Object onEnter(
            @Advice.Origin("#t") String typeName,
            @Advice.Origin("#m") String methodName,
            @Advice.AllArguments Object[] args,
            @Advice.Local("spanStartMs") long spanStartMs) {
        spanStartMs = System.currentTimeMillis();
        if (ContextManager.needRecord()) {
            RepeatedCollectManager.enter();
        }
        if (!ContextManager.needReplay()) {
            return null;
        }
        Mocker mocker = makeMocker(typeName, methodName, args);
        // The n-th call of a case gets the n-th recorded value, then the last one again.
        Mocker replayed = MockUtils.replayMocker(mocker, MockStrategyEnum.FIND_LAST);
        if (!MockUtils.checkResponseMocker(replayed)) {
            return null;
        }
        return Serializer.deserialize(replayed.getTargetResponse().getBody(), replayed.getTargetResponse().getType());
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(
            @Advice.Origin("#t") String typeName,
            @Advice.Origin("#m") String methodName,
            @Advice.AllArguments Object[] args,
            @Advice.Enter Object mockResult,
            @Advice.Local("spanStartMs") long spanStartMs,
            @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object returnValue) {
        if (mockResult != null) {
            returnValue = mockResult;
            return;
        }
        if (!ContextManager.needRecord() || !RepeatedCollectManager.exitAndValidate()) {
            return;
        }
        try {
            Mocker mocker = makeMocker(typeName, methodName, args);
            mocker.getTargetResponse().setBody(Serializer.serialize(returnValue));
            mocker.getTargetResponse().setType(TypeUtil.getName(returnValue));
            MockUtils.markSpanStart(mocker, spanStartMs);
            MockUtils.recordMocker(mocker);
        } catch (Throwable e) {
            LogManager.warn("agree.record", e);
        }
    }

    public static Mocker makeMocker(String typeName, String methodName, Object[] args) {
        Mocker mocker = MockUtils.createUserDynamic(typeName, methodName);
        if (args != null && args.length > 0) {
            mocker.getTargetRequest().setBody(Serializer.serialize(args));
        }
        return mocker;
    }
}
