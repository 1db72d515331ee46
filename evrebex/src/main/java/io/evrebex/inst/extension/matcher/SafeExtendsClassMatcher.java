package io.evrebex.inst.extension.matcher;

import shaded.net.bytebuddy.description.type.TypeDefinition;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * Matches a type whose superclass chain holds a type the given matcher accepts. A superclass that
 * cannot be resolved (absent from the class path) ends the walk with no match instead of an
 * exception that would abort the transformation.
 */
public class SafeExtendsClassMatcher extends ElementMatcher.Junction.AbstractBase<TypeDescription> {

    private final ElementMatcher<? super TypeDescription> matcher;

    private final boolean includeSelf;

    private SafeExtendsClassMatcher(ElementMatcher<? super TypeDescription> matcher, boolean includeSelf) {
        this.matcher = matcher;
        this.includeSelf = includeSelf;
    }

    /**
     * @param includeSelf whether the type itself may be the one the matcher accepts
     */
    public static ElementMatcher.Junction<TypeDescription> extendsClass(
            ElementMatcher<? super TypeDescription> matcher, boolean includeSelf) {
        return new SafeExtendsClassMatcher(matcher, includeSelf);
    }

    @Override
    public boolean matches(TypeDescription target) {
        try {
            TypeDefinition type = includeSelf ? target : target.getSuperClass();
            while (type != null) {
                TypeDescription erasure = type.asErasure();
                if (matcher.matches(erasure)) {
                    return true;
                }
                type = erasure.getSuperClass();
            }
        } catch (Throwable ignored) {
            // An unresolvable superclass: no match.
        }
        return false;
    }

    @Override
    public String toString() {
        return "safeExtendsClass(" + matcher + ", includeSelf=" + includeSelf + ")";
    }
}
