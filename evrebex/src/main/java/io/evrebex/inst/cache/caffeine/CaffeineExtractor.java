/*
 * Builds and looks up CAFFEINE-category mocks for a single cache call, identified by cache name,
 * method name and key. makeMocker serializes the key, wrapped in CaffeineCacheKey, as the request
 * and the response as the body, and adds a sp.cache.hit attribute. record hands such a mock to
 * MockUtils. The replay methods pass one with a null response as a probe, take the last match, and
 * sort it into absent, miss, empty hit or hit with a body. unwrapFutureForRecord turns an async
 * result into the value to record, and the small final classes carry each outcome back to the
 * caller.
 */
package io.evrebex.inst.cache.caffeine;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.util.CollectionUtil;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.IgnoreUtils;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Caffeine cache extractor for recording and replaying cache operations
 */
public class CaffeineExtractor {

    /**
     * Joined with methodName as "cacheName.methodName", which is the operation name of every mock
     * built here.
     */
    private final String cacheName;
    private final String methodName;
    /**
     * May be a single key, an Object[] of key and value, or the string "ALL". It is serialized
     * whole, inside CaffeineCacheKey, as the request body.
     */
    private final Object key;

    /**
     * 响应中标记是否命中的属性键。
     * 未命中记为 {@code "false"}，命中记为 {@code "true"}。
     */
    public static final String CACHE_HIT_ATTR = "sp.cache.hit";

    public CaffeineExtractor(String cacheName, String methodName, Object key) {
        this.cacheName = cacheName;
        this.methodName = methodName;
        this.key = key;
    }

    /**
     * 在录制前解包 Future/异常。
     * 阻塞 {@code get()} 最多等待 5 秒，超时、中断或其他失败时跳过本次录制。
     */
    public static RecordDecision unwrapFutureForRecord(Object result, Throwable throwable, String logTag) {
        // A thrown Throwable takes precedence over the result, so the error is what gets recorded.
        if (throwable != null) {
            return RecordDecision.value(throwable);
        }
        // Null and plain values pass through unchanged; only CompletableFuture results are waited
        // on.
        if (!(result instanceof CompletableFuture)) {
            return RecordDecision.value(result);
        }
        try {
            // Blocks the caller for at most 5 seconds. A future completed with value v records v,
            // including null.
            return RecordDecision.value(((CompletableFuture<?>) result).get(5, TimeUnit.SECONDS));
        } catch (TimeoutException te) {
            LogManager.warn(logTag, "caffeine future.get timed out after 5s, skip record");
            return RecordDecision.skip();
        } catch (ExecutionException ee) {
            // Example: a future completed with an IllegalStateException surfaces here as an
            // ExecutionException, and the IllegalStateException itself is recorded. Without a
            // cause, the wrapper is recorded instead.
            Throwable cause = ee.getCause();
            return RecordDecision.value(cause != null ? cause : ee);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that the interrupted get() cleared, so code up the stack
            // still sees the interruption.
            Thread.currentThread().interrupt();
            LogManager.warn(logTag, "caffeine future.get interrupted, skip record");
            return RecordDecision.skip();
        } catch (Throwable t) {
            LogManager.warn(logTag, "caffeine future.get failed, skip record: " + t.getClass().getName());
            return RecordDecision.skip();
        }
    }

    /** {@link #unwrapFutureForRecord} 的结果；{@code skip()} 表示本次录制应完全跳过。 */
    public static final class RecordDecision {
        /**
         * True only for skip(), in which case value is null.
         */
        private final boolean skip;
        private final Object value;

        private RecordDecision(boolean skip, Object value) {
            this.skip = skip;
            this.value = value;
        }

        static RecordDecision value(Object value) {
            return new RecordDecision(false, value);
        }

        static RecordDecision skip() {
            return new RecordDecision(true, null);
        }

        public boolean isSkip() {
            return skip;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Wrapper serialized as the request body of every mock made by makeMocker, whatever the key's
     * type.
     */
    public static class CaffeineCacheKey {
        /**
         * 通用缓存key
         */
        private Object key;

        public CaffeineCacheKey() {
        }

        public CaffeineCacheKey(Object key) {
            this.key = key;
        }

        public Object getKey() {
            return key;
        }

        public void setKey(Object key) {
            this.key = key;
        }
    }

    private String normalizeTypeName(Object response) {
        return TypeUtil.getName(response);
    }

    /**
     * Record a cache response
     * @param response the response value
     */
    public void record(Object response) {
        // Always marks the call as a hit. The advices in CaffeineAsyncInstrumentation call only
        // this overload, so their mocks carry sp.cache.hit=true.
        record(response, true);
    }

    /**
     * Record a cache response including hit/miss marker
     * @param response the response value
     * @param hit indicates if cache was hit
     */
    public void record(Object response, boolean hit) {
        // Every record goes through makeMocker, so recorded mocks and lookup probes share the same
        // request layout.
        MockUtils.recordMocker(makeMocker(response, hit));
    }

    /**
     * 回放LoadingCache的loader，区分miss与loader返回null/hit-null。
     * NONE：无录制用例；MISS：录制为未命中；HIT：返回录制值（可能为null）。
     */
    public LoaderReplay replayLoader() {
        // 此处用makeMocker(null, true)只用于查找。
        Mocker responseMocker = MockUtils.replayMocker(makeMocker(null, true), MockStrategyEnum.FIND_LAST);
        // The miss check runs before the empty-body check, so a mock marked sp.cache.hit=false
        // returns MISS even if its body is empty.
        if (responseMocker == null) {
            // 无录制用例
            return LoaderReplay.none();
        }
        if (isMiss(responseMocker)) {
            return LoaderReplay.miss();
        }
        if (isHitNull(responseMocker)) {
            return LoaderReplay.hit(null);
        }
        Object replayBody = MockUtils.replayBodyFromMocker(responseMocker, makeMocker(null, true), false);
        return LoaderReplay.hit(replayBody);
    }

    /**
     * 录制getAll返回的已命中键值Map
     */
    public void recordMap(Object presentMap) {
        // Always stored as a hit. replayMap never reads the miss marker, so any recorded map is
        // later found.
        MockUtils.recordMocker(makeMocker(presentMap, true));
    }

    /**
     * 回放getAll；无录制用例时返回notFound，录制体为空时返回空Map
     */
    public MapReplay replayMap() {
        Mocker responseMocker = MockUtils.replayMocker(makeMocker(null, true), MockStrategyEnum.FIND_LAST);
        if (responseMocker == null) {
            return MapReplay.notFound();
        }
        // An empty recorded body becomes a new empty HashMap, so callers get a map rather than
        // null.
        if (isHitNull(responseMocker)) {
            return MapReplay.found(new HashMap<>());
        }
        Object body = MockUtils.replayBodyFromMocker(responseMocker, makeMocker(null, true), false);
        return MapReplay.found(body);
    }

    /** getAll回放结果：found=找到录制用例，map为命中键值Map（可能为空Map） */
    public static final class MapReplay {
        private final boolean found;
        private final Object map;

        private MapReplay(boolean found, Object map) {
            this.found = found;
            this.map = map;
        }

        static MapReplay found(Object map) {
            return new MapReplay(true, map);
        }

        static MapReplay notFound() {
            return new MapReplay(false, null);
        }

        public boolean isFound() {
            return found;
        }

        public Object getMap() {
            return map;
        }
    }

    /** LoadingCache.get的回放结果 */
    public static final class LoaderReplay {
        /** HIT：返回 value；MISS：录制为未命中；NONE：无录制用例 */
        public enum Kind { HIT, MISS, NONE }

        private final Kind kind;
        private final Object value;

        private LoaderReplay(Kind kind, Object value) {
            this.kind = kind;
            this.value = value;
        }

        static LoaderReplay hit(Object value) {
            return new LoaderReplay(Kind.HIT, value);
        }

        static LoaderReplay miss() {
            return new LoaderReplay(Kind.MISS, null);
        }

        static LoaderReplay none() {
            return new LoaderReplay(Kind.NONE, null);
        }

        public boolean isHit() {
            return kind == Kind.HIT;
        }

        public boolean isMiss() {
            return kind == Kind.MISS;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Replay a cache operation
     * @return mock result containing the replayed value or null
     */
    public MockResult replay() {
        // Find any matching recorded entry.
        Mocker responseMocker = MockUtils.replayMocker(makeMocker(null, true), MockStrategyEnum.FIND_LAST);
        // A miss passes true in the slot where the code below passes ignoreResult. The async
        // advice then sees notIgnoreMockResult() as false and runs the real method.
        if (responseMocker != null && isMiss(responseMocker)) {
            // If the previous call was an explicit miss (sp.cache.hit=false), return quickly.
            return MockResult.success(true, null);
        }

        boolean ignoreResult = IgnoreUtils.ignoreMockResult("redis", cacheName);
        // An empty body without skipMock or mustMock attributes replays as null, still carrying
        // the ignore flag computed above.
        if (responseMocker != null && isHitNull(responseMocker)) {
            return MockResult.success(ignoreResult, null);
        }
        Object replayBody = MockUtils.replayBodyFromMocker(responseMocker, makeMocker(null, true), false);

        return MockResult.success(ignoreResult, replayBody);
    }

    /**
     * 非加载式读操作的回放：
     * - {@link PureReadReplay#notRecorded()}：无录制用例；
     * - 已录制时返回录制值（响应体为空时为 null）。
     */
    public PureReadReplay replayPureRead() {
        // 此处用 makeMocker(null, true) 只用于查找。
        Mocker responseMocker = MockUtils.replayMocker(makeMocker(null, true), MockStrategyEnum.FIND_LAST);
        // Unlike replay(), this method does not read the sp.cache.hit marker. A recorded miss
        // comes back as a recorded value: its body, or null when the body is empty.
        if (responseMocker == null) {
            return PureReadReplay.notRecorded();
        }
        if (isHitNull(responseMocker)) {
            return PureReadReplay.value(null);
        }
        Object replayBody = MockUtils.replayBodyFromMocker(responseMocker, makeMocker(null, true), false);
        return PureReadReplay.value(replayBody);
    }

    /** {@link #replayPureRead()} 的结果；value 为录制值（可能为 null）。 */
    public static final class PureReadReplay {
        private final boolean recorded;
        private final Object value;

        private PureReadReplay(boolean recorded, Object value) {
            this.recorded = recorded;
            this.value = value;
        }

        static PureReadReplay value(Object v) {
            return new PureReadReplay(true, v);
        }

        static PureReadReplay notRecorded() {
            return new PureReadReplay(false, null);
        }

        public boolean isRecorded() {
            return recorded;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * A null or empty body counts, except when the response has a skipMock or mustMock attribute
     * key; those mocks go on to body decoding.
     */
    private boolean isHitNull(Mocker responseMocker) {
        if (responseMocker.getTargetResponse() == null) {
            return false;
        }
        java.util.Map<String, Object> attrs = responseMocker.getTargetResponse().getAttributes();
        if (attrs != null && (attrs.containsKey("skipMock") || attrs.containsKey("mustMock"))) {
            return false;
        }
        String body = responseMocker.getTargetResponse().getBody();
        return body == null || body.isEmpty();
    }

    private boolean isMiss(Mocker responseMocker) {
        if (responseMocker.getTargetResponse() == null) {
            return false;
        }
        Object hit = responseMocker.getTargetResponse().getAttribute(CACHE_HIT_ATTR);
        // String.valueOf makes Boolean.FALSE and "false" match alike. A missing attribute gives
        // "null" and is not a miss.
        return "false".equals(String.valueOf(hit));
    }

    private Mocker makeMocker(Object response, boolean hit) {
        // Serves both as the record payload and as the replay probe. Lookups pass a null response
        // and hit=true, so on a probe only the operation name and the request fields depend on the
        // call.
        Mocker mocker = MockUtils.create(MockCategoryType.CAFFEINE, cacheName + "." + methodName);
        mocker.setNeedMerge(false);
        mocker.getTargetRequest().setBody(Serializer.serialize(new CaffeineCacheKey(key)));
        mocker.getTargetResponse().setBody(Serializer.serialize(response));
        // 设置返回值的类型
        mocker.getTargetResponse().setType(normalizeTypeName(response));
        mocker.getTargetResponse().setAttribute(CACHE_HIT_ATTR, String.valueOf(hit));
        // 设置请求参数的类型
        mocker.getTargetRequest().setType(TypeUtil.getName(CollectionUtil.newArrayList(new Object[]{key})));
        return mocker;
    }
}
