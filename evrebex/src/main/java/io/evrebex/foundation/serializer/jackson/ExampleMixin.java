package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Mix-in that hides {@code getOredCriteria()} from Jackson.
 */
public abstract class ExampleMixin {

    @JsonIgnore
    public abstract List<?> getOredCriteria();

}
