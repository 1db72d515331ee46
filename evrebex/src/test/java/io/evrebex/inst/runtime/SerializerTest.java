package io.evrebex.inst.runtime;

import io.evrebex.inst.runtime.serializer.Serializer;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Each named serializer round-trips a value; the typed ones bring back its class.
 */
class SerializerTest {

    public static class Order {
        public String id;
        public List<Long> items;
        public BigDecimal total;
    }

    @Test
    void everyNamedSerializerRoundTrips() {
        Order order = new Order();
        order.id = "o-1";
        order.items = new ArrayList<>(Arrays.asList(3L, 4L));
        order.total = new BigDecimal("12.50");
        for (String name : Arrays.asList("jackson", "jackson-request", "jackson-snapshot")) {
            String json = Serializer.serialize(order, name);
            assertNotNull(json, name);
            Order back = Serializer.deserialize(json, Order.class.getName(), name);
            assertEquals("o-1", back.id, name);
            assertEquals(order.items, back.items, name);
            assertEquals(0, order.total.compareTo(back.total), name);
        }

        Map<String, Object> value = new HashMap<>();
        value.put("total", new BigDecimal("12.50"));
        value.put("count", 2L);
        Object typed = Serializer.deserializeWithType(Serializer.serializeWithType(value));
        assertEquals(value, typed);
        for (String name : Arrays.asList("jackson-with-type", "jackson-snapshot-with-type")) {
            String json = Serializer.serialize(order, name);
            Order back = Serializer.deserialize(json, Order.class.getName(), name);
            assertEquals(order.items, back.items, name);
        }
    }
}
