package io.evrebex.inst.redis.common;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The record key of the multi-key map operations (getAll's Set, putAll's Map, fastRemove's array).
 */
class RedisKeyUtilTest {

    @Test
    void flattensSetsMapsAndArraysInOrder() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", null);
        assertEquals("HMGET_mapCache", RedisKeyUtil.generate("HMGET", "mapCache"));
        assertEquals("k1_k2", RedisKeyUtil.generate(new LinkedHashSet<>(Arrays.asList("k1", "k2"))));
        assertEquals("a_1_b_null", RedisKeyUtil.generate(map));
        assertEquals("x_y", RedisKeyUtil.generate((Object[]) new String[]{"x", "y"}));
    }
}
