/*
 * Hooks Caffeine's BoundedLocalCache and UnboundedLocalCache so that, on instances whose isAsync
 * field is true, cache calls are recorded or replayed through CaffeineExtractor. Reads and
 * computes go through AsyncCacheAdvice. On replay, its enter advice looks up a recorded result
 * and, when one applies, skips the real method; the exit advice then returns that value as a
 * future or throws the recorded error. On record, it enters RepeatedCollectManager before the
 * call, and on exit it waits on the returned future and records its value. Put, remove and clear
 * only record, from enter advice, before the cache method runs.
 */
package io.evrebex.inst.cache.caffeine;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.cache.util.CacheLoaderUtil;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static io.evrebex.inst.runtime.context.ContextManager.needRecord;
import static io.evrebex.inst.runtime.context.ContextManager.needReplay;
import static shaded.net.bytebuddy.implementation.bytecode.assign.Assigner.Typing.DYNAMIC;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Caffeine async cache instrumentation
 * Intercepts BoundedLocalCache and UnboundedLocalCache async operations
 */
public class CaffeineAsyncInstrumentation extends TypeInstrumentation {

    /**
     * ByteBuddy applies the advices below to either class named here. Each advice checks isAsync
     * first and returns at once when it is false, so synchronous instances of the same classes are
     * left alone.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Match both BoundedLocalCache and UnboundedLocalCache classes
        return named("com.github.benmanes.caffeine.cache.BoundedLocalCache")
            .or(named("com.github.benmanes.caffeine.cache.UnboundedLocalCache"));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Each matcher pins an argument count, so only overloads with that count are advised. For
        // example, only the two-argument getIfPresent is advised, and
        // AsyncCacheAdvice.resolveLoader may take its second argument as the loader. Reads and
        // computes share AsyncCacheAdvice, while put, remove and clear get advices that only
        // record.
        return Arrays.asList(
            new MethodInstrumentation(isMethod().and(named("getIfPresent")).and(takesArguments(2)),
                AsyncCacheAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("computeIfAbsent")).and(takesArguments(4)),
                AsyncCacheAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("put")).and(takesArguments(2)),
                AsyncPutAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("compute")).and(takesArguments(4)),
                AsyncCacheAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("computeIfPresent")).and(takesArguments(2)),
                AsyncCacheAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("remove")).and(takesArguments(1)),
                AsyncInvalidateAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("clear")).and(takesArguments(0)),
                AsyncInvalidateAllAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("getQuietly")).and(takesArguments(2)),
                AsyncCacheAdvice.class.getName()),
            new MethodInstrumentation(isMethod().and(named("getIfPresentQuietly")).and(takesArguments(2)),
                AsyncCacheAdvice.class.getName())
        );
    }

    /**
     * Async cache advice - handles read and compute operations for async cache
     */
    public static class AsyncCacheAdvice {
        /**
         * Returning true makes ByteBuddy skip the original method body (skipOn non-default value).
         * onExit still runs and supplies the return value from the mockResult local set here.
         * Every path except a usable replay result returns false, so the real cache call runs.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class, skipOn = Advice.OnNonDefaultValue.class)
        public static boolean onEnter(
            @Advice.Argument(0) Object key,
            @Advice.AllArguments Object[] allArgs,
            @Advice.Origin("#m") String methodName,
            @Advice.Origin("#r") String methodReturnType,
            @Advice.Local("mockResult") MockResult mockResult,
            @Advice.Local("loaderRunning") boolean loaderRunning,
            @Advice.This Object cacheInstance
        ) {
            // Only handle async caches here
            if (!isAsyncCache(cacheInstance)) {
                return false;
            }

            // CacheLoaderUtil decides from this loader whether the call takes part in record or
            // replay at all; resolveLoader shows which value is picked.
            Object effectiveLoader = resolveLoader(cacheInstance, allArgs);

            if (!needRecordOrReplayWithFallback(effectiveLoader)) {
                return false;
            }

            // Stored in the shared local so that onExit skips the same calls without recomputing.
            // For example, computeIfAbsent(k, fn, ...) with fn a Function gives true, while
            // getIfPresent always gives false.
            loaderRunning = isLoaderRunning(methodName, allArgs);

            if (needReplay()) {
                // A compute call that carries its own mapping function is not mocked here: the
                // real method runs and this advice records nothing for it.
                if (loaderRunning) {
                    return false;
                }

                String cacheName = getCacheName(cacheInstance);
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);

                mockResult = extractor.replay();
                // An absent result, or one whose notIgnoreMockResult() is false, lets the real
                // method run. Otherwise true skips it and onExit hands back the mock.
                return mockResult != null && mockResult.notIgnoreMockResult();
            }

            if (needRecord()) {
                if (loaderRunning) {
                    return false;
                }
                // Opens a collected call. exitAndValidate in onExit is its counterpart, and a
                // record is written only when that returns true.
                RepeatedCollectManager.enter();
            }

            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
            @Advice.Origin("#m") String methodName,
            @Advice.Argument(0) Object key,
            @Advice.AllArguments Object[] allArgs,
            @Advice.Local("mockResult") MockResult mockResult,
            @Advice.Local("loaderRunning") boolean loaderRunning,
            @Advice.This Object cacheInstance,
            @Advice.Origin("#r") String methodReturnType,
            @Advice.Return(readOnly = false, typing = DYNAMIC) Object result,
            @Advice.Thrown(readOnly = false) Throwable throwable
        ) {
            // Mirrors the gate in onEnter, so for a non-async instance neither advice does
            // anything.
            if (!isAsyncCache(cacheInstance)) {
                return;
            }

            Object effectiveLoader = resolveLoader(cacheInstance, allArgs);

            // Handle replay result - async caches must return CompletableFuture
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                // A usable mockResult exists only when onEnter returned true and skipped the
                // method. A recorded throwable is assigned to the thrown slot, so the caller
                // receives it as if the cache had thrown it.
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    Object mockResultValue = mockResult.getResult();
                    // Async cache methods hand back a CompletableFuture, or null when the key is
                    // absent. A recorded future or null is used as it is, and any other recorded
                    // value is wrapped in an already completed future.
                    if (mockResultValue == null || mockResultValue instanceof CompletableFuture) {
                        result = mockResultValue;
                    } else {
                        // Example: a recorded String "v" is returned as
                        // CompletableFuture.completedFuture("v"), whose join() yields "v" at once.
                        result = CompletableFuture.completedFuture(mockResultValue);
                    }
                }
                // Returning here keeps a replayed call from also being recorded below.
                return;
            }

            // Calls flagged in onEnter were neither replayed nor entered in the collect guard, so
            // nothing is done for them on exit either.
            if (loaderRunning) {
                return;
            }

            // Record async cache operation; only a call with a loader entered the collect guard
            if (needRecord() && needRecordOrReplayWithFallback(effectiveLoader) && RepeatedCollectManager.exitAndValidate()) {
                String cacheName = getCacheName(cacheInstance);
                // Only argument 0 forms the request key, so getIfPresent(k, true) and
                // getIfPresent(k, false) produce the same recorded request.
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);

                // Blocks the calling thread on the returned future for up to 5 seconds. A thrown
                // exception or a failed future is recorded as the Throwable, while a timeout or an
                // interruption skips the record.
                CaffeineExtractor.RecordDecision decision =
                    CaffeineExtractor.unwrapFutureForRecord(result, throwable, "[sp]caffeine.async.record");
                if (decision.isSkip()) {
                    return;
                }
                extractor.record(decision.getValue());
            }
        }

        /**
         * Resolve the loader used for the call. Prefer the loader field on the cache instance,
         * and fall back to the argument loader.
         *
         * @param cacheInstance the cache instance
         * @param allArgs the method arguments
         * @return the loader, or null if not found
         */
        public static Object resolveLoader(Object cacheInstance, Object[] allArgs) {
            // Example: when the cacheLoader field holds a loader, that loader is returned even if
            // argument 1 is a mapping function. With the field null, getIfPresent(k, true) yields
            // Boolean.TRUE as the loader.
            Object cacheLoader = getCacheLoader(cacheInstance);
            if (cacheLoader != null) {
                return cacheLoader;
            }
            if (allArgs != null && allArgs.length >= 2 && allArgs[1] != null) {
                return allArgs[1];
            }
            return null;
        }

        public static boolean isLoaderRunning(String methodName, Object[] allArgs) {
            if (!"computeIfAbsent".equals(methodName) && !"compute".equals(methodName)) {
                return false;
            }

            // Argument 1 holds the mapping function for compute and computeIfAbsent. A null or
            // non-function argument gives false.
            Object loader = allArgs != null && allArgs.length >= 2 ? allArgs[1] : null;
            return loader instanceof Function || loader instanceof BiFunction;
        }

        public static boolean needRecordOrReplayWithFallback(Object loader) {
            // The value passed in may be null, a real loader, a mapping function or, for
            // two-argument reads, a Boolean; CacheLoaderUtil makes the decision for each of these.
            return CacheLoaderUtil.needRecordOrReplay(loader);
        }

        /**
         * Check if this is an async cache by looking at the isAsync field
         */
        public static boolean isAsyncCache(Object cacheInstance) {
            if (cacheInstance == null) return false;
            try {
                // The field is looked up by name on the runtime class. A missing field, a
                // non-Boolean value or any reflection failure counts as not async.
                Field f = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "isAsync");
                if (f == null) return false;
                Object v = f.get(cacheInstance);
                return v instanceof Boolean && (Boolean) v;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Get cacheLoader from the cache instance via reflection
         */
        public static Object getCacheLoader(Object cacheInstance) {
            if (cacheInstance == null) {
                return null;
            }
            // Only IllegalAccessException is caught here. Any other Throwable reaches the advice,
            // whose suppress setting discards it and ends that advice early.
            try {
                // The field is looked up through the superclasses too: the runtime class is a
                // generated subclass of the one that declares cacheLoader.
                Field cacheLoaderField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "cacheLoader");
                return cacheLoaderField == null ? null : cacheLoaderField.get(cacheInstance);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * Get cache name from the cache instance via reflection
         */
        public static String getCacheName(Object cacheInstance) {
            if (cacheInstance == null) {
                // This name is also used when the field is absent or null, so unnamed caches share
                // the operation name "default.<method>" in the mocks built by CaffeineExtractor.
                return "default";
            }
            try {
                // The same lookup applies as for cacheLoader; a missing field or a null value
                // falls back to "default".
                Field cacheNameField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "name");
                Object name = cacheNameField == null ? null : cacheNameField.get(cacheInstance);
                return name != null ? name.toString() : "default";
            } catch (IllegalAccessException e) {
                return "default";
            }
        }
    }

    /**
     * Async cache put operation advice
     */
    public static class AsyncPutAdvice {
        /**
         * There is no skipOn, so the real put always runs, in replay too. The record is made on
         * entry, before the put, with the value itself as the response.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
            @Advice.Argument(0) Object key,
            @Advice.Argument(1) Object value,
            @Advice.Origin("#m") String methodName,
            @Advice.This Object cacheInstance
        ) {
            if (!AsyncCacheAdvice.isAsyncCache(cacheInstance)) return;
            // Only the cacheLoader field is consulted, because argument 1 of put is the value
            // being stored.
            Object cacheLoader = getCacheLoader(cacheInstance);
            // Record the put with key and value as the request
            if (needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = getCacheName(cacheInstance);
                // The request is the key and value together, so two puts of one key with different
                // values record different requests.
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, new Object[]{key, value});
                extractor.record(value);
            }
        }

        /**
         * Same reflective lookup and null handling as AsyncCacheAdvice.getCacheLoader.
         */
        public static Object getCacheLoader(Object cacheInstance) {
            if (cacheInstance == null) {
                return null;
            }
            try {
                Field cacheLoaderField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "cacheLoader");
                return cacheLoaderField == null ? null : cacheLoaderField.get(cacheInstance);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * Same lookup and "default" fallback as AsyncCacheAdvice.getCacheName.
         */
        public static String getCacheName(Object cacheInstance) {
            if (cacheInstance == null) {
                return "default";
            }
            try {
                Field cacheNameField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "name");
                Object name = cacheNameField == null ? null : cacheNameField.get(cacheInstance);
                return name != null ? name.toString() : "default";
            } catch (IllegalAccessException e) {
                return "default";
            }
        }
    }

    /**
     * Async cache invalidate operation advice
     */
    public static class AsyncInvalidateAdvice {
        /**
         * Records on entry with a null response and never skips remove, so replay has no effect on
         * the removal itself.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
            @Advice.Argument(0) Object key,
            @Advice.Origin("#m") String methodName,
            @Advice.This Object cacheInstance
        ) {
            if (!AsyncCacheAdvice.isAsyncCache(cacheInstance)) return;
            Object cacheLoader = getCacheLoader(cacheInstance);
            // Treat invalidate/remove as a write operation with a null response
            if (needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = getCacheName(cacheInstance);
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);
                extractor.record(null);
            }
        }

        /**
         * Same reflective lookup and null handling as AsyncCacheAdvice.getCacheLoader.
         */
        public static Object getCacheLoader(Object cacheInstance) {
            if (cacheInstance == null) {
                return null;
            }
            try {
                Field cacheLoaderField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "cacheLoader");
                return cacheLoaderField == null ? null : cacheLoaderField.get(cacheInstance);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * Same lookup and "default" fallback as AsyncCacheAdvice.getCacheName.
         */
        public static String getCacheName(Object cacheInstance) {
            if (cacheInstance == null) {
                return "default";
            }
            try {
                Field cacheNameField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "name");
                Object name = cacheNameField == null ? null : cacheNameField.get(cacheInstance);
                return name != null ? name.toString() : "default";
            } catch (IllegalAccessException e) {
                return "default";
            }
        }
    }

    /**
     * Async cache invalidate all operation advice
     */
    public static class AsyncInvalidateAllAdvice {
        /**
         * clear() has no key, so the literal "ALL" becomes the request key. Because the operation
         * name includes the method, this entry stays apart from a remove of a key equal to "ALL".
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
            @Advice.Origin("#m") String methodName,
            @Advice.This Object cacheInstance
        ) {
            if (!AsyncCacheAdvice.isAsyncCache(cacheInstance)) return;
            Object cacheLoader = getCacheLoader(cacheInstance);
            // Treat a clear() as a write operation keyed by "ALL"
            if (needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = getCacheName(cacheInstance);
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, "ALL");
                extractor.record(null);
            }
        }

        /**
         * Same reflective lookup and null handling as AsyncCacheAdvice.getCacheLoader.
         */
        public static Object getCacheLoader(Object cacheInstance) {
            if (cacheInstance == null) {
                return null;
            }
            try {
                Field cacheLoaderField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "cacheLoader");
                return cacheLoaderField == null ? null : cacheLoaderField.get(cacheInstance);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * Same lookup and "default" fallback as AsyncCacheAdvice.getCacheName.
         */
        public static String getCacheName(Object cacheInstance) {
            if (cacheInstance == null) {
                return "default";
            }
            try {
                Field cacheNameField = CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "name");
                Object name = cacheNameField == null ? null : cacheNameField.get(cacheInstance);
                return name != null ? name.toString() : "default";
            } catch (IllegalAccessException e) {
                return "default";
            }
        }
    }
}
