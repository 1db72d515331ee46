package io.evrebex.inst.runtime.util;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.DataCollector;
import io.evrebex.agent.bootstrap.TraceContextManager;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.QueryMockResult;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.diagnostics.ReplayMissNotifier;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.spi.MockerTagEnricher;
import io.evrebex.inst.runtime.util.drop.DropReason;
import io.evrebex.inst.runtime.util.drop.DropStage;
import io.evrebex.inst.runtime.util.drop.DropTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Builds mockers and moves them to and from the DataCollector: recordMocker saves a recorded
 * mocker, replayMocker asks for the recorded answer to a request mocker.
 *
 * <p>A mocker is created for the case bound to the thread: it carries the case's trace id (in
 * replay the recorded one) and replay id. An entry mocker takes the case's span; a dependency
 * mocker gets a fresh span whose parent is the case's span.
 */
public class MockUtils {

    private static final String SKIP_MOCK = "skipMock";

    private static final String MUST_MOCK = "mustMock";

    private static final long NANOS_PER_MILLI = 1_000_000L;

    /**
     * Frames of these packages are never a call site: the agent's own and the JDK's.
     */
    private static final String[] NON_CALL_SITE_PREFIXES = {
            "io.evrebex.", "shaded.", "java.", "javax.", "jdk.", "sun.", "com.sun."
    };

    /**
     * Handed in by the start; null until then, and nothing is saved or answered meanwhile.
     */
    private static volatile DataCollector dataCollector;

    private MockUtils() {
    }

    public static void setDataCollector(DataCollector collector) {
        dataCollector = collector;
    }

    public static DataCollector getDataCollector() {
        return dataCollector;
    }

    // ===== factories =====

    public static SpMocker create(MockCategoryType categoryType, String operationName) {
        return create(categoryType, operationName, ContextManager.currentContext());
    }

    public static SpMocker create(MockCategoryType categoryType, String operationName, SpContext context) {
        SpMocker mocker = new SpMocker(categoryType);
        mocker.setOperationName(operationName);
        mocker.setCreationTime(System.currentTimeMillis());
        mocker.setTargetRequest(new Mocker.Target());
        mocker.setTargetResponse(new Mocker.Target());

        Config config = Config.get();
        if (config != null) {
            mocker.setAppId(config.getAppId());
            mocker.setRecordVersion(config.getRecordVersion());
            Map<String, String> tags = config.getMockerTags();
            if (tags != null && !tags.isEmpty()) {
                mocker.setTags(new HashMap<>(tags));
            }
        }

        if (context != null) {
            mocker.setTraceId(context.getTraceId());
            mocker.setReplayId(context.getReplayId());
            if (categoryType != null && categoryType.isEntryPoint()) {
                mocker.setSpanId(context.getSpanId());
                mocker.setParentSpanId(context.getParentSpanId());
            } else {
                mocker.setSpanId(TraceContextManager.generateId());
                mocker.setParentSpanId(context.getSpanId());
            }
        } else {
            mocker.setSpanId(TraceContextManager.generateId());
        }
        return mocker;
    }

    public static SpMocker createHttpClient(String path) {
        return create(MockCategoryType.HTTP_CLIENT, path);
    }

    public static SpMocker createConfigFile(String configKey) {
        return create(MockCategoryType.CONFIG_FILE, configKey);
    }

    public static SpMocker createDatabase(String operationName) {
        return create(MockCategoryType.DATABASE, operationName);
    }

    public static SpMocker createEncryption(String typeName, String methodName) {
        return create(MockCategoryType.ENCRYPTION, typeName + "." + methodName);
    }

    public static SpMocker createSofaConsumer(String operationName) {
        return create(MockCategoryType.SOFA_CONSUMER, operationName);
    }

    public static SpMocker createSofaProvider(String operationName) {
        return create(MockCategoryType.SOFA_PROVIDER, operationName);
    }

    public static SpMocker createUserDynamic(String className, String methodName) {
        return create(MockCategoryType.DYNAMIC_CLASS, className + "." + methodName);
    }

    /**
     * The span runs from startMs to now.
     */
    public static void markSpanStart(Mocker mocker, long startMs) {
        mocker.setStartTimeUnixNano(startMs * NANOS_PER_MILLI);
        mocker.setEndTimeUnixNano(System.currentTimeMillis() * NANOS_PER_MILLI);
    }

    // ===== record =====

    /**
     * Saves a recorded mocker. A mocker marked needMerge waits in its case's merge queue and is
     * saved with the case's entry mocker, which also gets the tags of the MockerTagEnricher SPIs.
     */
    public static void recordMocker(Mocker mocker) {
        if (mocker == null) {
            return;
        }
        DropTracker.incrAttempt();
        SpContext context = ContextManager.currentContext();
        boolean entryPoint = mocker.getCategoryType() != null && mocker.getCategoryType().isEntryPoint();

        if (!entryPoint && context != null && mocker instanceof SpMocker && ((SpMocker) mocker).isNeedMerge()) {
            if (!context.getMergeRecordQueue().offer(mocker)) {
                DropTracker.reportFromMocker(mocker, DropStage.MERGE_QUEUE, DropReason.QUEUE_FULL);
            }
            return;
        }

        List<Mocker> mockers = new ArrayList<>();
        if (entryPoint) {
            if (mocker instanceof SpMocker) {
                enrichTags((SpMocker) mocker);
            }
            if (context != null) {
                context.getMergeRecordQueue().drainTo(mockers);
            }
        }
        mockers.add(mocker);
        for (List<Mocker> chunk : MergeRecordUtil.checkAndSplit(mockers)) {
            MergeRecordUtil.asyncExecuteRecord(chunk);
        }
    }

    private static void enrichTags(SpMocker mocker) {
        for (MockerTagEnricher enricher : TagEnrichers.ENRICHERS) {
            try {
                enricher.enrich(mocker);
            } catch (Throwable t) {
                LogManager.warn("MockUtils.enrichTags", t);
            }
        }
    }

    // ===== replay =====

    public static Mocker replayMocker(Mocker requestMocker) {
        return replayMocker(requestMocker, MockStrategyEnum.FIND_LAST);
    }

    /**
     * Asks the DataCollector for the recorded answer to the request mocker.
     *
     * @return the recorded mocker, or null on a miss (which is reported to ReplayMissNotifier)
     */
    public static Mocker replayMocker(Mocker requestMocker, MockStrategyEnum strategy) {
        if (requestMocker == null) {
            return null;
        }
        Mocker responseMocker = query(requestMocker, strategy);
        if (responseMocker == null) {
            ReplayMissNotifier.fire(requestMocker);
        }
        return responseMocker;
    }

    private static Mocker query(Mocker requestMocker, MockStrategyEnum strategy) {
        DataCollector collector = dataCollector;
        if (collector == null) {
            return null;
        }
        String json = Serializer.serialize(requestMocker);
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        QueryMockResult result = collector.query(json, strategy);
        if (result == null || StringUtil.isEmpty(result.getBody())) {
            return null;
        }
        SpMocker responseMocker = Serializer.deserialize(result.getBody(), SpMocker.class);
        if (responseMocker == null) {
            return null;
        }
        if (result.isMustMock()) {
            if (responseMocker.getTargetResponse() == null) {
                responseMocker.setTargetResponse(new Mocker.Target());
            }
            responseMocker.getTargetResponse().setAttribute(MUST_MOCK, Boolean.TRUE);
        }
        return responseMocker;
    }

    /**
     * Whether the replayed mocker carries a response the caller can use instead of the real call:
     * it exists, has a body, and is not marked skipMock.
     */
    public static boolean checkResponseMocker(Mocker responseMocker) {
        if (responseMocker == null || responseMocker.getTargetResponse() == null) {
            return false;
        }
        Mocker.Target response = responseMocker.getTargetResponse();
        return StringUtil.isNotEmpty(response.getBody()) && response.getAttribute(SKIP_MOCK) == null;
    }

    public static Object replayBody(Mocker requestMocker) {
        return replayBody(requestMocker, MockStrategyEnum.FIND_LAST, false);
    }

    /**
     * The recorded response of the request mocker, deserialized; null on a miss.
     *
     * @param withType whether the body was written with its type (Serializer.serializeWithType)
     */
    public static Object replayBody(Mocker requestMocker, MockStrategyEnum strategy, boolean withType) {
        return replayBodyFromMocker(replayMocker(requestMocker, strategy), requestMocker, withType);
    }

    /**
     * Deserializes the response of an already replayed mocker. A null responseMocker (a miss) or
     * an empty body gives null.
     */
    public static Object replayBodyFromMocker(Mocker responseMocker, Mocker requestMocker, boolean withType) {
        if (responseMocker == null || responseMocker.getTargetResponse() == null) {
            if (requestMocker != null) {
                LogManager.info("[sp]ReplayMiss", "category: " + requestMocker.getCategoryType()
                        + ", operation: " + requestMocker.getOperationName());
            }
            return null;
        }
        String body = responseMocker.getTargetResponse().getBody();
        if (StringUtil.isEmpty(body)) {
            return null;
        }
        if (withType) {
            return Serializer.deserializeWithType(body);
        }
        return Serializer.deserialize(body, responseMocker.getTargetResponse().getType());
    }

    /**
     * Where the application called into the dependency that missed: the first stack frame of a
     * configured coverage package, else the first frame outside the agent and the JDK (the
     * instrumented method). Null when there is none.
     */
    public static String currentCallSiteId() {
        Config config = Config.get();
        Set<String> packages = config != null ? config.getCoveragePackages() : null;
        StackTraceElement fallback = null;
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String className = frame.getClassName();
            if (packages != null) {
                for (String pkg : packages) {
                    if (StringUtil.isNotEmpty(pkg) && className.startsWith(pkg)) {
                        return callSiteId(frame);
                    }
                }
            }
            if (fallback == null && !isNonCallSite(className)) {
                fallback = frame;
            }
        }
        return fallback != null ? callSiteId(fallback) : null;
    }

    private static boolean isNonCallSite(String className) {
        for (String prefix : NON_CALL_SITE_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String callSiteId(StackTraceElement frame) {
        return frame.getClassName() + "#" + frame.getMethodName() + ":" + frame.getLineNumber();
    }

    /**
     * The MockerTagEnricher SPIs, loaded on first use.
     */
    private static final class TagEnrichers {
        private static final List<MockerTagEnricher> ENRICHERS = load();

        private static List<MockerTagEnricher> load() {
            List<MockerTagEnricher> enrichers = new ArrayList<>();
            Iterator<MockerTagEnricher> iterator =
                    ServiceLoader.load(MockerTagEnricher.class, MockerTagEnricher.class.getClassLoader()).iterator();
            while (iterator.hasNext()) {
                try {
                    enrichers.add(iterator.next());
                } catch (Throwable t) {
                    // A provider that cannot be loaded is skipped; the others still run.
                    LogManager.warn("MockUtils.loadEnrichers", t);
                }
            }
            return Collections.unmodifiableList(enrichers);
        }
    }
}
