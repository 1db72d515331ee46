package io.evrebex.inst.extension;

import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * The methods of a type an advice is woven into, and the advice class, named so the installer
 * can locate it by the class loader of the instrumented type.
 */
public class MethodInstrumentation {

    private final ElementMatcher<? super MethodDescription> methodMatcher;

    private final String adviceClassName;

    public MethodInstrumentation(ElementMatcher<? super MethodDescription> methodMatcher, String adviceClassName) {
        this.methodMatcher = methodMatcher;
        this.adviceClassName = adviceClassName;
    }

    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        return methodMatcher;
    }

    public String getAdviceClassName() {
        return adviceClassName;
    }
}
