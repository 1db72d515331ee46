/*
 * Intercepts the asynchronous map operations of org.redisson.RedissonMapCache with Byte Buddy
 * advice, so each call can either be served a prepared result or run normally with its outcome
 * passed on. typeMatcher picks the class by its exact name, and methodAdvices pairs a method
 * matcher with the name of one nested advice class. Each onEnter builds a command label plus a key
 * string, reads the map's name and commandExecutor fields, and asks
 * RedissonMapCacheProvider.methodOnEnter for a MockResult. The advice local variable carries that
 * MockResult to onExit. onExit rebuilds the same label and key and hands them, with the returned
 * future, to methodOnExit, whose result replaces the method's return value.
 */
package io.evrebex.inst.redisson.v3;

import static org.redisson.client.protocol.RedisCommands.HDEL;
import static org.redisson.client.protocol.RedisCommands.HEXISTS;
import static org.redisson.client.protocol.RedisCommands.HGET;
import static org.redisson.client.protocol.RedisCommands.HMSET;
import static org.redisson.client.protocol.RedisCommands.HSET;
import static org.redisson.client.protocol.RedisCommands.HSETNX;
import static org.redisson.client.protocol.RedisCommands.HVALS;
import static shaded.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.redis.common.RedisKeyUtil;
import io.evrebex.inst.redisson.v3.common.RedissonHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.api.RFuture;
import org.redisson.command.CommandAsyncExecutor;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * RedissonMapCache instrumentation for Redis map operations with TTL support.
 */
public class RedissonMapCacheInstrumentation extends TypeInstrumentation {

    /**
     * Matches only the class with exactly this name; subclasses and other Redisson map types are
     * not selected by this matcher.
     */
    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // The name is given as a string, so the Redisson class need not be loaded when the matcher
        // is built.
        return named("org.redisson.RedissonMapCache");
    }

    /**
     * Each entry pairs a method matcher with the name of the advice class woven into the matched
     * method. If a Redisson signature does not fit a matcher, that method is simply left without
     * advice.
     */
    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Overloads with the same name are told apart by argument count. putOperationAsync takes 2
        // or 6, fastPutOperationAsync 2 or 6, removeOperationAsync 1 or 2, and
        // replaceOperationAsync 2 or 3, so each overload gets its own advice class and its own
        // command label. The 6-argument putOperationAsync must have longs at positions 2 to 5. The
        // 6-argument fastPutOperationAsync only needs a long at 2 and a TimeUnit at 3, so its
        // first two argument types are not checked.
        return Arrays.asList(
                // containsKeyOperationAsync(String name, Object key)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("containsKeyOperationAsync"))
                                .and(takesArgument(0, String.class))
                                .and(takesArgument(1, Object.class)),
                        ContainsKeyOperationAdvice.class.getName()),
                
                // containsValueAsync(Object value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("containsValueAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Object.class)),
                        ContainsValueAdvice.class.getName()),
                
                // getAllOperationAsync(Set<K> keys)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("getAllOperationAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Set.class)),
                        GetAllOperationAdvice.class.getName()),
                
                // getOperationAsync(K key)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("getOperationAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Object.class)),
                        GetOperationAdvice.class.getName()),
                
                // putOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("putOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        PutOperationAdvice.class.getName()),
                
                // putOperationAsync(K key, V value, long, long, long, long)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("putOperationAsync"))
                                .and(takesArguments(6))
                                .and(takesArgument(2, long.class))
                                .and(takesArgument(3, long.class))
                                .and(takesArgument(4, long.class))
                                .and(takesArgument(5, long.class)),
                        PutOperationTtlAdvice.class.getName()),
                
                // fastPutOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastPutOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        FastPutOperationAdvice.class.getName()),
                
                // fastPutOperationAsync(K key, V value, long ttl, TimeUnit ttlUnit, ...) with six arguments
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastPutOperationAsync"))
                                .and(takesArguments(6))
                                .and(takesArgument(2, long.class))
                                .and(takesArgument(3, named("java.util.concurrent.TimeUnit"))),
                        FastPutOperationTtlAdvice.class.getName()),
                
                // putIfAbsentOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("putIfAbsentOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        PutIfAbsentOperationAdvice.class.getName()),
                
                // putIfExistsOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("putIfExistsOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        PutIfExistsOperationAdvice.class.getName()),
                
                // fastPutIfAbsentOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastPutIfAbsentOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        FastPutIfAbsentOperationAdvice.class.getName()),
                
                // fastPutIfExistsOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastPutIfExistsOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        FastPutIfExistsOperationAdvice.class.getName()),
                
                // removeOperationAsync(Object key)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("removeOperationAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Object.class)),
                        RemoveOperationAdvice.class.getName()),
                
                // removeOperationAsync(Object key, Object value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("removeOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        RemoveOperation2Advice.class.getName()),
                
                // fastRemoveOperationAsync(K... keys)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastRemoveOperationAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Object[].class)),
                        FastRemoveOperationAdvice.class.getName()),
                
                // fastRemoveOperationBatchAsync(K... keys)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastRemoveOperationBatchAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Object[].class)),
                        FastRemoveOperationBatchAdvice.class.getName()),
                
                // replaceOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("replaceOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        ReplaceOperationAdvice.class.getName()),
                
                // replaceOperationAsync(K key, V oldValue, V newValue)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("replaceOperationAsync"))
                                .and(takesArguments(3))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class))
                                .and(takesArgument(2, Object.class)),
                        ReplaceOperation3Advice.class.getName()),
                
                // fastReplaceOperationAsync(K key, V value)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("fastReplaceOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, Object.class)),
                        FastReplaceOperationAdvice.class.getName()),
                
                // addAndGetOperationAsync(K key, Number delta)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("addAndGetOperationAsync"))
                                .and(takesArguments(2))
                                .and(takesArgument(0, Object.class))
                                .and(takesArgument(1, named("java.lang.Number"))),
                        AddAndGetOperationAdvice.class.getName()),
                
                // putAllOperationAsync(Map<? extends K, ? extends V> map)
                new MethodInstrumentation(
                        isMethod()
                                .and(named("putAllOperationAsync"))
                                .and(takesArguments(1))
                                .and(takesArgument(0, Map.class)),
                        PutAllOperationAdvice.class.getName())
        );
    }

    /**
     * Public and static because the advice bodies are inlined into RedissonMapCache methods and
     * call this from inside that class. Every onEnter and every onExit calls it, so one
     * intercepted call resolves the URI twice.
     */
    public static String resolveRedisUri(CommandAsyncExecutor commandExecutor) {
        // Guards both links of the chain, so an instance without an executor or connection manager
        // yields a null URI instead of a NullPointerException. The null URI is then passed to the
        // provider like any other value.
        if (commandExecutor == null || commandExecutor.getConnectionManager() == null) {
            // A null here is not an error; callers forward it unchanged to methodOnEnter or
            // methodOnExit.
            return null;
        }
        // The URI lookup itself is delegated to RedissonHelper, which is given the connection
        // manager and not the executor.
        return RedissonHelper.getRedisUri(commandExecutor.getConnectionManager());
    }

    /**
     * Advice for containsKeyOperationAsync. The matcher wants a String at position 0 and the key
     * at position 1, so the advice reads argument 1 for the key. For the map name it reads the
     * instance's name field, not argument 0.
     */
    public static class ContainsKeyOperationAdvice {
        /**
         * skipOn = OnNonDefaultValue means a true return skips the original method body, and
         * suppress = Throwable swallows any exception the advice throws, so a fault here never
         * reaches the caller. Traced: if methodOnEnter returns a MockResult whose
         * notIgnoreMockResult() is true, this returns true, the body is skipped, and onExit sees a
         * null result. If it returns null, this returns false and the real body runs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(1) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label is HEXISTS's command name combined with "mapCache". The key is
            // String.valueOf(key), so a null key becomes the text "null" rather than failing.
            // Assigning to the @Advice.Local parameter stores the MockResult where onExit's
            // parameter of the same local name can read it.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HEXISTS.getName(), "mapCache"),
                    name,
                    String.valueOf(key));
            // Both conditions must hold for the body to be skipped. A MockResult that is present
            // but marked as ignored still lets the real Redis call run.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * Runs after the method returns normally, and also after a skipped body, in which case the
         * return value is still null. With no onThrowable setting, it does not run when the
         * original method throws.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(1) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // readOnly = false makes this assignment replace what the caller receives. The label
            // and key must stay identical to those built in onEnter, so both halves of one call
            // describe the same operation.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HEXISTS.getName(), "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for containsValueAsync(Object value). Here argument 0 is a value, not a key, and its
     * string form is the identifier passed to the provider.
     */
    public static class ContainsValueAdvice {
        /**
         * Same skip rule as the other advices: the body is skipped only when a usable MockResult
         * comes back. Any Throwable raised here is suppressed by Byte Buddy.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object value,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label is built from HVALS's command name and "mapCache", and the identifier is
            // String.valueOf(value). For example, a value of 42 gives "42", and null gives "null".
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HVALS.getName(), "mapCache"),
                    name,
                    String.valueOf(value));
            // Returning false when the provider gives null keeps the real call, so this advice
            // changes nothing unless the provider supplies a usable result.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The result is typed RFuture<Boolean>, matching the boolean answer of a contains check.
         * It is null whenever onEnter skipped the body.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object value,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Repeats onEnter's HVALS label and value text exactly; if either side changes, both
            // must change together.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HVALS.getName(), "mapCache"),
                    name,
                    String.valueOf(value),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for getAllOperationAsync(Set keys). The whole key set is folded into one identifier,
     * so one call is recorded or mocked as a single unit, not per key.
     */
    public static class GetAllOperationAdvice {
        /**
         * The raw Set parameter lets the advice bind whatever generic type the intercepted method
         * declares.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Set keys,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Uses the literal "HMGET" with "mapCache" instead of a RedisCommands constant. The
            // key text comes from RedisKeyUtil.generate(keys) applied to the set, not from
            // String.valueOf.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("HMGET", "mapCache"),
                    name,
                    RedisKeyUtil.generate(keys));
            // A true result skips the real multi-key read entirely, so no Redis traffic happens
            // for that call.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The result is typed RFuture<Map>, matching a key-to-value answer. It is null when
         * onEnter skipped the body.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Set keys,
                @Advice.Return(readOnly = false) RFuture<Map> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The set is passed through RedisKeyUtil.generate again at exit. A set whose contents
            // change between entry and exit could therefore yield a different identifier on each
            // side.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("HMGET", "mapCache"),
                    name,
                    RedisKeyUtil.generate(keys),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the single-key getOperationAsync(K key); argument 0 is the key.
     */
    public static class GetOperationAdvice {
        /**
         * The enter half decides whether the stored value lookup runs at all: true from here means
         * no real read is made.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label is HGET's command name combined with "mapCache", and the identifier is the
            // key's string form.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HGET.getName(), "mapCache"),
                    name,
                    String.valueOf(key));
            // When this returns false, the local MockResult may still hold a non-null but ignored
            // result, and onExit receives that object.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture type is used because the value type of the map is not known to the
         * advice.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The HGET label and key text here match onEnter, and the provider's return value
            // becomes the future the caller sees.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HGET.getName(), "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the two-argument putOperationAsync. Only the key is read; the new value plays no
     * part in the identifier.
     */
    public static class PutOperationAdvice {
        /**
         * Skip and suppression rules are as in the other advices. The matched overload is the one
         * taking exactly two arguments.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label joins "hget", "hset", "putOperation" and "mapCache". Naming the operation
            // in the label keeps it apart from plain HSET or HGET labels used by other advices.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "putOperation", "mapCache"),
                    name,
                    String.valueOf(key));
            // A true return skips the real put, so the map is not written for that call.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture covers the previous value that a put returns, whatever its type.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The four-part label must stay identical to onEnter's, or enter and exit would
            // describe different operations.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "putOperation", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the six-argument putOperationAsync whose positions 2 to 5 are longs. The long
     * arguments are not read, so calls with different expiry settings on the same key share one
     * identifier.
     */
    public static class PutOperationTtlAdvice {
        /**
         * The enter logic matches the two-argument put; only the label differs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Adding "ttl" as a fifth label part separates this overload from the two-argument put
            // on the same key. For example, put(k, v) and put(k, v, ...longs) on key "a" get the
            // same key text "a" but different labels.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "putOperation", "mapCache", "ttl"),
                    name,
                    String.valueOf(key));
            // As elsewhere, a present MockResult that is not ignored is the only case that skips
            // the real write.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The exit signature mirrors PutOperationAdvice, and the return value is replaced by the
         * provider's result.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Keeps the five-part label with "ttl" so it matches this class's onEnter and not the
            // two-argument put.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "putOperation", "mapCache", "ttl"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the two-argument fastPutOperationAsync; its future carries a Boolean rather than
     * a previous value.
     */
    public static class FastPutOperationAdvice {
        /**
         * A true result means the real write is skipped and the caller gets whatever methodOnExit
         * returns.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label is HSET's command name plus "mapCache". This is the same label that
            // FastPutOperationTtlAdvice extends with "ttl".
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HSET.getName(), "mapCache"),
                    name,
                    String.valueOf(key));
            // A null MockResult short-circuits the && so notIgnoreMockResult is never called on
            // null.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The result is typed RFuture<Boolean>, matching fast-put's yes/no answer.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // HSET label and key text as in onEnter; the provider's return value replaces the
            // method's future.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HSET.getName(), "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the six-argument fastPutOperationAsync with a long at 2 and a TimeUnit at 3. Only
     * the key is read; the TTL values do not affect the identifier.
     */
    public static class FastPutOperationTtlAdvice {
        /**
         * The body is skipped on a usable MockResult, just as for the plain fast put.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The extra "ttl" part separates this overload's label from the two-argument
            // fastPutOperationAsync on the same key.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HSET.getName(), "mapCache", "ttl"),
                    name,
                    String.valueOf(key));
            // Same decision rule: a null or ignored MockResult lets the real TTL write run.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The Boolean future type matches the plain fast put; only the label differs.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The three-part HSET/"mapCache"/"ttl" label must equal onEnter's for the two halves
            // to line up.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HSET.getName(), "mapCache", "ttl"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for putIfAbsentOperationAsync(K key, V value); only the key is used to build the
     * identifier.
     */
    public static class PutIfAbsentOperationAdvice {
        /**
         * Returning true skips the conditional write, so nothing is stored even if the key is
         * absent in Redis.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label starts with "hsetnx" and "hget" and then "putIfAbsentOperation", which
            // distinguishes it from the plain HSETNX label of the fast variant.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hsetnx", "hget", "putIfAbsentOperation", "mapCache"),
                    name,
                    String.valueOf(key));
            // The skip decision rests only on the provider's answer, not on the key or value.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture holds the existing value the operation returns, whose type is not fixed
         * here.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Uses the same four-part label as onEnter, and the provider's result becomes the
            // returned future.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hsetnx", "hget", "putIfAbsentOperation", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for putIfExistsOperationAsync(K key, V value); the value argument is not read.
     */
    public static class PutIfExistsOperationAdvice {
        /**
         * A true return skips the real conditional write.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label combines "hget", "hset", "putIfExistsOperation" and "mapCache". The
            // operation name keeps it apart from putOperation, which uses the same first two
            // parts.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "putIfExistsOperation", "mapCache"),
                    name,
                    String.valueOf(key));
            // A false return leaves the original method to run, and its future reaches onExit.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture type matches the previous-value style return of this operation.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Label and key text mirror onEnter exactly.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "putIfExistsOperation", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for fastPutIfAbsentOperationAsync; its future carries a Boolean.
     */
    public static class FastPutIfAbsentOperationAdvice {
        /**
         * The body is skipped only when the provider returns a MockResult that is not marked as
         * ignored.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Uses the bare HSETNX command name with "mapCache", unlike the four-part label of
            // putIfAbsentOperationAsync.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HSETNX.getName(), "mapCache"),
                    name,
                    String.valueOf(key));
            // A null MockResult yields false here, so the real HSETNX-style call proceeds.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * RFuture<Boolean> matches the yes/no answer of a fast conditional put.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The HSETNX label is rebuilt identically for the exit side.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HSETNX.getName(), "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for fastPutIfExistsOperationAsync; only the key contributes to the identifier.
     */
    public static class FastPutIfExistsOperationAdvice {
        /**
         * Enter logic is shared with the other advices; only the label differs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label carries "fastPutIfExistsOperation", which keeps it distinct from
            // putIfExistsOperation even though both start with "hget" and "hset".
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "fastPutIfExistsOperation", "mapCache"),
                    name,
                    String.valueOf(key));
            // Returning true makes Byte Buddy skip the original body, and onExit then receives a
            // null future.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The Boolean future type matches the fast variant's return.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Repeats the onEnter label, so the recorded or mocked entry matches on both sides.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "fastPutIfExistsOperation", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the one-argument removeOperationAsync(Object key).
     */
    public static class RemoveOperationAdvice {
        /**
         * A true return skips the real removal, so the entry remains in Redis for that call.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label is HDEL's command name plus "mapCache", the same label as
            // FastRemoveOperationAdvice. The two are distinguished only by their key text: a
            // single key's string here, and a generated text from an array there.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HDEL.getName(), "mapCache"),
                    name,
                    String.valueOf(key));
            // The skip decision depends only on whether the provider supplied a usable MockResult.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture carries the removed value, whose type is unknown to the advice.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The HDEL label and String.valueOf(key) must match onEnter.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HDEL.getName(), "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the two-argument removeOperationAsync(key, value). Only argument 0 is read, so
     * two calls with the same key but different values produce the same identifier.
     */
    public static class RemoveOperation2Advice {
        /**
         * The body is skipped under the same rule as the one-argument removal.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label "hget", "hdel", "removeOperation2", "mapCache" separates this overload
            // from the single-key HDEL label.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hdel", "removeOperation2", "mapCache"),
                    name,
                    String.valueOf(key));
            // If false, the real conditional removal runs and its Boolean future goes to onExit.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * RFuture<Boolean> reflects whether the conditional removal happened.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The four-part label is kept identical to onEnter's.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hdel", "removeOperation2", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for fastRemoveOperationAsync(K... keys); the varargs arrive as one Object[] at
     * argument 0.
     */
    public static class FastRemoveOperationAdvice {
        /**
         * A true return skips the whole multi-key delete.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object[] keys,
                @Advice.Local("mockResult") MockResult mockResult) {
            // All keys are folded into one identifier by RedisKeyUtil.generate on the array. The
            // delete is therefore treated as a single operation under the HDEL label.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HDEL.getName(), "mapCache"),
                    name,
                    RedisKeyUtil.generate(keys));
            // The skip rule is the same as for the single-key removal.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * RFuture<Long> carries the count of removed fields.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object[] keys,
                @Advice.Return(readOnly = false) RFuture<Long> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Generates the key text from the same array again, so a change to the array in
            // between would alter it.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HDEL.getName(), "mapCache"),
                    name,
                    RedisKeyUtil.generate(keys),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for fastRemoveOperationBatchAsync(K... keys), the batch form of the multi-key
     * removal.
     */
    public static class FastRemoveOperationBatchAdvice {
        /**
         * A usable MockResult skips the batch call entirely.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object[] keys,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Inserting "batch" between HDEL and "mapCache" keeps the batch form's label apart
            // from fastRemoveOperationAsync on the same keys.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HDEL.getName(), "batch", "mapCache"),
                    name,
                    RedisKeyUtil.generate(keys));
            // A null or ignored MockResult lets the real batch removal run.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The result is typed RFuture<List>, unlike the Long count of the non-batch form.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object[] keys,
                @Advice.Return(readOnly = false) RFuture<List> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label including "batch", and the array-derived key text, must match onEnter.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HDEL.getName(), "batch", "mapCache"),
                    name,
                    RedisKeyUtil.generate(keys),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for the two-argument replaceOperationAsync(key, value).
     */
    public static class ReplaceOperationAdvice {
        /**
         * Returning true skips the replace, leaving the stored value unchanged.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label ends its operation part with "replaceOperation", which separates it from
            // the three-argument overload's "replaceOperation3".
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "replaceOperation", "mapCache"),
                    name,
                    String.valueOf(key));
            // The key's string form is the only call-specific input to the provider.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture holds the previous value returned by replace.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Same four-part label and key text as onEnter.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "replaceOperation", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for replaceOperationAsync(key, oldValue, newValue). Neither value is read, so the
     * identifier depends on the key alone.
     */
    public static class ReplaceOperation3Advice {
        /**
         * A usable MockResult skips the compare-and-replace.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The "replaceOperation3" part keeps this overload's label apart from the two-argument
            // replace on the same key.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "replaceOperation3", "mapCache"),
                    name,
                    String.valueOf(key));
            // False lets the real call run, and its Boolean future is passed to onExit.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * RFuture<Boolean> reports whether the old value matched and was replaced.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label stays identical to onEnter's so both sides refer to one operation.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hget", "hset", "replaceOperation3", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for fastReplaceOperationAsync(key, value), whose future carries a Boolean.
     */
    public static class FastReplaceOperationAdvice {
        /**
         * Skips the real replace on a usable MockResult, as in the other advices.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label begins with "hexists" rather than "hget", which, together with
            // "fastReplaceOperation", separates it from the non-fast replace labels.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hexists", "hset", "fastReplaceOperation", "mapCache"),
                    name,
                    String.valueOf(key));
            // A null MockResult short-circuits to false, so no method is called on it.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * Boolean future type matching the fast variant's yes/no answer.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture<Boolean> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The label and key text are built identically to onEnter's.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("hexists", "hset", "fastReplaceOperation", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for addAndGetOperationAsync(key, Number delta). The delta is not read, so two calls
     * on one key with deltas 1 and 5 share the same identifier.
     */
    public static class AddAndGetOperationAdvice {
        /**
         * A true return skips the real increment.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Uses the literal "HINCRBYFLOAT" with "mapCache" rather than a RedisCommands
            // constant.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("HINCRBYFLOAT", "mapCache"),
                    name,
                    String.valueOf(key));
            // The provider's answer alone decides whether the increment reaches Redis.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * The raw RFuture holds the new value, whose numeric type is not fixed here.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Object key,
                @Advice.Return(readOnly = false) RFuture result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The HINCRBYFLOAT label and key text must match onEnter.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate("HINCRBYFLOAT", "mapCache"),
                    name,
                    String.valueOf(key),
                    result,
                    mockResult);
        }
    }

    /**
     * Advice for putAllOperationAsync(Map map). The whole map, keys and values alike, is turned
     * into one identifier.
     */
    public static class PutAllOperationAdvice {
        /**
         * A true return skips the bulk write, so none of the entries are stored.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Map map,
                @Advice.Local("mockResult") MockResult mockResult) {
            // The HMSET command name with "mapCache" is the label, and RedisKeyUtil.generate(map)
            // produces the key text from the map argument.
            mockResult = RedissonMapCacheProvider.methodOnEnter(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HMSET.getName(), "mapCache"),
                    name,
                    RedisKeyUtil.generate(map));
            // The same skip rule as the other advices: only a present, non-ignored MockResult
            // skips the call.
            return mockResult != null && mockResult.notIgnoreMockResult();
        }
        
        /**
         * RFuture<Void> because a bulk put returns no data, only completion.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@Advice.FieldValue("name") String name,
                @Advice.FieldValue("commandExecutor") CommandAsyncExecutor commandExecutor,
                @Advice.Argument(0) Map map,
                @Advice.Return(readOnly = false) RFuture<Void> result,
                @Advice.Local("mockResult") MockResult mockResult) {
            // Rebuilds the map-derived key text at exit, so a map changed in between would give a
            // different identifier from the one used at entry.
            result = RedissonMapCacheProvider.methodOnExit(
                    resolveRedisUri(commandExecutor),
                    RedisKeyUtil.generate(HMSET.getName(), "mapCache"),
                    name,
                    RedisKeyUtil.generate(map),
                    result,
                    mockResult);
        }
    }
}
