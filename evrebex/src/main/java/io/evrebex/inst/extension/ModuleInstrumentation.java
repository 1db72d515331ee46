package io.evrebex.inst.extension;

import java.util.List;

import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * One instrumentation module, found through ServiceLoader: a name (the key the ignore list uses),
 * an optional gate on the class loader or on the version of a library jar, and its type
 * instrumentations.
 */
public abstract class ModuleInstrumentation {

    private final String name;

    /**
     * Null when the module has no version gate.
     */
    private final ModuleDescription moduleDescription;

    /**
     * Any class loader is accepted when the module gives no matcher.
     */
    private final ElementMatcher<ClassLoader> classLoaderMatcher;

    protected ModuleInstrumentation(String name) {
        this(name, null, null);
    }

    protected ModuleInstrumentation(String name, ModuleDescription moduleDescription) {
        this(name, moduleDescription, null);
    }

    protected ModuleInstrumentation(String name, ElementMatcher<ClassLoader> classLoaderMatcher) {
        this(name, null, classLoaderMatcher);
    }

    private ModuleInstrumentation(String name, ModuleDescription moduleDescription,
            ElementMatcher<ClassLoader> classLoaderMatcher) {
        this.name = name;
        this.moduleDescription = moduleDescription;
        this.classLoaderMatcher = classLoaderMatcher != null ? classLoaderMatcher : ElementMatchers.<ClassLoader>any();
    }

    public abstract List<TypeInstrumentation> instrumentationTypes();

    public String name() {
        return name;
    }

    /**
     * The library and version range this module supports, or null when it supports any version.
     */
    public ModuleDescription moduleDescription() {
        return moduleDescription;
    }

    /**
     * The class loaders this module applies to.
     */
    public ElementMatcher<ClassLoader> matcher() {
        return classLoaderMatcher;
    }
}
