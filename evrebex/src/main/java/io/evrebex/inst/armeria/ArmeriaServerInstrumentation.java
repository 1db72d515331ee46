package io.evrebex.inst.armeria;

import com.linecorp.armeria.server.ServerBuilder;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * ServerBuilder.build(): adds the entry decorator of {@link ArmeriaServerExtractor} to the server.
 */
public class ArmeriaServerInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return ElementMatchers.named("com.linecorp.armeria.server.ServerBuilder");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Collections.singletonList(new MethodInstrumentation(
                ElementMatchers.named("build").and(ElementMatchers.takesArguments(0)),
                BuildAdvice.class.getName()));
    }

    @SuppressWarnings("unused")
    public static class BuildAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.This ServerBuilder builder) {
            ArmeriaServerExtractor.install(builder);
        }
    }
}
