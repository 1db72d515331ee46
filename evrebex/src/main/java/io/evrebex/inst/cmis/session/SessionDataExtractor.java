package io.evrebex.inst.cmis.session;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.Map;

/**
 * Extractor for SessionData
 */
public class SessionDataExtractor {

    private final String dataName;

    public SessionDataExtractor(String dataName) {
        this.dataName = dataName;
    }

    /**
     * Record the result into mocker.
     */
    public void record(Object result) {
        if (result == null) {
            return;
        }

        Mocker mocker = makeMocker();
        mocker.getTargetResponse().setBody(Serializer.serializeWithType(result));
        mocker.getTargetResponse().setType(TypeUtil.getName(result));

        // Trigger record after setting response
        MockUtils.recordMocker(mocker);
    }

    /**
     * Replay result from mocker.
     * Returns null if no result found or skipMock is set.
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
        Mocker mocker = MockUtils.create(MockCategoryType.SESSION_DATA, dataName);
        mocker.setNeedMerge(false);
        return mocker;
    }
}
