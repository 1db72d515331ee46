package io.evrebex.inst.dynamic.common;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;

/**
 * Records and replays the result of one call of a user class method as a DYNAMIC_CLASS mocker
 * (operation className.methodName). The arguments, serialized, are the request body; the result
 * is the response, read back as returnTypeName.
 */
public class DynamicClassExtractor {

    private final String className;
    private final String methodName;
    private final String serializedArgs;
    private final String returnTypeName;
    private final long startMs;

    public DynamicClassExtractor(String className, String methodName, Object[] args, String returnTypeName) {
        this.className = className;
        this.methodName = methodName;
        this.serializedArgs = args == null ? null : Serializer.serialize(args);
        this.returnTypeName = returnTypeName;
        this.startMs = System.currentTimeMillis();
    }

    /**
     * The recorded result, or null on a miss.
     */
    public MockResult replay() {
        Mocker responseMocker = MockUtils.replayMocker(makeMocker(), MockStrategyEnum.FIND_LAST);
        if (!MockUtils.checkResponseMocker(responseMocker)) {
            return null;
        }
        Mocker.Target response = responseMocker.getTargetResponse();
        String type = response.getType() != null ? response.getType() : returnTypeName;
        return MockResult.success(false, Serializer.deserialize(response.getBody(), type));
    }

    public void recordResponse(Object response) {
        Mocker mocker = makeMocker();
        mocker.getTargetResponse().setBody(Serializer.serialize(response));
        mocker.getTargetResponse().setType(response != null ? response.getClass().getName() : returnTypeName);
        MockUtils.markSpanStart(mocker, startMs);
        MockUtils.recordMocker(mocker);
    }

    private Mocker makeMocker() {
        Mocker mocker = MockUtils.createUserDynamic(className, methodName);
        mocker.getTargetRequest().setBody(serializedArgs);
        return mocker;
    }
}
