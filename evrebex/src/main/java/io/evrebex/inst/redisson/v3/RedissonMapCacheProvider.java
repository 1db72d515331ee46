package io.evrebex.inst.redisson.v3;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.redis.common.RedisKeyUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import org.redisson.api.RFuture;
import org.redisson.misc.CompletableFutureWrapper;

/**
 * Records and replays the RedissonMapCache operations. A call is one REDIS mocker: the operation
 * is the command label, the request body the map name and the key, the server an attribute (it
 * differs between the recording and the replaying environment). Public: the advices that call it
 * are inlined into RedissonMapCache.
 */
public class RedissonMapCacheProvider {

    private static final String CLUSTER_NAME = "clusterName";

    private RedissonMapCacheProvider() {
    }

    /**
     * Replay: the recorded result, or null when nothing was recorded (the real call runs).
     * Record: enters the collect guard, so an operation calling another one is recorded once.
     */
    public static MockResult methodOnEnter(String uri, String cmd, String mapName, String key) {
        if (ContextManager.needReplay()) {
            Mocker responseMocker = MockUtils.replayMocker(makeMocker(uri, cmd, mapName, key));
            if (responseMocker == null) {
                return null;
            }
            Object value = MockUtils.replayBodyFromMocker(responseMocker, null, false);
            return MockResult.success(IgnoreUtils.ignoreMockResult("redis", cmd, mapName), value);
        }
        if (ContextManager.needRecord()) {
            RepeatedCollectManager.enter();
        }
        return null;
    }

    /**
     * Replay hit: a completed future with the recorded value (or failed with the recorded
     * throwable) instead of the real one. Record: the real future, whose outcome is recorded when
     * it completes; the mocker is made here, on the caller's thread, which knows the case.
     */
    @SuppressWarnings("unchecked")
    public static <T> RFuture<T> methodOnExit(String uri, String cmd, String mapName, String key,
            RFuture<T> result, MockResult mock) {
        if (mock != null && mock.notIgnoreMockResult()) {
            if (mock.getThrowable() != null) {
                return new CompletableFutureWrapper<>(mock.getThrowable());
            }
            return new CompletableFutureWrapper<>((T) mock.getResult());
        }
        if (ContextManager.needRecord() && RepeatedCollectManager.exitAndValidate() && result != null) {
            Mocker mocker = makeMocker(uri, cmd, mapName, key);
            result.whenComplete((value, throwable) -> {
                Object response = throwable != null ? throwable : value;
                mocker.getTargetResponse().setBody(Serializer.serialize(response));
                mocker.getTargetResponse().setType(TypeUtil.getName(response));
                MockUtils.recordMocker(mocker);
            });
        }
        return result;
    }

    private static Mocker makeMocker(String uri, String cmd, String mapName, String key) {
        Mocker mocker = MockUtils.create(MockCategoryType.REDIS, cmd);
        mocker.getTargetRequest().setBody(RedisKeyUtil.generate(mapName, key));
        mocker.getTargetRequest().setType(String.class.getName());
        mocker.getTargetRequest().setAttribute(CLUSTER_NAME, uri);
        return mocker;
    }
}
