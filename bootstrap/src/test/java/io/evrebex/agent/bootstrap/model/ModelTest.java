package io.evrebex.agent.bootstrap.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Version ordering used for library version gates, and the split of a mock result.
 */
class ModelTest {

    @Test
    void versionsOrderPartByPart() {
        ComparableVersion hibernate = ComparableVersion.of("4.3.11.Final");
        assertTrue(ComparableVersion.of("4.0").compareTo(hibernate) < 0);
        assertTrue(hibernate.compareTo(ComparableVersion.of("4.99")) < 0);

        ComparableVersion spring = ComparableVersion.of("5.3.39");
        assertTrue(ComparableVersion.of("5.0").compareTo(spring) <= 0);
        assertTrue(spring.compareTo(ComparableVersion.of("5.99")) <= 0);
    }

    @Test
    void mockResultRoutesThrowableApartFromValue() {
        IllegalStateException error = new IllegalStateException("recorded");
        MockResult thrown = MockResult.success(false, error);
        assertSame(error, thrown.getThrowable());
        assertNull(thrown.getResult());

        MockResult value = MockResult.success(false, "ok");
        assertSame("ok", value.getResult());
        assertNull(value.getThrowable());
    }
}
