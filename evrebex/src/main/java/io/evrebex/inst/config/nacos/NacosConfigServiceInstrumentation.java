/*
 * Intercepts the Nacos client's NacosConfigService so that config reads can be served from a
 * recording during replay and captured on live calls. typeMatcher selects the class by its exact
 * name, and methodAdvices pairs two method matchers with the same GetConfigAdvice. The advice
 * checks NacosReplayState before and after the real call and hands lookup and capture to
 * NacosConfigHelper.
 */
package io.evrebex.inst.config.nacos;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Type instrumentation for Nacos ConfigService.
 * Instruments NacosConfigService.getConfig() and getConfigAndSignListener()
 * to inject record/replay logic.
 */
public class NacosConfigServiceInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.alibaba.nacos.client.config.NacosConfigService");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // getConfig(String dataId, String group, long timeoutMs)
        ElementMatcher<MethodDescription> getConfigMatcher =
            ElementMatchers.named("getConfig")
                .and(ElementMatchers.takesArguments(3))
                .and(ElementMatchers.takesArgument(0, String.class))
                .and(ElementMatchers.takesArgument(1, String.class))
                .and(ElementMatchers.takesArgument(2, long.class));

        // Only the first three parameter types are checked, so the fourth argument of
        // getConfigAndSignListener may be of any type. Both matchers put dataId and group at
        // positions 0 and 1, which is where GetConfigAdvice reads them.
        ElementMatcher<MethodDescription> getAndSignListenerMatcher =
            ElementMatchers.named("getConfigAndSignListener")
                .and(ElementMatchers.takesArguments(4))
                .and(ElementMatchers.takesArgument(0, String.class))
                .and(ElementMatchers.takesArgument(1, String.class))
                .and(ElementMatchers.takesArgument(2, long.class));

        return Arrays.asList(
            new MethodInstrumentation(getConfigMatcher,
                GetConfigAdvice.class.getName()),
            new MethodInstrumentation(getAndSignListenerMatcher,
                GetConfigAdvice.class.getName())
        );
    }

    public static class GetConfigAdvice {

        /**
         * A non-null return skips the original method body and null lets it run, so a replay with
         * no recorded value falls through to the live call. With suppress, a Throwable from this
         * advice is discarded and the method proceeds as if null had been returned.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static String onEnter(@Advice.Argument(0) String dataId, @Advice.Argument(1) String group) {
            if (NacosReplayState.isDuringReplay()) {
                String replayed = NacosConfigHelper.replayConfig(dataId, group);
                if (replayed != null) {
                    return replayed;
                }
            }
            return null;
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
                @Advice.Argument(0) String dataId,
                @Advice.Argument(1) String group,
                @Advice.Return(readOnly = false) String result,
                @Advice.Enter String replayed) {
            // replayed is onEnter's return value; the skipped body leaves the return value at
            // null, and writing result replaces it with the recorded text.
            if (replayed != null) {
                // Replay served from recording — use it.
                result = replayed;
                return;
            }
            // Live path — only capture outside replay.
            if (!NacosReplayState.isDuringReplay() && result != null) {
                // Example: outside replay, getConfig("app.yaml", "DEFAULT_GROUP", 3000) returning
                // some text captures that text under those two keys. During replay with nothing
                // recorded, the live value is returned but not captured. A null result is never
                // captured.
                NacosConfigHelper.captureConfig(dataId, group, result);
            }
        }
    }
}
