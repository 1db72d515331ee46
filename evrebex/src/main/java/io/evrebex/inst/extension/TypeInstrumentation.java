package io.evrebex.inst.extension;

import java.util.List;

import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * The types one instrumentation applies to and the advices it puts on their methods.
 */
public abstract class TypeInstrumentation {

    /**
     * Protected here; a subclass may widen it to public.
     */
    protected abstract ElementMatcher<TypeDescription> typeMatcher();

    public abstract List<MethodInstrumentation> methodAdvices();

    /**
     * The type matcher for the installer, which cannot call the protected method from another
     * package.
     */
    public final ElementMatcher<TypeDescription> matcher() {
        return typeMatcher();
    }
}
