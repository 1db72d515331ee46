package io.evrebex.inst.cmis.dao;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.Map;

/**
 * Extractor for DAO query results.
 */
public class DaoResultExtractor {

    private final String methodName;
    private final Object[] args;

    public DaoResultExtractor(String methodName, Object[] args) {
        this.methodName = methodName;
        this.args = args;
    }

    /**
     * Record the result into mocker.
     * A null result is not recorded.
     */
    public void record(Object result) {
        if (result == null) {
            return;
        }
        Mocker mocker = makeMocker();
        mocker.getTargetResponse().setBody(Serializer.serializeWithType(result));
        mocker.getTargetResponse().setType(TypeUtil.getName(result));
        MockUtils.recordMocker(mocker);
    }

    /**
     * Replay result from mocker.
     * Returns null if no matched mocker found or skipMock is set.
     */
    public Object replay() {
        Object mockResult = MockUtils.replayBody(makeMocker(), MockStrategyEnum.STRICT_MATCH, true);
        if (mockResult instanceof Map && "true".equals(((Map<?, ?>) mockResult).get("skipMock"))) {
            return null;
        }
        return mockResult;
    }

    /**
     * Build the base mocker used for both record and replay.
     */
    private Mocker makeMocker() {
        Mocker mocker = MockUtils.create(MockCategoryType.SESSION_DATA, methodName);
        mocker.setNeedMerge(false);
        final String requestBody = Serializer.serialize(args, null);
        mocker.getTargetRequest().setBody(requestBody);
        return mocker;
    }
}
