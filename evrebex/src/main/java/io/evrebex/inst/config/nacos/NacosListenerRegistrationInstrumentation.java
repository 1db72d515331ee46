package io.evrebex.inst.config.nacos;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Arrays;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Type instrumentation for NacosConfigService listener registration methods.
 *
 * <p>Suppresses the three-argument {@code addListener} and
 * {@code removeListener} methods during replay mode.
 */
public class NacosListenerRegistrationInstrumentation extends TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.alibaba.nacos.client.config.NacosConfigService");
    }

    /**
     * Matching checks only the name and the argument count, so every three-argument overload of
     * these methods is suppressed.
     */
    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Match three-argument addListener
        ElementMatcher<MethodDescription> addListener = ElementMatchers.named("addListener")
                .and(ElementMatchers.takesArguments(3));

        // Match three-argument removeListener
        ElementMatcher<MethodDescription> removeListener = ElementMatchers.named("removeListener")
                .and(ElementMatchers.takesArguments(3));

        return Arrays.asList(
            new MethodInstrumentation(addListener,
                SuppressListenerAdvice.class.getName()),
            new MethodInstrumentation(removeListener,
                SuppressListenerAdvice.class.getName())
        );
    }

    /**
     * Advice that suppresses listener registration/deregistration during replay.
     * When {@link NacosReplayState#isDuringReplay()} returns {@code true},
     * the original method body is skipped.
     */
    public static class SuppressListenerAdvice {

        /**
         * Returning true skips the original body, and the skipped method returns its type's
         * default. If this advice throws, the suppressed result is false, so the original method
         * still runs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter() {
            if (NacosReplayState.isDuringReplay()) {
                // Logs once per suppressed call, so listener-heavy code will produce one line per
                // operation.
                LogManager.info("sp.nacos.listener",
                        "Suppressing Nacos listener operation during replay");
                return true; // skip original method body
            }
            return false; // proceed with original
        }
    }
}
