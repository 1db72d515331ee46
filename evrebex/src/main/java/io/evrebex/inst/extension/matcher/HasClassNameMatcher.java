package io.evrebex.inst.extension.matcher;

import java.util.Map;
import java.util.WeakHashMap;

import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * Matches a class loader by whether it can see a class, looked up as a resource so that nothing
 * is loaded. The bootstrap loader (null) is asked through the system loader's parent, which
 * delegates to it.
 */
public class HasClassNameMatcher extends ElementMatcher.Junction.AbstractBase<ClassLoader> {

    private final String resourceName;

    /**
     * The answer per class loader; weak keys so that an undeployed application's loader can go.
     */
    private final Map<ClassLoader, Boolean> cache = new WeakHashMap<>();

    private HasClassNameMatcher(String className) {
        this.resourceName = className.replace('.', '/') + ".class";
    }

    public static ElementMatcher.Junction<ClassLoader> hasClassNamed(String className) {
        return new HasClassNameMatcher(className);
    }

    public static ElementMatcher.Junction<ClassLoader> noClassNamed(String className) {
        return ElementMatchers.not(hasClassNamed(className));
    }

    @Override
    public boolean matches(ClassLoader classLoader) {
        ClassLoader loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader().getParent();
        synchronized (cache) {
            Boolean found = cache.get(loader);
            if (found == null) {
                found = loader != null && loader.getResource(resourceName) != null;
                cache.put(loader, found);
            }
            return found;
        }
    }

    @Override
    public String toString() {
        return "hasClassNamed(" + resourceName + ")";
    }
}
