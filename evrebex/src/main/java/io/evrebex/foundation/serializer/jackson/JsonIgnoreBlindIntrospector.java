package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Annotation introspector that does not honour an active {@code @JsonIgnore}: members marked
 * {@code @JsonIgnore} (value {@code true}) are not treated as ignored. All other ignore markers
 * are resolved as in {@link JacksonAnnotationIntrospector}.
 */
final class JsonIgnoreBlindIntrospector extends JacksonAnnotationIntrospector {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean hasIgnoreMarker(AnnotatedMember m) {
        final JsonIgnore ignore = m.getAnnotation(JsonIgnore.class);
        if (ignore != null && ignore.value()) {
            return false;
        }
        return super.hasIgnoreMarker(m);
    }
}
