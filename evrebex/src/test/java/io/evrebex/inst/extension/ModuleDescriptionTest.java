package io.evrebex.inst.extension;

import io.evrebex.agent.bootstrap.model.ComparableVersion;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleDescriptionTest {

    @Test
    void admitsVersionsInsideTheRangeOnly() {
        ModuleDescription hibernate4 = ModuleDescription.builder().name("hibernate-core")
                .supportFrom(ComparableVersion.of("4.0")).supportTo(ComparableVersion.of("4.99")).build();
        assertTrue(hibernate4.isSupported(ComparableVersion.of("4.3.11.Final")));
        assertFalse(hibernate4.isSupported(ComparableVersion.of("5.6.15.Final")));
        assertFalse(hibernate4.isSupported(ComparableVersion.of("3.6.10.Final")));
    }
}
