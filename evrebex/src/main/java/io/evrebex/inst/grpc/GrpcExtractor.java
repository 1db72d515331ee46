package io.evrebex.inst.grpc;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * gRPC unary 调用的 mocker 录制/回放, 给 ClientCalls advice 共用({@code onEnter} 跟 {@code onExit}
 * 需共享 record context)。
 *
 * <ul>
 *   <li>构造时 capture context: record 可能在 ListenableFuture listener 中由别的线程触发</li>
 *   <li>{@link #record(Object, Throwable)} → Serializer + MockUtils.create + recordMocker</li>
 *   <li>{@link #replay()} → MockUtils.replayMocker(SpMocker, FIND_LAST) → {@link ReplayResult}</li>
 * </ul>
 *
 * <p>录制时存响应的运行时类名(respClass)或异常类名(throwable), 回放时按该类名反序列化。
 */
public class GrpcExtractor {

    private static final String GRPC_METHOD_KEY = "grpcMethod";
    private static final String GRPC_RESP_TYPE_KEY = "respClass";
    private static final String GRPC_THROWABLE_KEY = "throwable";
    /**
     * Stored as respClass for a null response, so replay can tell a recorded null from a mocker
     * that lacks the attribute entirely.
     */
    private static final String NULL_TYPE_MARKER = "null";
    private static final String LOG_TITLE = "[sp]grpc.diag";

    private final io.grpc.MethodDescriptor<?, ?> methodDescriptor;
    private final Object request;
    // 主调线程捕获, 给 listener 跨 thread 用
    private final io.evrebex.inst.runtime.context.SpContext capturedContext;
    /**
     * Fixed when the extractor is built, that is in the enter advice before the real call, and
     * handed to MockUtils.markSpanStart when recording.
     */
    private final long startMs = System.currentTimeMillis();

    public GrpcExtractor(io.grpc.MethodDescriptor<?, ?> methodDescriptor, Object request) {
        this.methodDescriptor = methodDescriptor;
        this.request = request;
        // Read on the calling thread; if it is null, record stores nothing and replay returns
        // MISS.
        this.capturedContext = ContextManager.currentContext();
    }

    /**
     * 录 gRPC unary 调用产生的 mocker(响应或异常), 失败只记日志。
     */
    public void record(Object response, Throwable throwable) {
        try {
            // 用构造时 capture 的 context, 不是当前线程的 context
            io.evrebex.inst.runtime.context.SpContext ctx = capturedContext;
            if (ctx == null) {
                return;
            }
            SpMocker mocker = makeRequestMocker(ctx);

            Map<String, Object> respAttrs = new HashMap<>();
            if (throwable != null) {
                respAttrs.put(GRPC_THROWABLE_KEY, throwable.getClass().getName());
                // The presence of the throwable attribute is what later sends replay down the
                // exception branch.
                mocker.getTargetResponse().setBody(safeSerialize(throwable));
            } else {
                // 有 response 存 runtime class.getName(), null 存 "null"
                respAttrs.put(GRPC_RESP_TYPE_KEY,
                        response == null ? NULL_TYPE_MARKER : response.getClass().getName());
                mocker.getTargetResponse().setBody(safeSerialize(response));
            }
            mocker.getTargetResponse().setAttributes(respAttrs);

            MockUtils.markSpanStart(mocker, startMs);
            MockUtils.recordMocker(mocker);

            if (isDebugEnabled()) {
                LogManager.info(LOG_TITLE,
                        "gRPC RECORDED op=" + mocker.getOperationName()
                                + " resp=" + (response == null ? "null" : response.getClass().getSimpleName()));
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "gRPC record fail: " + t.getMessage());
        }
    }

    /**
     * 尝试从 MOCK 数据回放. {@link ReplayResult#isHit()} 决定走 mock 还是真实方法.
     */
    public ReplayResult replay() {
        try {
            io.evrebex.inst.runtime.context.SpContext ctx = capturedContext;
            if (ctx == null) {
                return ReplayResult.MISS;
            }
            SpMocker reqMocker = makeRequestMocker(ctx);
            String op = reqMocker.getOperationName();

            // A null result, or one without a target response, is a miss and the real call runs.
            Mocker resp = MockUtils.replayMocker(reqMocker, MockStrategyEnum.FIND_LAST);
            if (resp == null || resp.getTargetResponse() == null) {
                LogManager.warn(LOG_TITLE, "gRPC REPLAY MISS op=" + op);
                return ReplayResult.MISS;
            }

            String body = resp.getTargetResponse().getBody();
            Map<String, Object> respAttrs = resp.getTargetResponse().getAttributes();
            // The throwable attribute is checked before respClass, so a mocker that has it is
            // always replayed as an exception.
            String throwableType = respAttrs == null ? null : (String) respAttrs.get(GRPC_THROWABLE_KEY);
            if (throwableType != null) {
                // throwable 反序列化失败或类型不符时合成 RuntimeException, 仍按异常命中
                try {
                    Class<?> tcls = resolveClass(throwableType);
                    Object t = body == null ? null : Serializer.deserialize(body, tcls);
                    if (t instanceof Throwable) {
                        if (isDebugEnabled()) {
                            LogManager.info(LOG_TITLE,
                                    "gRPC REPLAY HIT(throwable) op=" + op + " throwable=" + tcls.getSimpleName());
                        }
                        return ReplayResult.hitThrowable((Throwable) t);
                    }
                    // Example: a null body, or a body that deserializes to a non-Throwable, still
                    // counts as a hit and surfaces as a RuntimeException naming the recorded type.
                    return ReplayResult.hitThrowable(new RuntimeException(
                            "gRPC replay throwable deserialize mismatch: " + throwableType));
                } catch (Throwable de) {
                    LogManager.warn(LOG_TITLE,
                            "gRPC REPLAY deserialize throwable fail type=" + throwableType
                                    + " err=" + de.getMessage());
                    return ReplayResult.hitThrowable(new RuntimeException(
                            "gRPC replay throwable deserialize failed: " + throwableType));
                }
            }

            // respClass 缺失时不 fallback 到 Map/Object, 直接 MISS
            String respType = respAttrs == null ? null : (String) respAttrs.get(GRPC_RESP_TYPE_KEY);
            if (respType == null) {
                LogManager.warn(LOG_TITLE, "gRPC REPLAY mocker missing both throwable+respClass op=" + op);
                return ReplayResult.MISS;
            }
            if (NULL_TYPE_MARKER.equals(respType)) {
                if (isDebugEnabled()) {
                    LogManager.info(LOG_TITLE, "gRPC REPLAY HIT(null) op=" + op);
                }
                return ReplayResult.hitValue(null);
            }

            // 类加载或反序列化失败 → warn 日志 + MISS
            try {
                // Unlike the exception branch, a ClassNotFoundException or deserialize failure
                // here ends in the catch below and gives MISS.
                Class<?> cls = resolveClass(respType);
                Object obj = body == null ? null : Serializer.deserialize(body, cls);
                if (isDebugEnabled()) {
                    LogManager.info(LOG_TITLE, "gRPC REPLAY HIT op=" + op + " resp=" + cls.getSimpleName());
                }
                return ReplayResult.hitValue(obj);
            } catch (Throwable t) {
                LogManager.warn(LOG_TITLE,
                        "gRPC REPLAY deserialize fail respType=" + respType + " err=" + t.getMessage());
                return ReplayResult.MISS;
            }
        } catch (Throwable t) {
            LogManager.warn(LOG_TITLE, "gRPC replay fail: " + t.getMessage());
            return ReplayResult.MISS;
        }
    }

    /**
     * 构造 mocker(录制 + 回放共用). {@code grpcMethod} 属性带 {@link
     * io.grpc.MethodDescriptor#getFullMethodName()}。
     */
    private SpMocker makeRequestMocker(io.evrebex.inst.runtime.context.SpContext ctx) {
        // Record and replay build the request side the same way from the same fields, so a replay
        // lookup uses the same operation name, attributes and body that recording stored.
        SpMocker mocker = MockUtils.create(MockCategoryType.HTTP_CLIENT, operationName(), ctx);
        Map<String, Object> reqAttrs = new HashMap<>();
        reqAttrs.put(GRPC_METHOD_KEY, fullMethodName());
        mocker.getTargetRequest().setAttributes(reqAttrs);
        mocker.getTargetRequest().setBody(safeSerialize(request));
        return mocker;
    }

    /**
     * 解析录制时存的类全名为 Class: 优先用 thread context ClassLoader, 没有时用本类的 ClassLoader。
     */
    private static Class<?> resolveClass(String typeName) throws ClassNotFoundException {
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        ClassLoader cl = tccl != null ? tccl : GrpcExtractor.class.getClassLoader();
        // initialize = true runs the class's static initializers if they have not run yet.
        return Class.forName(typeName, true, cl);
    }

    /**
     * 读 {@code Config.get().enableDebug()}, 任何异常视为未开启。
     */
    private static boolean isDebugEnabled() {
        try {
            return Config.get() != null && Config.get().enableDebug();
        } catch (Throwable t) {
            return false;
        }
    }

    private String safeSerialize(Object o) {
        if (o == null) {
            return null;
        }
        try {
            return Serializer.serialize(o);
        } catch (Throwable t) {
            // An object the Serializer rejects falls back to its toString, which replay may then
            // fail to deserialize; for responses that ends in a MISS.
            return o.toString();
        }
    }

    /** 没有 MethodDescriptor 时返回 "unknown". */
    private String fullMethodName() {
        return methodDescriptor == null ? "unknown" : methodDescriptor.getFullMethodName();
    }

    /**
     * 提取 operation name 为 {@code @<service>@<method>@GRPC.unary} 格式, service 取完全限定名的最后一段。
     */
    private String operationName() {
        String full = fullMethodName();
        if (full == null || full.isEmpty() || "unknown".equals(full)) {
            return "@unknown@unknown@GRPC.unary";
        }
        int slash = full.indexOf('/');
        String svc = slash >= 0 ? full.substring(0, slash) : full;
        String mth = slash >= 0 ? full.substring(slash + 1) : "unknown";
        // 取 service 最后一个 . 之后的简单名(完全限定名 → 短名)
        int dot = svc.lastIndexOf('.');
        if (dot >= 0) {
            svc = svc.substring(dot + 1);
        }
        return "@" + svc + "@" + mth + "@GRPC.unary";
    }
}
