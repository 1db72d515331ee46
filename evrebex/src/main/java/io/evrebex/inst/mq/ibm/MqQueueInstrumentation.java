/*
 * Weaves record and replay around the two-argument MQQueue.put and MQQueue.get. In each enter
 * advice, a recording context calls RepeatedCollectManager.enter() and sets entered. A record or
 * replay context also builds an IbmMqExtractor keyed "put:" or "get:" plus the queue name.
 * @Advice.Local carries the extractor, mock result, entered flag and, for get, the message object
 * through to the exit advice. In replay, a usable mock result makes enter return true, which skips
 * the real MQ call. In record, exit calls exitAndValidate() and records only when it returns true.
 */
package io.evrebex.inst.mq.ibm;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;

import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class MqQueueInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("com.ibm.mq.MQQueue");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Both methods are matched only by name, public visibility and argument count, so every
        // public two-argument put or get overload on MQQueue is woven.
        return Arrays.asList(
                new MethodInstrumentation(
                        named("put").and(isPublic()).and(takesArguments(2)),
                        PutAdvice.class.getName()),
                new MethodInstrumentation(
                        named("get").and(isPublic()).and(takesArguments(2)),
                        GetAdvice.class.getName()));
    }

    public static class PutAdvice {
        /**
         * Returning true skips the real put because of skipOn = OnNonDefaultValue; the outgoing
         * message body is read here, before put runs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.This Object queue,
                @Advice.Argument(0) Object mqMessage,
                @Advice.Local("extractor") IbmMqExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            System.out.println("[SP-MQ-DEBUG] PutAdvice.onEnter: needRecord=" + ContextManager.needRecord() + ", needReplay=" + ContextManager.needReplay() + ", needRecordOrReplay=" + ContextManager.needRecordOrReplay());
            // entered marks that enter() was called, so onExit calls exitAndValidate only after a
            // matching enter.
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }
            if (ContextManager.needRecordOrReplay()) {
                String queueName = IbmMqReflectUtil.getQueueName(queue);
                String messageBody = IbmMqReflectUtil.getMessageBody(mqMessage);
                extractor = new IbmMqExtractor("put:" + queueName, messageBody);
                if (ContextManager.needReplay()) {
                    mockResult = extractor.replaySend();
                    // Only a non-null result whose notIgnoreMockResult() is true skips the real
                    // put; otherwise put runs normally.
                    return mockResult != null && mockResult.notIgnoreMockResult();
                }
            }
            return false;
        }

        /**
         * Runs after a normal return, a throw or a skipped put; readOnly = false lets the
         * assignment below replace the exception the method ends with.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") IbmMqExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("entered") boolean entered) {
            System.out.println("[SP-MQ-DEBUG] PutAdvice.onExit: entered=" + entered + ", extractor=" + (extractor != null ? "found" : "null") + ", needRecord=" + ContextManager.needRecord());
            // A used mock means the real put never ran, so nothing is recorded; a replayed
            // throwable is thrown to the caller in place of a normal return.
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                }
                return;
            }
            if (entered && ContextManager.needRecord() && extractor != null) {
                if (RepeatedCollectManager.exitAndValidate()) {
                    System.out.println("[SP-MQ-DEBUG] PutAdvice.onExit: calling extractor.recordSend");
                    // No message ID is passed here, so the recorded response body is null, or the
                    // serialized throwable when put failed.
                    extractor.recordSend(null, throwable);
                }
            }
        }
    }

    public static class GetAdvice {
        /**
         * Unlike put, the request body is null, so the key holds only the queue name; the received
         * body is read in onExit, after get has filled the message.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(
                @Advice.This Object queue,
                @Advice.Argument(0) Object mqMessage,
                @Advice.Local("extractor") IbmMqExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("mqMsg") Object mqMsg,
                @Advice.Local("entered") boolean entered) {
            System.out.println("[SP-MQ-DEBUG] GetAdvice.onEnter: needRecord=" + ContextManager.needRecord() + ", needReplay=" + ContextManager.needReplay() + ", needRecordOrReplay=" + ContextManager.needRecordOrReplay());
            if (ContextManager.needRecord()) {
                RepeatedCollectManager.enter();
                entered = true;
            }
            if (ContextManager.needRecordOrReplay()) {
                String queueName = IbmMqReflectUtil.getQueueName(queue);
                // The byte[] cast selects the correlation-ID constructor, whose null argument
                // leaves the request body null.
                extractor = new IbmMqExtractor("get:" + queueName, (byte[]) null);
                // Kept in a Local so onExit reads the body from the same message object that get
                // filled.
                mqMsg = mqMessage;
                if (ContextManager.needReplay()) {
                    mockResult = extractor.replayReceive();
                    // A replayed String is written into the caller's message before get is
                    // skipped, so the caller reads the recorded body as if get had run.
                    if (mockResult != null && mockResult.notIgnoreMockResult() && mockResult.getResult() instanceof String) {
                        IbmMqReflectUtil.writeMessageBody(mqMessage, (String) mockResult.getResult());
                    }
                    return mockResult != null && mockResult.notIgnoreMockResult();
                }
            }
            return false;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Thrown(readOnly = false) Throwable throwable,
                @Advice.Local("extractor") IbmMqExtractor extractor,
                @Advice.Local("mockResult") MockResult mockResult,
                @Advice.Local("mqMsg") Object mqMsg,
                @Advice.Local("entered") boolean entered) {
            System.out.println("[SP-MQ-DEBUG] GetAdvice.onExit: entered=" + entered + ", extractor=" + (extractor != null ? "found" : "null") + ", needRecord=" + ContextManager.needRecord());
            if (mockResult != null && mockResult.notIgnoreMockResult()) {
                if (mockResult.getThrowable() != null) {
                    throwable = mockResult.getThrowable();
                }
                return;
            }
            if (entered && ContextManager.needRecord() && extractor != null) {
                if (RepeatedCollectManager.exitAndValidate()) {
                    // The body is read only after get returns, when the message holds the received
                    // data; a read failure gives "" rather than an exception.
                    String body = IbmMqReflectUtil.getMessageBody(mqMsg);
                    System.out.println("[SP-MQ-DEBUG] GetAdvice.onExit: calling extractor.recordReceive");
                    extractor.recordReceive(body, throwable);
                }
            }
        }
    }
}
