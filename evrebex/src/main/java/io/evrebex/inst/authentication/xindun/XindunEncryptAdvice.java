package io.evrebex.inst.authentication.xindun;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.RepeatedCollectManager;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * ByteBuddy Advice for intercepting Xindun encryption method calls.
 *
 * <p>This class holds no instance state; all advice methods are static.
 */
public class XindunEncryptAdvice {

  /**
   * Method entry point - intercepts before the actual method execution.
   *
   * <p>Responsibilities: 1. Record the span start time 2. Enter repeated collect tracking if
   * recording 3. Look up the recorded call if REPLAY and return its deserialized result
   *
   * @param methodName The original method name being called (from @Advice.Origin)
   * @return The mocked result if REPLAY mode found one, null otherwise
   */
  @SuppressWarnings("unused")
  @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
  public static Object onEnter(
      @Advice.Origin("#t") String typeName,
      @Advice.Origin("#m") String methodName,
      @Advice.AllArguments Object[] args,
      @Advice.Local("spanStartMs") long spanStartMs) {

    // Taken before the replay lookup and carried to onExit through the shared local, so a recorded
    // span starts at method entry.
    spanStartMs = System.currentTimeMillis();

    // Enter repeated collect recording
    if (ContextManager.needRecord()) {
      // Paired with exitAndValidate() in onExit, which is likewise reached only while recording.
      RepeatedCollectManager.enter();
    }

    // Check if we're in REPLAY mode
    if (!ContextManager.needReplay()) {
      // Not replaying - let the original method execute
      return null;
    }

    // REPLAY mode - try to find and return the recorded value
    String operationName = typeName + "." + methodName;

    // Create a mocker to find the recorded call
    io.evrebex.agent.bootstrap.model.Mocker mocker =
        io.evrebex.inst.runtime.util.MockUtils.createEncryption(typeName, methodName);

    // Enable request merging
    mocker.setNeedMerge(true);

    // Built exactly as onExit builds it when recording, so a replay lookup can only hit if the
    // arguments give the same key.
    String requestKey = buildRequestKey(args);
    mocker.getTargetRequest().setBody(requestKey);

    // Try to find the recorded response
    io.evrebex.agent.bootstrap.model.Mocker replayMocker =
        io.evrebex.inst.runtime.util.MockUtils.replayMocker(
            mocker,
            io.evrebex.agent.bootstrap.model.MockStrategyEnum.FIND_LAST);

    if (io.evrebex.inst.runtime.util.MockUtils.checkResponseMocker(replayMocker)) {
      // Found recorded response - deserialize and return
      try {
        String responseType = replayMocker.getTargetResponse().getType();
        String responseBody = replayMocker.getTargetResponse().getBody();

        // Deserialize the response
        Object mockedResult =
            io.evrebex.inst.runtime.serializer.Serializer.deserialize(
                responseBody, responseType);

        LogManager.info("xindun.replay", "mock hit for " + operationName);
        // A non-null value makes skipOn bypass the original method, and onExit writes this value
        // back as the return value.
        return mockedResult;
      } catch (Throwable deserializeError) {
        // Deserialization failed, do not use mocked result (fall through to null)
        LogManager.warn("xindun.replay.deserialize", deserializeError);
        // Returning null lets the real method run, so an unreadable recording falls back to a live
        // call.
        return null;
      }
    }

    // No recording found - return null to let original method execute
    return null;
  }

  /**
   * Method exit point - intercepts after the method completes.
   *
   * <p>Responsibilities: 1. Capture return value from the original method 2. If RECORD mode,
   * serialize and store the return value 3. If REPLAY mode and mock was found, return the mocked
   * response
   *
   * @param methodName The original method name (from @Advice.Origin)
   * @param mockResult The mocked result from REPLAY mode (null if RECORD or not found)
   * @param returnValue The actual return value from the original method
   */
  @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
  public static void onExit(
      @Advice.Origin("#t") String typeName,
      @Advice.Origin("#m") String methodName,
      @Advice.AllArguments Object[] args,
      @Advice.Enter Object mockResult,
      @Advice.Local("spanStartMs") long spanStartMs,
      @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object returnValue) {

    // REPLAY mode with mock - return the mocked value
    if (mockResult != null) {
      // Override the return value with the mocked result
      returnValue = mockResult;
      // The return skips the recording branch, so a replayed result is never recorded again.
      // DYNAMIC typing lets this Object be cast at runtime to the method's return type.
      return;
    }

    // RECORD mode - save the return value
    if (ContextManager.needRecord()) {
      if (RepeatedCollectManager.exitAndValidate()) {
        try {
          String operationName = typeName + "." + methodName;

          io.evrebex.agent.bootstrap.model.Mocker mocker =
              io.evrebex.inst.runtime.util.MockUtils.createEncryption(typeName, methodName);

          // Enable request merging
          mocker.setNeedMerge(true);

          // Set request data
          String requestKey = buildRequestKey(args);
          mocker.getTargetRequest().setBody(requestKey);

          // Set response data
          mocker.getTargetResponse().setBody(Serializer.serialize(returnValue));
          // onExit also runs when the method throws (onThrowable). returnValue is then null, and
          // it is recorded with type "null".
          mocker.getTargetResponse().setType(returnValue != null ? returnValue.getClass().getName() : "null");

          // Mark span start time
          io.evrebex.inst.runtime.util.MockUtils.markSpanStart(mocker, spanStartMs);

          // Record the mocker
          io.evrebex.inst.runtime.util.MockUtils.recordMocker(mocker);

          LogManager.info("xindun.record", "recorded " + operationName);

        } catch (Throwable recordError) {
          // Recording failed - log but don't propagate
          LogManager.warn("xindun.record", recordError);
        }
      }
    }
  }

  /** Builds a request key for lookup purposes. Uses method arguments as the key. */
  public static String buildRequestKey(Object[] args) {
    // With no arguments the key is empty, so every argument-less call to one method shares a
    // recording.
    if (args == null || args.length == 0) {
      return "";
    }

    // Build key from first 2 args only
    StringBuilder sb = new StringBuilder();
    // Only the first two arguments count, each cut to 100 characters. ("abc", 7) gives "abc|7",
    // ("abc", 7, x) gives "abc|7|", and a null argument adds nothing, so (null, "b") gives "b".
    for (int i = 0; i < Math.min(args.length, 2); i++) {
      if (args[i] != null) {
        String str = String.valueOf(args[i]);
        // Truncate each argument to 100 characters
        sb.append(str, 0, Math.min(100, str.length()));
        if (i < args.length - 1) {
          sb.append("|");
        }
      }
    }
    return sb.toString();
  }
}
