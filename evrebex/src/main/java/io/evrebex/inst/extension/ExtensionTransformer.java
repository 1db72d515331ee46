package io.evrebex.inst.extension;

import java.lang.instrument.ClassFileTransformer;

/**
 * A plain class file transformer found through ServiceLoader, for rewrites that an advice cannot
 * express. The installer adds it only when {@link #validate()} holds and its name is not ignored.
 */
public abstract class ExtensionTransformer implements ClassFileTransformer {

    private final String name;

    protected ExtensionTransformer(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * Whether the library this transformer rewrites is present.
     */
    public abstract boolean validate();
}
