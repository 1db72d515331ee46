/*
 * Hooks Caffeine's synchronous local cache classes with Byte Buddy advice so reads, loader calls,
 * writes and removals are recorded when the context records and answered from recorded data when
 * it replays. typeMatcher selects the two cache classes, and methodAdvices binds each method name
 * and argument count to one of the nested advice classes. The nested advice classes share the
 * reflective helpers in GetAdvice for finding the loader, the cache name and the async flag. Enter
 * and exit advice of one call pass state through @Advice.Local values, and a true return from
 * enter skips the real method so exit can substitute the replayed value. Recording pairs
 * RepeatedCollectManager.enter with exitAndValidate in GetAdvice, and LoaderProbe reset and wrap
 * with wasInvoked and clear in LoaderAdvice.
 */
package io.evrebex.inst.cache.caffeine;

import io.evrebex.agent.bootstrap.ctx.LoaderProbe;
import io.evrebex.inst.cache.util.CacheLoaderUtil;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Supplies the type matcher and the method-to-advice table; the nested classes hold the advice
 * bodies that are inlined into the matched cache classes.
 */
public class CaffeineSyncInstrumentation extends TypeInstrumentation {

    /**
     * Classes are matched by exact name only, so cache types outside these two are not
     * instrumented.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Match both the bounded and the unbounded local cache classes
        return named("com.github.benmanes.caffeine.cache.BoundedLocalCache")
                .or(named("com.github.benmanes.caffeine.cache.UnboundedLocalCache"));
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Each entry matches a method by name and exact argument count, so overloads with other
        // parameter lists are left alone. compute and computeIfAbsent go to LoaderAdvice because
        // they take a loader; computeIfPresent and the plain read methods share GetAdvice;
        // getAllPresent has its own map-based advice.
        return Arrays.asList(
                new MethodInstrumentation(
                        isMethod().and(named("computeIfAbsent")).and(takesArguments(4)),
                        LoaderAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("getIfPresent")).and(takesArguments(2)),
                        GetAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("get")).and(takesArguments(2)),
                        GetAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("compute")).and(takesArguments(4)),
                        LoaderAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("computeIfPresent")).and(takesArguments(2)),
                        GetAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("put")).and(takesArguments(2)),
                        PutAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("putAll")).and(takesArguments(2)),
                        PutAllAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("remove")).and(takesArguments(1)),
                        InvalidateAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("clear")).and(takesArguments(0)),
                        InvalidateAllAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("getQuietly")).and(takesArguments(2)),
                        GetAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("getIfPresentQuietly")).and(takesArguments(2)),
                        GetAdvice.class.getName()),
                new MethodInstrumentation(
                        isMethod().and(named("getAllPresent")).and(takesArguments(1)),
                        GetAllPresentAdvice.class.getName())
        );
    }


    /**
     * Single-key read advice: enter decides whether to replay and stores the decision in the local
     * mockResult, which exit either substitutes into the call or ignores in favour of recording
     * the real outcome.
     */
    public static class GetAdvice {
        /**
         * With skipOn OnNonDefaultValue, returning true skips the original method body; exit still
         * runs and overwrites the return value from mockResult.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class, skipOn = Advice.OnNonDefaultValue.class)
        public static boolean onEnter(
                @Advice.Argument(0) Object key,
                @Advice.AllArguments Object[] allArgs,
                @Advice.Origin("#m") String methodName,
                @Advice.Local("mockResult") io.evrebex.agent.bootstrap.model.MockResult mockResult,
                @Advice.This Object cacheInstance) {
            // Leave async-backed caches untouched.
            if (isAsyncCache(cacheInstance)) {
                // Returning false lets the real method run; exit repeats the same async check and
                // also does nothing.
                return false;
            }
            // Loader from the cacheLoader field, else an inline Function/BiFunction argument.
            Object cacheLoader = resolveLoader(cacheInstance, allArgs);
            // hasLoader selects between a full replay of the recorded result and the pure-read
            // replay below.
            boolean hasLoader = CacheLoaderUtil.needRecordOrReplay(cacheLoader);
            // Loader-less reads are admitted only through a coverage-package caller name.
            String cacheName = resolveAdmittedCacheName(cacheInstance, cacheLoader);
            // A null name means the call is not admitted: no loader qualifies and no
            // coverage-package caller was found, so neither replay nor recording happens.
            if (cacheName == null) {
                return false;
            }

            // Replay is checked before record, so when replay applies the record branch is never
            // reached for this call.
            if (ContextManager.needReplay()) {
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);
                if (hasLoader) {
                    // Loader-backed read: replay the recorded result.
                    mockResult = extractor.replay();
                    // The real method is skipped only when a usable mock exists; otherwise it runs
                    // and exit treats the unused mock as absent.
                    return mockResult != null && mockResult.notIgnoreMockResult();
                } else {
                    // Cache-only read: short-circuit only when a value was recorded.
                    CaffeineExtractor.PureReadReplay pr = extractor.replayPureRead();
                    // A cache-only read with nothing recorded runs the real method, so the
                    // application sees the live cache contents.
                    if (pr.isRecorded()) {
                        mockResult = io.evrebex.agent.bootstrap.model.MockResult.success(false, pr.getValue());
                        return true;
                    }
                    return false;
                }
            } else if (ContextManager.needRecord()) {
                // Opens the collect guard; onExit records only when exitAndValidate accepts the
                // matching exit.
                RepeatedCollectManager.enter();
                return false;
            }
            return false;
        }


        /**
         * With a qualifying loader the name comes from the cache or loader; otherwise it is the
         * caller's class name from the stack, and null means not admitted. Entry and exit both
         * call this so the two halves agree.
         */
        public static String resolveAdmittedCacheName(Object cacheInstance, Object cacheLoader) {
            if (CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                return getCacheName(cacheInstance, cacheLoader);
            }
            return GetAllPresentAdvice.locateCallerCacheName();
        }

        /**
         * Runs even when the method threw; because result and throwable are writable, assigning
         * them replaces the value returned or the exception thrown to the caller.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Origin("#m") String methodName,
                @Advice.Argument(0) Object key,
                @Advice.AllArguments Object[] allArgs,
                @Advice.Local("mockResult") io.evrebex.agent.bootstrap.model.MockResult mockResult,
                @Advice.This Object cacheInstance,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                @Advice.Thrown(readOnly = false) Throwable throwable) {
            if (isAsyncCache(cacheInstance)) {
                return;
            }
            Object cacheLoader = resolveLoader(cacheInstance, allArgs);
            // Replay: substitute the mocked result or throwable.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                // A recorded failure is rethrown in place of whatever the skipped method produced.
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    result = mockResult.getResult();
                }
                // Replayed calls are never recorded again.
                return;
            }

            String cacheName = resolveAdmittedCacheName(cacheInstance, cacheLoader);
            // Recording needs an admitted cache name, resolved again here from the same instance
            // and arguments as at entry; only an admitted call entered the collect guard.
            if (ContextManager.needRecord()
                    && cacheName != null
                    && RepeatedCollectManager.exitAndValidate()) {
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);
                if (throwable != null) {
                    // A thrown exception is recorded with the hit flag set to true.
                    extractor.record(throwable, true);
                } else {
                    // The hit flag lets replay tell a recorded null value apart from a recorded
                    // miss.
                    boolean hit = isCacheHit(cacheInstance, methodName, key, result);
                    extractor.record(result, hit);
                }
            }
        }


        /**
         * A non-null result counts as a hit. A null result from
         * {@code getIfPresent}/{@code getIfPresentQuietly} is checked against
         * the cache's {@code data} map; in every other case, or when the
         * check cannot be made, the call counts as a hit.
         */
        public static boolean isCacheHit(Object cacheInstance, String methodName, Object key, Object result) {
            // Example: get returning "v" is a hit at once; getIfPresent returning null goes on to
            // check the data map.
            if (result != null) {
                return true;
            }
            boolean isGetIfPresent = methodName != null
                    && (methodName.equals("getIfPresent")
                        || methodName.equals("getIfPresentQuietly"));
            if (!isGetIfPresent) {
                return true;
            }
            // null result on a getIfPresent family method - peek `data`.
            try {
                // Both fields must exist; a class lacking either falls back to counting the call
                // as a hit.
                java.lang.reflect.Field dataField =
                        CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "data");
                java.lang.reflect.Field nodeFactoryField =
                        CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "nodeFactory");
                if (dataField == null || nodeFactoryField == null) {
                    return true;
                }
                Object data = dataField.get(cacheInstance);
                Object nodeFactory = nodeFactoryField.get(cacheInstance);
                if (!(data instanceof java.util.Map) || nodeFactory == null) {
                    return true;
                }
                // The data map may be keyed by a value other than the raw key, so the node
                // factory's lookup key is used when that method exists and returns non-null.
                Object lookupKey = key;
                try {
                    java.lang.reflect.Method m = nodeFactory.getClass()
                            .getMethod("newLookupKey", Object.class);
                    m.setAccessible(true);
                    Object lk = m.invoke(nodeFactory, key);
                    if (lk != null) {
                        lookupKey = lk;
                    }
                } catch (Throwable ignore) {
                    // NodeFactory variant may not expose newLookupKey -
                    // probe the data map directly with the raw key.
                }
                Object node = ((java.util.Map<?, ?>) data).get(lookupKey);
                // A node present while the result is null still counts as a hit; an absent node is
                // the only way to get a miss here.
                return node != null;
            } catch (Throwable t) {
                // Any reflection failure is treated as a hit rather than letting the read advice
                // fail.
                return true;
            }
        }

        /**
         * Returns true when the cache instance's {@code isAsync} field is set.
         */
        public static boolean isAsyncCache(Object cacheInstance) {
            // A null instance is treated as synchronous.
            if (cacheInstance == null) {
                return false;
            }
            try {
                java.lang.reflect.Field f =
                        CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "isAsync");
                if (f == null) {
                    return false;
                }
                Object v = f.get(cacheInstance);
                // A missing field or a non-Boolean value both mean not async.
                return v instanceof Boolean && ((Boolean) v).booleanValue();
            } catch (Throwable t) {
                return false;
            }
        }

        public static Object getCacheLoader(Object cacheInstance) {
            if (cacheInstance == null) return null;
            try {
                // The field is looked up through the superclasses too (the runtime class is a
                // generated subclass); when absent the cache is treated as having no loader.
                java.lang.reflect.Field cacheLoaderField =
                        CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "cacheLoader");
                return cacheLoaderField == null ? null : cacheLoaderField.get(cacheInstance);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * Returns the cache's {@code cacheLoader} field when set; otherwise the
         * second argument when it is a {@code Function} or {@code BiFunction};
         * otherwise {@code null}.
         */
        public static Object resolveLoader(Object cacheInstance, Object[] allArgs) {
            Object cacheLoader = getCacheLoader(cacheInstance);
            if (cacheLoader != null) return cacheLoader;
            // Example: computeIfAbsent(key, fn, ...) on a cache with no cacheLoader field value
            // returns fn; a non-function second argument yields null.
            if (allArgs != null
                    && allArgs.length >= 2
                    && allArgs[1] != null
                    && (allArgs[1] instanceof Function || allArgs[1] instanceof BiFunction)) {
                return allArgs[1];
            }
            return null;
        }

        /**
         * Name resolution order: the cache's name field, then the loader's located class, then a
         * fixed fallback.
         */
        public static String getCacheName(Object cacheInstance, Object loader) {
            if (cacheInstance != null) {
                try {
                    java.lang.reflect.Field cacheNameField =
                            CacheLoaderUtil.findFieldCached(cacheInstance.getClass(), "name");
                    Object name = cacheNameField == null ? null : cacheNameField.get(cacheInstance);
                    if (name != null) {
                        return name.toString();
                    }
                } catch (IllegalAccessException e) {
                    // try the next strategy
                }
            }

            // Fall back to the loader's located class, then to "default".
            if (loader != null) {
                String located = CacheLoaderUtil.getLocatedClass(loader);
                if (located != null && !located.isEmpty()) {
                    return located;
                }
            }

            // All caches without a name or a located loader class share this one name, so their
            // recorded entries are told apart only by method and key.
            return "default";
        }
    }

    /**
     * Intercepts {@code computeIfAbsent} / {@code compute} on the sync caches.
     * On replay a recorded hit returns the recorded value and a recorded miss
     * runs the loader directly; on record the loader is wrapped so the exit
     * advice can tell whether it ran.
     */
    public static class LoaderAdvice {
        /**
         * Enter advice for compute-style calls; loaderArg is writable so record mode can replace
         * the loader the real method will call.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class, skipOn = Advice.OnNonDefaultValue.class)
        public static boolean onEnter(
                @Advice.Argument(0) Object key,
                @Advice.Argument(value = 1, readOnly = false, optional = true, typing = Assigner.Typing.DYNAMIC) Object loaderArg,
                @Advice.AllArguments Object[] allArgs,
                @Advice.Origin("#m") String methodName,
                @Advice.Local("mockResult") io.evrebex.agent.bootstrap.model.MockResult mockResult,
                @Advice.Local("admitted") boolean admitted,
                @Advice.Local("cacheName") String cacheName,
                @Advice.Local("loaderError") Throwable loaderError,
                @Advice.This Object cacheInstance) {
            if (GetAdvice.isAsyncCache(cacheInstance)) {
                return false;
            }
            Object cacheLoader = GetAdvice.resolveLoader(cacheInstance, allArgs);
            // admitted is kept in a local so exit records only calls that enter accepted.
            admitted = CacheLoaderUtil.needRecordOrReplay(cacheLoader);
            if (!admitted) {
                return false;
            }
            cacheName = GetAdvice.getCacheName(cacheInstance, cacheLoader);

            if (ContextManager.needReplay()) {
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);
                // The decision is a hit, a miss, or neither; neither lets the real method run.
                CaffeineExtractor.LoaderReplay decision = extractor.replayLoader();
                if (decision.isHit()) {
                    mockResult = io.evrebex.agent.bootstrap.model.MockResult.success(false, decision.getValue());
                    return true;
                }
                if (decision.isMiss()) {
                    Object loaderResult;
                    try {
                        // On a replay miss the loader runs here and the real method is skipped, so
                        // its result is returned but never stored in the cache.
                        loaderResult = invokeLoader(loaderArg, key);
                    } catch (Throwable t) {
                        // The loader failure is held in a local and the real method is skipped;
                        // exit then throws it to the caller.
                        loaderError = t;
                        return true;
                    }
                    mockResult = io.evrebex.agent.bootstrap.model.MockResult.success(false, loaderResult);
                    return true;
                }
                // A replay with no recorded decision falls through to the real cache call.
                return false;
            }

            if (ContextManager.needRecord()) {
                // Reset before wrapping so an earlier call's invocation flag cannot make this call
                // look like a miss.
                LoaderProbe.reset();
                if (loaderArg != null) {
                    // Wrap the loader so the exit advice can tell whether it was invoked.
                    loaderArg = LoaderProbe.wrap(loaderArg);
                }
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Origin("#m") String methodName,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") io.evrebex.agent.bootstrap.model.MockResult mockResult,
                @Advice.Local("admitted") boolean admitted,
                @Advice.Local("cacheName") String cacheName,
                @Advice.Local("loaderError") Throwable loaderError,
                @Advice.This Object cacheInstance,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                @Advice.Thrown(readOnly = false) Throwable throwable) {
            if (GetAdvice.isAsyncCache(cacheInstance)) {
                return;
            }
            // A loader failure from replay takes precedence over any mock result.
            if (loaderError != null) {
                throwable = loaderError;
                LoaderProbe.clear();
                return;
            }
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                } else {
                    result = mockResult.getResult();
                }
                // The probe is cleared on every exit path so state does not leak between calls on
                // the same thread.
                LoaderProbe.clear();
                return;
            }
            // A hit is recorded when the loader was not invoked.
            if (admitted && ContextManager.needRecord() && throwable == null) {
                boolean loaderInvoked = LoaderProbe.wasInvoked();
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);
                // Example: computeIfAbsent on a key already cached never calls the wrapped loader,
                // so wasInvoked is false and the result is recorded as a hit.
                extractor.record(result, !loaderInvoked);
            }
            // Reset the probe state so it does not carry over to a later call.
            LoaderProbe.clear();
        }

        /**
         * Runs the loader on a replay miss. A {@code BiFunction} loader gets a
         * {@code null} current value. Failures are logged and rethrown. Public: the
         * advice that calls it is inlined into the cache class.
         */
        public static Object invokeLoader(Object loader, Object key) {
            try {
                if (loader instanceof Function) {
                    return ((Function<Object, Object>) loader).apply(key);
                }
                if (loader instanceof BiFunction) {
                    return ((BiFunction<Object, Object, Object>) loader).apply(key, null);
                }
                // A loader that is neither a Function nor a BiFunction produces null rather than
                // an error.
                return null;
            } catch (Throwable t) {
                // The loader's failure is logged and rethrown, so the caller gets the exception.
                LogManager.warn("[sp]caffeine.invokeLoader",
                    "loader threw: " + t.getClass().getName() + ": " + t.getMessage());
                throw t;
            }
        }
    }

    /**
     * Records and replays {@code getAllPresent}, which has no loader. A call is
     * admitted only when a caller frame belongs to a configured coverage
     * package; that caller's class name is used as the cache name. Keys are
     * normalized to a sorted list of strings.
     */
    public static class GetAllPresentAdvice {
        /**
         * Enter advice for getAllPresent; the normalized key computed here is kept in a local so
         * exit records under the same key that replay looks up.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class, skipOn = Advice.OnNonDefaultValue.class)
        public static boolean onEnter(
                @Advice.Argument(0) Object keys,
                @Advice.Origin("#m") String methodName,
                @Advice.Local("mockResult") io.evrebex.agent.bootstrap.model.MockResult mockResult,
                @Advice.Local("admitted") boolean admitted,
                @Advice.Local("cacheName") String cacheName,
                @Advice.Local("normKey") Object normKey,
                @Advice.This Object cacheInstance) {
            if (GetAdvice.isAsyncCache(cacheInstance)) {
                return false;
            }
            cacheName = locateCallerCacheName();
            // Admission depends only on a coverage-package caller, not on any loader.
            admitted = cacheName != null;
            if (!admitted) {
                return false;
            }
            // Sort the keys so the cache key does not depend on iteration order.
            normKey = normalizeKeys(keys);

            // Without replay nothing is short-circuited; recording happens entirely in exit.
            if (ContextManager.needReplay()) {
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, normKey);
                CaffeineExtractor.MapReplay decision = extractor.replayMap();
                // When no map was recorded the real method runs and its live result is returned.
                if (decision.isFound()) {
                    mockResult = io.evrebex.agent.bootstrap.model.MockResult.success(false, decision.getMap());
                    return true;
                }
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Local("mockResult") io.evrebex.agent.bootstrap.model.MockResult mockResult,
                @Advice.Local("admitted") boolean admitted,
                @Advice.Local("cacheName") String cacheName,
                @Advice.Local("normKey") Object normKey,
                @Advice.Origin("#m") String methodName,
                @Advice.This Object cacheInstance,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                @Advice.Thrown(readOnly = false) Throwable throwable) {
            // Map replay carries only a result; no recorded throwable is substituted here.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                result = mockResult.getResult();
                return;
            }
            // Calls that were not admitted or that threw are not recorded.
            if (!admitted || throwable != null) {
                return;
            }
            // Unlike GetAdvice, no collect guard is used, so each admitted call records its own
            // map.
            if (ContextManager.needRecord()) {
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, normKey);
                extractor.recordMap(result);
            }
        }


        /** Sorts Iterable keys as strings for a deterministic cache key. */
        public static Object normalizeKeys(Object keys) {
            try {
                // Example: keys ["b", 1, "a"] become ["1", "a", "b"]; sorting is by string, so
                // "10" precedes "9", and null keys become "null".
                List<String> ks = new ArrayList<String>();
                // A null or non-Iterable argument yields an empty list, so all such calls share
                // one key.
                if (keys instanceof Iterable) {
                    for (Object k : (Iterable<?>) keys) {
                        ks.add(String.valueOf(k));
                    }
                }
                Collections.sort(ks);
                return ks;
            } catch (Throwable t) {
                // If iteration or sorting fails the raw argument is used as the key unchanged.
                return keys;
            }
        }

        /**
         * Walks the call stack and returns the class name of the first frame
         * that starts with one of the configured coverage packages. Frames
         * whose class starts with {@code com.github.benmanes.caffeine},
         * {@code io.evrebex} or {@code java.} are skipped. Returns null when
         * no coverage packages are configured or no frame matches.
         */
        public static String locateCallerCacheName() {
            try {
                java.util.Set<String> cov = io.evrebex.agent.bootstrap.Config.get().getCoveragePackages();
                // Without configured coverage packages, no loader-less read is ever admitted.
                if (cov == null || cov.isEmpty()) {
                    return null;
                }
                // The array includes frames of this helper, Thread.getStackTrace and the advice's
                // host cache class, all removed by the prefix checks below.
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                for (StackTraceElement e : st) {
                    String cn = e.getClassName();
                    // Skip Caffeine internals, agent classes and JDK frames.
                    if (cn.startsWith("com.github.benmanes.caffeine")
                            || cn.startsWith("io.evrebex")
                            || cn.startsWith("java.")) {
                        continue;
                    }
                    // The first matching frame wins, so the caller closest to the cache call names
                    // the cache; one cache read from two classes is recorded under two names.
                    for (String p : cov) {
                        if (cn.startsWith(p)) {
                            return cn;
                        }
                    }
                }
                return null;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Enter-only advice: the put is recorded before the real method runs, whatever its outcome.
     */
    public static class PutAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(0) Object key,
                @Advice.Argument(1) Object value,
                @Advice.Origin("#m") String methodName,
                @Advice.This Object cacheInstance) {
            // Only the cacheLoader field is consulted, so caches built without a loader never
            // record puts.
            Object cacheLoader = GetAdvice.getCacheLoader(cacheInstance);
            if (ContextManager.needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = GetAdvice.getCacheName(cacheInstance, cacheLoader);
                // Key and value together form the recorded key, so two puts of different values to
                // one key are recorded separately.
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, new Object[]{key, value});
                extractor.record(value);
            }
        }
    }

    /**
     * Records the whole argument map as both key and value, before the real putAll runs.
     */
    public static class PutAllAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(0) Object map,
                @Advice.Origin("#m") String methodName,
                @Advice.This Object cacheInstance) {
            Object cacheLoader = GetAdvice.getCacheLoader(cacheInstance);
            if (ContextManager.needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = GetAdvice.getCacheName(cacheInstance, cacheLoader);
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, new Object[]{map});
                extractor.record(map);
            }
        }
    }

    /**
     * Records each single-key removal with a null value under the removed key.
     */
    public static class InvalidateAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(0) Object key,
                @Advice.Origin("#m") String methodName,
                @Advice.This Object cacheInstance) {
            // Like the other write advice, there is no async check, and admission depends only on
            // the cacheLoader field.
            Object cacheLoader = GetAdvice.getCacheLoader(cacheInstance);
            if (ContextManager.needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = GetAdvice.getCacheName(cacheInstance, cacheLoader);
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, key);
                extractor.record(null);
            }
        }
    }

    /**
     * Records a clear call with a null value under a fixed key.
     */
    public static class InvalidateAllAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Origin("#m") String methodName,
                @Advice.This Object cacheInstance) {
            Object cacheLoader = GetAdvice.getCacheLoader(cacheInstance);
            if (ContextManager.needRecord() && CacheLoaderUtil.needRecordOrReplay(cacheLoader)) {
                String cacheName = GetAdvice.getCacheName(cacheInstance, cacheLoader);
                // Every clear on the same cache name shares this literal key.
                CaffeineExtractor extractor = new CaffeineExtractor(cacheName, methodName, "ALL");
                extractor.record(null);
            }
        }
    }


}
