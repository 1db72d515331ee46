/*
 * Intercepts the three unary entry points of io.grpc.stub.ClientCalls with ByteBuddy advice so
 * each call can be recorded or replayed. Every enter advice checks the context mode first. It then
 * pulls the MethodDescriptor out of the ClientCall argument through a cached per-class reflective
 * lookup and builds a GrpcExtractor, which the matching exit advice reads through shared
 * @Advice.Local slots. On a replay hit the enter advice returns true, which skips the real call,
 * and the exit advice substitutes the mocked future, value or exception. When recording, enter
 * calls RepeatedCollectManager.enter and exit calls exitAndValidate, and a mocker is recorded only
 * when that returns true.
 */
package io.evrebex.inst.grpc;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.MethodDescriptor;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * ClientCalls 三个 unary entry 点 ByteBuddy 装配.
 *
 * <ul>
 *   <li>{@code futureUnaryCall(ClientCall, Object)}</li>
 *   <li>{@code blockingUnaryCall(ClientCall, Object)}</li>
 *   <li>{@code asyncUnaryCall(ClientCall, Object, StreamObserver)}</li>
 * </ul>
 *
 * <p>arg0 是 {@code ClientCall} 实例而不是 {@link MethodDescriptor}, 因此反射从 clientCall
 * implementation class(含父类)上捞第一个 {@link MethodDescriptor} 类型字段。找不到 → 不拦截, 不抛异常。
 */
public class ClientCallsInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        // Matches by exact name, so only io.grpc.stub.ClientCalls itself is woven, not other types
        // that declare methods with these names.
        return ElementMatchers.named("io.grpc.stub.ClientCalls");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Each matcher pins the argument count so other overloads with the same name are left
        // alone; futureUnaryCall also requires a ListenableFuture return type, because its exit
        // advice assigns a ListenableFuture into the return slot.
        return Arrays.asList(
                new MethodInstrumentation(
                        ElementMatchers.named("futureUnaryCall")
                                .and(ElementMatchers.takesArguments(2))
                                .and(ElementMatchers.returns(
                                        ElementMatchers.named("com.google.common.util.concurrent.ListenableFuture"))),
                        FutureUnaryCallAdvice.class.getName()),
                new MethodInstrumentation(
                        ElementMatchers.named("blockingUnaryCall").and(ElementMatchers.takesArguments(2)),
                        BlockingUnaryCallAdvice.class.getName()),
                new MethodInstrumentation(
                        ElementMatchers.named("asyncUnaryCall").and(ElementMatchers.takesArguments(3)),
                        AsyncUnaryCallAdvice.class.getName())
        );
    }

    // 按 ClientCall 实现类缓存 MethodDescriptor 字段, 避免每次调用重复 getDeclaredFields 反射扫描
    private static final ConcurrentHashMap<Class<?>, java.lang.reflect.Field> MD_FIELD_CACHE =
            new ConcurrentHashMap<>();
    // 负面缓存标记: ConcurrentHashMap 不能存 null, 用一个固定的 Field 实例表示"没找到"
    private static final java.lang.reflect.Field NOT_FOUND;
    static {
        // The sentinel is compared only by identity, so any Field works; MD_FIELD_CACHE is always
        // present and its type is not a MethodDescriptor, so a real lookup can never return this
        // same object.
        java.lang.reflect.Field marker;
        try {
            marker = ClientCallsInstrumentation.class.getDeclaredField("MD_FIELD_CACHE");
        } catch (NoSuchFieldException e) {
            // Failing class initialization here guarantees NOT_FOUND is never null, which matters
            // because ConcurrentHashMap.putIfAbsent rejects null values.
            throw new ExceptionInInitializerError(e);
        }
        NOT_FOUND = marker;
    }

    /**
     * 反射从 ClientCall implementation 上捞 {@link MethodDescriptor}。{@code null} 调用容错 +
     * cache 命中跳反射, 任何失败返 {@code null}。
     */
    public static MethodDescriptor<?, ?> extractMethodDescriptor(Object clientCall) {
        if (clientCall == null) {
            return null;
        }
        Class<?> implClass = clientCall.getClass();
        // Three cases follow: the sentinel means an earlier scan of this class found nothing, null
        // means the class has not been scanned yet, and anything else is the field to read.
        java.lang.reflect.Field cached = MD_FIELD_CACHE.get(implClass);
        if (cached == NOT_FOUND) {
            return null; // 负面缓存命中
        }
        if (cached == null) {
            cached = lookupMethodDescriptorField(implClass);
            // putIfAbsent keeps whichever result reached the map first when two threads scan the
            // same class at once; the losing thread still uses its own scan result for this call.
            MD_FIELD_CACHE.putIfAbsent(implClass, cached != null ? cached : NOT_FOUND);
            if (cached == null) {
                return null;
            }
        }
        try {
            // Any reflective failure becomes null, and a field that currently holds null also
            // yields null, so the enter advice returns false and the real call runs unintercepted.
            return (MethodDescriptor<?, ?>) cached.get(clientCall);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Walks from the implementation class up to, but not including, Object and returns the first
     * field whose declared type is MethodDescriptor or a subtype, made accessible. Within one
     * class the order is whatever getDeclaredFields returns. If setAccessible throws, for example
     * under module access rules, the search stops with null instead of trying later fields, and
     * the caller negative-caches that class.
     */
    private static java.lang.reflect.Field lookupMethodDescriptorField(Class<?> cls) {
        // 沿 Class hierarchy 向上找第一个声明类型为 MethodDescriptor 的 field
        while (cls != null && cls != Object.class) {
            for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                if (io.grpc.MethodDescriptor.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        return f;
                    } catch (Throwable t) {
                        return null;
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * futureUnaryCall advice.
     *
     * <p>返回类型 {@link ListenableFuture}, MOCK 命中直接构造 immediateFuture(mocked-resp),
     * RECORDING 给原 future addListener 录 mocker。
     */
    public static class FutureUnaryCallAdvice {

        /**
         * Returning true makes ByteBuddy skip the real futureUnaryCall, and false runs it. With
         * suppress = Throwable, an exception inside this advice is swallowed and the method
         * proceeds as if false had been returned.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.Argument(0) Object clientCall,
                @Advice.Argument(1) Object request,
                // GrpcExtractor 持构造时 capture 的 context
                @Advice.Local("extractor") GrpcExtractor extractor,
                @Advice.Local("mockedFuture") ListenableFuture<?> mockedFuture,
                // entered flag 跟 repeated 累加器 enter/exitAndValidate 配对
                @Advice.Local("entered") boolean entered) {
            // Outside record or replay no extractor is built, so onExit sees a null extractor and
            // a null mockedFuture and does nothing.
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            MethodDescriptor<?, ?> md = extractMethodDescriptor(clientCall);
            if (md == null) {
                return false;
            }
            // The extractor captures the current context now, because recording may later run on
            // whichever thread completes the future.
            extractor = new GrpcExtractor(md, request);

            // RECORD 路径:进 repeated 累加, onExit 里 exitAndValidate 配对
            if (ContextManager.needRecord()) {
                io.evrebex.inst.runtime.context.RepeatedCollectManager.enter();
                entered = true;
            }

            if (ContextManager.needReplay()) {
                ReplayResult result = extractor.replay();
                // A hit becomes an already-completed future, so callers that block on it or attach
                // listeners see the mocked response or failure at once.
                if (result.isHit()) {
                    if (result.isThrowable()) {
                        mockedFuture = Futures.immediateFailedFuture(result.getThrowable());
                    } else {
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        ListenableFuture<Object> lf = Futures.immediateFuture(result.getValue());
                        mockedFuture = lf;
                    }
                    // Skips the real call; ByteBuddy still runs onExit, where mockedFuture
                    // replaces the null default return value.
                    return true;
                }
            }
            return false;
        }

        /**
         * onThrowable makes this run after a normal return, after an exception, and after a call
         * skipped by onEnter.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) ListenableFuture<?> result,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") GrpcExtractor extractor,
                @Advice.Local("mockedFuture") ListenableFuture<?> mockedFuture,
                @Advice.Local("entered") boolean entered) {
            // mockedFuture is set only on a replay hit, so this branch covers exactly the skipped
            // calls.
            if (mockedFuture != null) {
                result = mockedFuture;
                return;
            }
            // 成功或抛异常都会 exitAndValidate 关 depth; 只有拿到 future 时才挂 listener 录 mocker
            if (extractor != null && entered
                    && io.evrebex.inst.runtime.context.RepeatedCollectManager.exitAndValidate()) {
                // If futureUnaryCall itself threw, result is null and scheduleRecord returns
                // without recording. Otherwise recording waits until the future completes.
                scheduleRecord(result, extractor);
            }
        }
    }

    /**
     * 给 ListenableFuture 加 listener 录 mocker(成功/异常), listener 在完成 future 的线程上直接执行。
     */
    public static void scheduleRecord(ListenableFuture<?> lf, GrpcExtractor extractor) {
        if (lf == null || extractor == null) {
            return;
        }
        // With Runnable::run as the executor, the listener runs on the thread that completes the
        // future, or immediately on this thread if the future is already done.
        lf.addListener(new RecordListener(lf, extractor), Runnable::run);
    }

    /**
     * {@link Runnable} 形式 record listener: 取 future 结果录 mocker, {@code ExecutionException}
     * 拆出 cause 作为异常录入。
     */
    public static class RecordListener implements Runnable {
        private final ListenableFuture<?> lf;
        private final GrpcExtractor extractor;

        public RecordListener(ListenableFuture<?> lf, GrpcExtractor extractor) {
            this.lf = lf;
            this.extractor = extractor;
        }

        @Override
        public void run() {
            try {
                // The listener only runs after completion, so get() returns without blocking.
                Object resp = lf.get();
                extractor.record(resp, null);
            } catch (Throwable t) {
                // Future.get wraps the call's failure in ExecutionException, so unwrapping records
                // the gRPC error itself, for example a StatusRuntimeException. A
                // CancellationException is not an ExecutionException and is recorded as is.
                Throwable toRecord = (t instanceof java.util.concurrent.ExecutionException
                        && t.getCause() != null) ? t.getCause() : t;
                extractor.record(null, toRecord);
            }
        }
    }

    /** blockingUnaryCall advice(同步前/后). */
    public static class BlockingUnaryCallAdvice {

        /**
         * The mocked outcome is kept in separate locals rather than a prepared future, because the
         * exit advice must either set a return value or raise an exception.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.Argument(0) Object clientCall,
                @Advice.Argument(1) Object request,
                @Advice.Local("extractor") GrpcExtractor extractor,
                @Advice.Local("mockedHit") boolean mockedHit,
                @Advice.Local("mockResp") Object mockResp,
                @Advice.Local("mockThrowable") Throwable mockThrowable,
                @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            MethodDescriptor<?, ?> md = extractMethodDescriptor(clientCall);
            if (md == null) {
                return false;
            }
            extractor = new GrpcExtractor(md, request);
            // RECORD 进 repeated 累加 — 配 onExit exitAndValidate
            if (ContextManager.needRecord()) {
                io.evrebex.inst.runtime.context.RepeatedCollectManager.enter();
                entered = true;
            }
            if (ContextManager.needReplay()) {
                ReplayResult r = extractor.replay();
                if (r.isHit()) {
                    // mockedHit is needed besides mockResp because a recorded null response is a
                    // valid hit that leaves mockResp null.
                    mockedHit = true;
                    if (r.isThrowable()) {
                        mockThrowable = r.getThrowable();
                    } else {
                        mockResp = r.getValue();
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Writing throwable makes the skipped call throw the replayed exception, and writing
         * result makes it return the replayed value, assigned with dynamic typing to the method's
         * return type.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") GrpcExtractor extractor,
                @Advice.Local("mockedHit") boolean mockedHit,
                @Advice.Local("mockResp") Object mockResp,
                @Advice.Local("mockThrowable") Throwable mockThrowable,
                @Advice.Local("entered") boolean entered) {
            if (mockedHit) {
                if (mockThrowable != null) {
                    throwable = mockThrowable;
                } else {
                    result = mockResp;
                }
                return;
            }
            // throwable != null 时同样录 mocker(response=null + throwable), 任何路径都 exitAndValidate 关 depth
            if (extractor != null && entered
                    && io.evrebex.inst.runtime.context.RepeatedCollectManager.exitAndValidate()) {
                // On failure result is null and throwable is set, so record stores the exception;
                // on success throwable is null and the response is stored.
                extractor.record(result, throwable);
            }
        }
    }

    /** asyncUnaryCall advice(StreamObserver 路径). */
    public static class AsyncUnaryCallAdvice {

        /**
         * Here the outcome reaches the caller through the StreamObserver argument rather than a
         * return value. A replay hit is therefore delivered to the observer inside the enter
         * advice before the real call is skipped.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.Argument(0) Object clientCall,
                @Advice.Argument(1) Object request,
                @Advice.Argument(2) Object observer,
                // mocked=true 时跳原方法, onExit 直接返回
                @Advice.Local("extractor") GrpcExtractor extractor,
                @Advice.Local("mocked") boolean mocked,
                @Advice.Local("entered") boolean entered) {
            if (!ContextManager.needRecordOrReplay()) {
                return false;
            }
            MethodDescriptor<?, ?> md = extractMethodDescriptor(clientCall);
            if (md == null) {
                return false;
            }
            extractor = new GrpcExtractor(md, request);
            // RECORD 进 repeated 累加 — 配 onExit exitAndValidate
            if (ContextManager.needRecord()) {
                io.evrebex.inst.runtime.context.RepeatedCollectManager.enter();
                entered = true;
            }
            if (ContextManager.needReplay()) {
                ReplayResult r = extractor.replay();
                // A hit whose third argument is not a StreamObserver is treated like a miss, and
                // the real call runs.
                if (r.isHit() && observer instanceof io.grpc.stub.StreamObserver) {
                    @SuppressWarnings("unchecked")
                    io.grpc.stub.StreamObserver<Object> o = (io.grpc.stub.StreamObserver<Object>) observer;
                    if (r.isThrowable()) {
                        try {
                            o.onError(r.getThrowable());
                        } catch (Throwable t) {
                            io.evrebex.inst.runtime.log.LogManager.warn(
                                    "[sp]grpc.diag", "asyncUnary observer.onError fail: " + t.getMessage());
                        }
                    } else {
                        // onNext/onCompleted 抛异常时退回 onError 通知 observer
                        try {
                            o.onNext(r.getValue());
                            o.onCompleted();
                        } catch (Throwable t) {
                            io.evrebex.inst.runtime.log.LogManager.warn(
                                    "[sp]grpc.diag", "asyncUnary observer.onNext fail, fallback to onError: " + t.getMessage());
                            try {
                                o.onError(t);
                            } catch (Throwable t2) {
                                io.evrebex.inst.runtime.log.LogManager.warn(
                                        "[sp]grpc.diag", "asyncUnary onError fallback also fail: " + t2.getMessage());
                            }
                        }
                    }
                    // Tells onExit that the real call was skipped, so it must not touch the
                    // recording depth.
                    mocked = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Nothing is returned or recorded on this path; the exit only closes the recording depth
         * opened in onEnter when entered is set.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") GrpcExtractor extractor,
                @Advice.Local("mocked") boolean mocked,
                @Advice.Local("entered") boolean entered) {
            if (mocked) {
                return;
            }
            // 同 BlockingUnaryCall.onExit — 任何路径都要 exitAndValidate 关 depth
            if (extractor != null && entered
                    && io.evrebex.inst.runtime.context.RepeatedCollectManager.exitAndValidate()) {
                // asyncUnary 路径不录 mocker
            }
        }
    }
}
